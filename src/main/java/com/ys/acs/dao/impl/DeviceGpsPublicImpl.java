/*
 * Stores and reads device GPS fixes in the single table tbl_acs_device_gps, with no monthly
 * sub-tables and no name cache. It provides the same IDeviceGpsDao operations as the per-month
 * variant, and its log messages carry an InnoDB label. Each method opens its own connection
 * through JdbcUtils, binds values by position and releases the resources in a finally block.
 */
package com.ys.acs.dao.impl;

import com.ys.acs.dao.IDeviceGpsDao;
import com.ys.acs.dao.domain.DeviceGpsInfo;
import com.ys.acs.exception.FinderException;
import com.ys.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceGpsPublicImpl implements IDeviceGpsDao {
	
	private static final Logger log = LoggerFactory.getLogger(DeviceGpsPublicImpl.class);
	
	/**
	 * Gives the column order for both the SELECT in findDeviceGps and the INSERT placeholders in
	 * add, and the getters and setters depend on it.
	 */
	private static final String DEVICE_GPS_INFO_FIELD = "`device_id`, `lat`, `lng`, `time`, `speed`";
	
	/**
	 * Only the newest fix per device is read: rows are sorted by time descending and LIMIT 1 keeps
	 * the first.
	 */
	private static final String GET_DEVICE_GPS_SQL = String.format("SELECT %s FROM tbl_acs_device_gps WHERE device_id=? ORDER BY time DESC LIMIT 1", DEVICE_GPS_INFO_FIELD);

	/**
	 * Returns null when the device has no row. A SQLException is logged and rethrown as a
	 * FinderException that carries only its message.
	 */
	@Override
	public DeviceGpsInfo findDeviceGps(Integer deviceId) throws FinderException {
		DeviceGpsInfo devGpsInfo = null;
		Connection connection = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		final int columnIndex = 1;
		
		try {
			connection = JdbcUtils.getConnection();
			pStmt = connection.prepareStatement(GET_DEVICE_GPS_SQL);
			// Index 1 here is the one placeholder, device_id.
			pStmt.setInt(columnIndex, deviceId);
			rs = pStmt.executeQuery();

			if (rs.next()) {
				devGpsInfo = new DeviceGpsInfo();
				int currentColumnIndex = columnIndex;
				// The getters read in column order: device_id, lat, lng, time, speed.
				devGpsInfo.setDeviceId(rs.getInt(currentColumnIndex++));
				devGpsInfo.setLat(rs.getFloat(currentColumnIndex++));
				devGpsInfo.setLng(rs.getFloat(currentColumnIndex++));
				devGpsInfo.setTime(rs.getLong(currentColumnIndex++));
				devGpsInfo.setSpeed(rs.getFloat(currentColumnIndex));
			}
		} catch (SQLException e) {
			log.error("find DeviceGpsInfo (InnoDB) error", e);
			throw new FinderException(e.getMessage());
		} finally {
			JdbcUtils.release(connection, pStmt, rs);
			log.debug("find DeviceGpsInfo (InnoDB) SQL: {}, args: {}", GET_DEVICE_GPS_SQL, deviceId);
		}
		
		return devGpsInfo;
	}

	/**
	 * Every fix goes into tbl_acs_device_gps whatever its time. False is returned only when a
	 * SQLException occurs, which is logged and not rethrown.
	 */
	@Override
	public boolean add(DeviceGpsInfo devGpsInfo) {
		boolean isSuccess = false;
        Connection conn = null;
        PreparedStatement pStmt = null;

        // Expands to INSERT INTO `tbl_acs_device_gps` (...) VALUES (?,?,?,?,?), one placeholder
        // per column.
        final String ADD_DEVICE_GPS_SQL = String.format("INSERT INTO `%s` (%s) VALUES (?,?,?,?,?)", "tbl_acs_device_gps", DEVICE_GPS_INFO_FIELD);

        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(ADD_DEVICE_GPS_SQL);
            
            int parameterIndex = 1;
            pStmt.setInt(parameterIndex++, devGpsInfo.getDeviceId());
            pStmt.setFloat(parameterIndex++, devGpsInfo.getLat());
            pStmt.setFloat(parameterIndex++, devGpsInfo.getLng());
            pStmt.setLong(parameterIndex++, devGpsInfo.getTime());
            pStmt.setFloat(parameterIndex, devGpsInfo.getSpeed());
            pStmt.execute();
            
            isSuccess = true;
        } catch (SQLException e) {
            log.error("insert (InnoDB) error", e);
        } finally {
            log.debug("insert (InnoDB) SQL: {}, args: {}", ADD_DEVICE_GPS_SQL, devGpsInfo.toString());
            JdbcUtils.release(conn, pStmt, null);
        }
        
        return isSuccess;
	}

	/**
	 * Sets lat, lng, time and speed on every row with this device_id, so a device with several
	 * rows gets the same values in each. device_id is bound last because it fills the WHERE
	 * placeholder.
	 */
	@Override
	public boolean update(DeviceGpsInfo devGpsInfo) {
		boolean isSuccess = false;
        Connection conn = null;
        PreparedStatement pStmt = null;
        final String UPDATE_DEVICE_GPS_SQL = "UPDATE `tbl_acs_device_gps` SET lat=?, lng=?, time=?, speed=? WHERE device_id=?";
        
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_DEVICE_GPS_SQL);
            int parameterIndex = 1;
            pStmt.setFloat(parameterIndex++, devGpsInfo.getLat());
            pStmt.setFloat(parameterIndex++, devGpsInfo.getLng());
            pStmt.setLong(parameterIndex++, devGpsInfo.getTime());
            pStmt.setFloat(parameterIndex++, devGpsInfo.getSpeed());
            pStmt.setInt(parameterIndex, devGpsInfo.getDeviceId());
            pStmt.execute();
            
            isSuccess = true;
        } catch (SQLException e) {
            log.error("update device_gps_info failed", e);
        } finally {
            log.debug("update SQL: {}, args: {}", UPDATE_DEVICE_GPS_SQL, devGpsInfo.toString());
            JdbcUtils.release(conn, pStmt, null);
        }

        return isSuccess;
	}

	/**
	 * Removes all rows for the device. True means only that no SQLException was thrown.
	 */
	@Override
	public boolean delete(DeviceGpsInfo devGpsInfo) {
		boolean isSuccess = false;
        Connection conn = null;
        PreparedStatement pStmt = null;
        final String DELETE_DEVICE_GPS_SQL = "DELETE FROM `tbl_acs_device_gps` WHERE device_id=?";

        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(DELETE_DEVICE_GPS_SQL);
            int parameterIndex = 1;
            pStmt.setInt(parameterIndex, devGpsInfo.getDeviceId());
            pStmt.execute();

            isSuccess = true;
        } catch (SQLException e) {
            log.error("delete device gps info failed (InnoDB)", e);
        } finally {
            log.debug("delete device gps info (InnoDB) SQL: {}, args: {}", DELETE_DEVICE_GPS_SQL, devGpsInfo.toString());
            JdbcUtils.release(conn, pStmt, null);
        }

        return isSuccess;
	}

}
