/*
 * Reads and writes rows of tbl_acs_device. findDevice looks up a device by serial number and maps
 * its 21 columns into a DeviceInfo. update rewrites a set of attributes keyed by id, and
 * updateState changes only state and trigger_event keyed by serial number. Every method takes its
 * own connection from JdbcUtils and releases it in finally. The read turns a SQLException into a
 * FinderException, while the writes log it and return false.
 */
package com.ys.acs.dao.impl;

import com.ys.acs.dao.IDeviceDao;
import com.ys.acs.dao.domain.DeviceInfo;
import com.ys.acs.exception.FinderException;
import com.ys.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceImpl implements IDeviceDao {

	private static final Logger log = LoggerFactory.getLogger(DeviceImpl.class);

	private static final String DEVICE_FIELDS_WITHOUT_ID = "`sn`, `mac`, `model`, `firmware`, `hardware`, `config_ver`, `sys_ver`, `sys_web`, "
										  				 + "`app_ver`, `app_web`, `auth_code`, `auth_type`, `state`, `trigger_event`, `event`, "
										  				 + "`url_req`, `gmt_create`, `gmt_last`, `abandon`, `gps`";
	
	/**
	 * This order must match the setter sequence in findDevice; adding or moving a column shifts
	 * every index after it.
	 */
	private static final String DEVICE_FIELDS_WITH_ID = "`id`, `sn`, `mac`, `model`, `firmware`, `hardware`, `config_ver`, `sys_ver`, `sys_web`, "
								  			  		  + "`app_ver`, `app_web`, `auth_code`, `auth_type`, `state`, `trigger_event`, `event`, "
								  			  		  + "`url_req`, `gmt_create`, `gmt_last`, `abandon`, `gps`";
	
	/**
	 * Matches on sn. When several rows share a serial, only the first row returned is used.
	 */
	private static final String FIND_DEVICE_SQL = String.format("SELECT %s FROM `tbl_acs_device` WHERE sn=?", DEVICE_FIELDS_WITH_ID);

	/**
	 * Returns null when no device has this serial. The SQLException's message is passed on in the
	 * FinderException, but the exception itself is not logged here.
	 */
	@Override
	public DeviceInfo findDevice(String deviceKey) throws FinderException {
		DeviceInfo deviceInfo = null;
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			conn = JdbcUtils.getConnection();
			pStmt = conn.prepareStatement(FIND_DEVICE_SQL);
			pStmt.setString(1, deviceKey);

			rs = pStmt.executeQuery();
			final int columnIndex = 1;
			
			if (rs.next()) {
				deviceInfo = new DeviceInfo();
				int currentColumnIndex = columnIndex;
				// currentColumnIndex advances once per getter, so these 21 reads must stay in
				// DEVICE_FIELDS_WITH_ID order. gps is read last without incrementing.
				deviceInfo.setId(rs.getInt(currentColumnIndex++));
				deviceInfo.setSn(rs.getString(currentColumnIndex++));
				deviceInfo.setMac(rs.getString(currentColumnIndex++));
				deviceInfo.setModel(rs.getString(currentColumnIndex++));
				deviceInfo.setFirmware(rs.getString(currentColumnIndex++));
				deviceInfo.setHardware(rs.getString(currentColumnIndex++));
				deviceInfo.setConfigVersion(rs.getString(currentColumnIndex++));
				deviceInfo.setSysVersion(rs.getString(currentColumnIndex++));
				deviceInfo.setSysWebVersion(rs.getString(currentColumnIndex++));
				deviceInfo.setAppVersion(rs.getString(currentColumnIndex++));
				deviceInfo.setAppWebVersion(rs.getString(currentColumnIndex++));
				deviceInfo.setAuthCode(rs.getString(currentColumnIndex++));
				deviceInfo.setAuthType(rs.getString(currentColumnIndex++));
				deviceInfo.setState(rs.getString(currentColumnIndex++));
				deviceInfo.setTriggerEvent(rs.getInt(currentColumnIndex++));
				deviceInfo.setEvent(rs.getString(currentColumnIndex++));
				deviceInfo.setUrl(rs.getString(currentColumnIndex++));
				deviceInfo.setGmtCreate(rs.getLong(currentColumnIndex++));
				deviceInfo.setGmtLast(rs.getLong(currentColumnIndex++));
				deviceInfo.setAbandon(rs.getInt(currentColumnIndex++));
				deviceInfo.setGps(rs.getString(currentColumnIndex));
			}
		} catch (SQLException e) {
			throw new FinderException(e.getMessage());
		} finally {
			log.debug("findDevice SQL: {} args: {}", FIND_DEVICE_SQL, deviceKey);
			JdbcUtils.release(conn, pStmt, rs);
		}

		return deviceInfo;
	}

	/**
	 * Keyed by id rather than sn: 15 columns are set and the id is bound as parameter 16. Some of
	 * the columns set here, such as pn, product_id, oem_id and uptime, are not among those
	 * findDevice reads back.
	 */
	@Override
	public boolean update(DeviceInfo device) {
		Connection conn = null;
        PreparedStatement pStmt = null;
        boolean isSuccess = false;
        final String UPDATE_DEVICE_SQL = "UPDATE `tbl_acs_device` SET model=?, firmware=?, hardware=?, pn=?, product_id=?, oem_id=?, "
        							   + "config_ver=?, app_ver=?, state=?, "
        		                       + "trigger_event=?, event=?, uptime=?, url_req=?, gmt_last=?, gps=? WHERE id=?";
        
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_DEVICE_SQL);
            
            int parameterIndex = 1;
            // The bind order must follow the SET list exactly, because every index comes from
            // parameterIndex++.
            pStmt.setString(parameterIndex++, device.getModel());
            pStmt.setString(parameterIndex++, device.getFirmware());
            pStmt.setString(parameterIndex++, device.getHardware());
            pStmt.setString(parameterIndex++, device.getPn());
            pStmt.setString(parameterIndex++, device.getProductId());
            pStmt.setString(parameterIndex++, device.getOemId());
            pStmt.setString(parameterIndex++, device.getConfigVersion());
            pStmt.setString(parameterIndex++, device.getAppVersion());
            pStmt.setString(parameterIndex++, device.getState());
            pStmt.setInt(parameterIndex++, device.getTriggerEvent());
            pStmt.setString(parameterIndex++, device.getEvent());
            pStmt.setString(parameterIndex++, device.getUptime());
            pStmt.setString(parameterIndex++, device.getUrl());
            pStmt.setLong(parameterIndex++, device.getGmtLast());
            pStmt.setString(parameterIndex++, device.getGps());
            // id is bound with setLong as the 16th parameter, after the 15 SET values.
            pStmt.setLong(parameterIndex, device.getId());
            pStmt.execute();
            
            isSuccess = true;
        } catch (SQLException e) {
            log.error("update error", e);
        } finally {
            log.debug("update SQL: {}, args: {}", UPDATE_DEVICE_SQL, device);
            JdbcUtils.release(conn, pStmt, null);
        }
        
        return isSuccess;
	}

	/**
	 * Changes only state and trigger_event for the device with this serial. It returns false only
	 * when a SQLException is thrown, so a serial that matches no row still returns true.
	 */
	@Override
	public boolean updateState(DeviceInfo device) {
		boolean isSuccess = false;
        Connection conn = null;
        PreparedStatement pStmt = null;
        final String UPDATE_DEVICE_STATE_SQL = "UPDATE `tbl_acs_device` SET state=?, trigger_event=? WHERE sn=?";
        
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_DEVICE_STATE_SQL);
            int parameterIndex = 1;
            pStmt.setString(parameterIndex++, device.getState());
            pStmt.setInt(parameterIndex++, device.getTriggerEvent());
            pStmt.setString(parameterIndex, device.getSn());

            // execute() returns false for an UPDATE, so success is set explicitly
            pStmt.execute();
            isSuccess = true;
        } catch (SQLException e) {
            log.error("update device state failed", e);
        } finally {
            // The log shows state and serial, but not trigger_event.
            log.debug("updateState SQL:{} args:{} {}", UPDATE_DEVICE_STATE_SQL, device.getState(), device.getSn());
            JdbcUtils.release(conn, pStmt, null);
        }
        
        return isSuccess;
	}

}
