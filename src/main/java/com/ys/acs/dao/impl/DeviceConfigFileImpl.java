/*
 * Reads and writes the per-device config-file flag row in tbl_acs_device_config_file, keyed by
 * serial number. getDeviceConfigFile maps one row into a DeviceConfigFile, or returns null when
 * none exists. replaceDeviceConfigFile writes a whole row with MySQL REPLACE. Each call opens its
 * own connection through JdbcUtils and releases it in finally.
 */
package com.ys.acs.dao.impl;

import com.ys.acs.dao.IDeviceConfigFileDao;
import com.ys.acs.dao.domain.DeviceConfigFile;
import com.ys.acs.exception.FinderException;
import com.ys.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfigFileImpl implements IDeviceConfigFileDao {
    private static final Logger log = LoggerFactory.getLogger(DeviceConfigFileImpl.class);

    private static final String GET_DEVICE_CONFIG_FILE_SQL = "SELECT " +
            "`sn`, `force_updating`, `update_time` " +
            "FROM `tbl_acs_device_config_file` " +
            "WHERE `sn` = ?";

    /**
     * With MySQL REPLACE, a row whose primary or unique key matches is deleted and then inserted
     * afresh, so every column is overwritten.
     */
    private static final String REPLACE_DEVICE_CONFIG_FILE_SQL = "REPLACE INTO `tbl_acs_device_config_file` (" +
            "`sn`" +
            ",`force_updating`" +
            ",`update_time`" +
            ") VALUES (?,?,?)";

    @Override
    public DeviceConfigFile getDeviceConfigFile(String sn) throws FinderException {
        DeviceConfigFile dcf = null;
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(GET_DEVICE_CONFIG_FILE_SQL);
            pStmt.setString(1, sn);
            rs = pStmt.executeQuery();
            // Columns are read by position, so this order must follow the SELECT list: sn, then
            // force_updating, then update_time.
            int columnIndex = 1;
            if (rs.next()) {
                dcf = new DeviceConfigFile();
                dcf.setSn(rs.getString(columnIndex++));
                dcf.setForceUpdating(rs.getString(columnIndex++));
                // JDBC getLong returns 0 when update_time is SQL NULL.
                dcf.setUpdateTime(rs.getLong(columnIndex));
            }
        } catch (SQLException e) {
            throw new FinderException(e.getMessage());

        } finally {
            // The logged object is null when no row matched or the query failed.
            log.debug("findDevice SQL: {} : {}", GET_DEVICE_CONFIG_FILE_SQL, dcf);
            JdbcUtils.release(conn, pStmt, rs);
        }
        return dcf;
    }

    /**
     * Failures are logged and not rethrown, so a caller cannot tell from this call whether the
     * write succeeded.
     */
    @Override
    public void replaceDeviceConfigFile(DeviceConfigFile dcf) {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(REPLACE_DEVICE_CONFIG_FILE_SQL);
            // Parameter positions follow the column list in the REPLACE statement: sn,
            // force_updating, update_time.
            int columnIndex = 1;
            pStmt.setString(columnIndex++, dcf.getSn());
            pStmt.setString(columnIndex++, dcf.getForceUpdating());
            pStmt.setLong(columnIndex, dcf.getUpdateTime());
            pStmt.execute();
        } catch ( SQLException e) {
            log.error("insert device config file failed", e);
        } finally {
            log.debug("SQL: {}, {}", REPLACE_DEVICE_CONFIG_FILE_SQL, dcf);
            // Null is passed for the result set because an update produces none.
            JdbcUtils.release(conn, pStmt, null);
        }
    }
}
