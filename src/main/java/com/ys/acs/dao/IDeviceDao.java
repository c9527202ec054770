/*
 * Declares finding a device by key and saving either the whole device record or only its state,
 * with each save reporting success as a boolean.
 */
package com.ys.acs.dao;

import com.ys.acs.dao.domain.DeviceInfo;
import com.ys.acs.exception.FinderException;

public interface IDeviceDao {

	public DeviceInfo findDevice(String deviceKey) throws FinderException;

	public boolean update(DeviceInfo device);

	public boolean updateState(DeviceInfo device);
}
