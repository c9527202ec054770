/*
 * Declares GPS records that are looked up by device id, with add, update and delete each reporting
 * success as a boolean.
 */
package com.ys.acs.dao;

import com.ys.acs.dao.domain.DeviceGpsInfo;
import com.ys.acs.exception.FinderException;

public interface IDeviceGpsDao {

	public DeviceGpsInfo findDeviceGps(Integer deviceId) throws FinderException;

	public boolean add(DeviceGpsInfo devGpsInfo);

	public boolean update(DeviceGpsInfo devGpsInfo);

	public boolean delete(DeviceGpsInfo devGpsInfo);
}
