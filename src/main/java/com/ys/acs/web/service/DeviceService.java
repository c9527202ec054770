/*
 * Static device lookups and updates, each backed by a new DeviceImpl, plus two authentication
 * checks: one against a given auth code and one that matches a device's Inform against its stored
 * record.
 */
package com.ys.acs.web.service;

import com.ys.acs.dao.IDeviceDao;
import com.ys.acs.dao.domain.DeviceInfo;
import com.ys.acs.dao.impl.DeviceImpl;
import com.ys.acs.exception.FinderException;
import com.ys.acs.tr069.rpc.Inform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceService {
	private final static Logger log = LoggerFactory.getLogger(DeviceService.class);

	public final static String DEVICE_STATE_ACTIVE = "active";
	public final static String DEVICE_STATE_DISABLE = "disable";
	public final static String DEVICE_STATE_ABANDON = "abandon";
	
	public static DeviceInfo findDevice(String deviceKey) throws FinderException {
		IDeviceDao deviceDao = new DeviceImpl();
		return deviceDao.findDevice(deviceKey);
	}
	
	public static boolean updateDevice(DeviceInfo device) {
		IDeviceDao deviceDao = new DeviceImpl();
		return deviceDao.update(device);
	}
	
	public static boolean updateState(DeviceInfo device) {
		IDeviceDao deviceDao = new DeviceImpl();
		return deviceDao.updateState(device);
	}
	
	public static boolean isDeviceExist(String deviceKey) {
		// Returns true whenever findDevice returns without throwing; a FinderException is logged
		// and yields false.
		boolean isExist = false;
		try {
			findDevice(deviceKey);
			isExist = true;
		} catch (FinderException e) {
		  log.error("can not find device sn:{}, error: {}", deviceKey, e.getMessage());
		}
		return isExist;
	}
	
	/**
	 * verify device with authCode.
	 * @param host the device to be verified.
	 * @param authCode the authCode used to verify.
	 * @return true: verify success. false: verify failed.
	 */
	public static boolean auth(DeviceInfo host, String authCode) {
		// A null host or auth code fails the check; otherwise the stored code must equal authCode
		// exactly.
		if (host == null || authCode == null) {
			return false;
		}
		return host.getAuthCode().equals(authCode);
	}
	
	public static boolean auth(Inform lastInform) throws FinderException {
		if (lastInform == null) {
			return false;
		}

		// The Inform's serial number is the lookup key, and a FinderException from findDevice
		// propagates to the caller.
		String deviceKey = lastInform.getSerialNumber();
		DeviceInfo host = findDevice(deviceKey);
		
		if (host == null) {
			log.warn("{} device is not exist in server", deviceKey);
			return false;
		}
		
		// An abandon value of 1 rejects the device even when its credentials would match.
		if(host.getAbandon() == 1) {
			log.warn("{} device has been removed by server", deviceKey);
			return false;
		}

		String hostAuthCode = host.getAuthCode();
		String informAuthCode = lastInform.getAuthCode();
		String hostMAC = host.getMac();
		String informMAC = lastInform.getMac();

	    log.debug("{} AuthCode matched: {}", deviceKey, hostAuthCode != null && hostAuthCode.equals(informAuthCode));
        log.debug("{} MAC Address host: {} inform: {}", deviceKey, hostMAC, informMAC);
		// Both the MAC and the auth code must be present in the Inform; the MAC comparison ignores
		// case, so "AA:BB" matches "aa:bb", while the auth code must match exactly.
		return (informMAC != null && informAuthCode != null
				&& informMAC.equalsIgnoreCase(hostMAC) && informAuthCode.equals(hostAuthCode));
	}

}
