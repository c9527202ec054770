/*
 * Static GPS-record operations for devices; each call picks a fresh DAO and hands the read,
 * insert, update or delete to it.
 */
package com.ys.acs.web.service;

import com.ys.acs.Application;
import com.ys.acs.dao.IDeviceGpsDao;
import com.ys.acs.dao.domain.DeviceGpsInfo;
import com.ys.acs.dao.impl.DeviceGpsImpl;
import com.ys.acs.dao.impl.DeviceGpsPublicImpl;
import com.ys.acs.exception.FinderException;

public class DeviceGpsService {
	private static IDeviceGpsDao getDeviceGpsImpl() {
		IDeviceGpsDao deviceGpsDao;
		
		// The DAO is chosen on every call from the application's MyISAM-support flag, so a change
		// to that flag takes effect on the next call.
		if(Application.getInstance().getMyisamSupport()) {
			deviceGpsDao = new DeviceGpsImpl();
		} else {
			deviceGpsDao = new DeviceGpsPublicImpl();
		}
		
		return deviceGpsDao;
	}
	
	public static DeviceGpsInfo findDeviceGps(Integer deviceId)
			throws FinderException {
		IDeviceGpsDao deviceGpsDao = getDeviceGpsImpl();
		return deviceGpsDao.findDeviceGps(deviceId);
	}
	
	public static Boolean checkIntegrity(DeviceGpsInfo deviceGpsInfo) {
		Boolean res = true;

		// A value of -1 in either the time or the device id marks the record as incomplete.
		if (deviceGpsInfo.getTime() == -1 || deviceGpsInfo.getDeviceId() == -1) 
			res = false;

		return res;
	}
	
	public static boolean add(DeviceGpsInfo deviceGpsInfo) {
		// Null or incomplete records are not stored, yet the method still returns true.
		if ((deviceGpsInfo == null) || (false == checkIntegrity(deviceGpsInfo))) {
			return true;
		}
		
		IDeviceGpsDao deviceGpsDao = getDeviceGpsImpl();
		return deviceGpsDao.add(deviceGpsInfo);
	}
	
	public static boolean update(DeviceGpsInfo deviceGpsInfo) {
		if (deviceGpsInfo == null) {
			return true;
		}
		
		IDeviceGpsDao deviceGpsDao = getDeviceGpsImpl();
		return deviceGpsDao.update(deviceGpsInfo);
	}

    public static boolean delete(DeviceGpsInfo deviceGpsInfo) {
        if (deviceGpsInfo == null) {
            return true;
        }
        
        IDeviceGpsDao deviceGpsDao = getDeviceGpsImpl();
        return deviceGpsDao.delete(deviceGpsInfo);
    }
}
