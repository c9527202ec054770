/*
 * Stores device GPS fixes in per-month tables and reads them back through the one combined table
 * tbl_acs_device_gps. Before each insert, add derives a sub-table name from the fix's time. A
 * static name cache, shared by every instance, then decides whether that sub-table must first be
 * created from tbl_acs_device_gps_model and added to the UNION list of tbl_acs_device_gps.
 * findDeviceGps, update and delete go straight to tbl_acs_device_gps, so they act on whichever
 * sub-tables that list names. Each method opens its own connection through JdbcUtils and releases
 * it in a finally block.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceGpsImpl implements IDeviceGpsDao {
	
	private static final Logger log = LoggerFactory.getLogger(DeviceGpsImpl.class);
	
	/**
	 * This column order sets both the order in which findDeviceGps reads the SELECT result and the
	 * order of the five placeholders bound in add, so change all of them together.
	 */
	private static final String DEVICE_GPS_INFO_FIELD = "`device_id`, `lat`, `lng`, `time`, `speed`";
	
	/**
	 * Only the newest fix is returned: rows are sorted by time descending and LIMIT 1 keeps the
	 * first one.
	 */
	private static final String GET_DEVICE_GPS_SQL = String.format("SELECT %s FROM tbl_acs_device_gps WHERE device_id=? ORDER BY time DESC LIMIT 1", DEVICE_GPS_INFO_FIELD);
	
	/**
	 * Static, so every instance shares one cache of sub-table names. Null means the names are not
	 * loaded yet, and updateGpsTblNamesList fills the cache when it is first needed.
	 */
	private static List<String> gpsTblNamesList;
    
    /**
     * A SQLException leaves the list null, so the next add lists the tables again.
     */
    private void initGpsTblNamesList() {
        // The list is assigned before the query so that names can be added while the rows are
        // read.
        gpsTblNamesList = new ArrayList<>();

		Connection connection = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		final int columnIndex = 1;

		try {
			connection = JdbcUtils.getConnection();
			pStmt = connection.prepareStatement("show tables");
			rs = pStmt.executeQuery();
			while (rs.next()) {
                String tblName = rs.getString(columnIndex);
                // This is a substring test, not a prefix test, so any table whose name contains
                // tbl_acs_device_gps_ is cached. That includes the tbl_acs_device_gps_model
                // template as well as the monthly tables.
                if (tblName.contains("tbl_acs_device_gps_")) {
                    gpsTblNamesList.add(tblName);
                }
			}
		} catch (SQLException e) {
			log.error("init TblNameList:", e);
			gpsTblNamesList = null;
		} finally {
			JdbcUtils.release(connection, pStmt, rs);
		}

        // Logs null here when the listing failed.
        log.info("init gps table names list: {}", gpsTblNamesList);
    }
    
    /**
     * Creates the sub-table with the same definition as tbl_acs_device_gps_model and caches the
     * name only if CREATE succeeded. A failure is only logged, so the caller still goes on to
     * rebuild the union.
     */
    private void addGpsTblNameList(String tblName) {
        Connection connection = null;
        PreparedStatement pStmt = null;
        // Starts empty so the finally block can log even when getting a connection fails.
        String CREATE_GPS_SUB_TBL = "";

        try {
            connection = JdbcUtils.getConnection();
            //创建子表
            CREATE_GPS_SUB_TBL = String.format("CREATE TABLE %s like tbl_acs_device_gps_model", tblName);
            pStmt = connection.prepareStatement(CREATE_GPS_SUB_TBL);
            pStmt.execute();

            gpsTblNamesList.add(tblName);
        } catch (SQLException e) {
            log.error("create gps sub table:", e);
        } finally {
            JdbcUtils.release(connection, pStmt, null);
            log.info("create gps sub table: {}", CREATE_GPS_SUB_TBL);
        }
    }
    
    /**
     * Rebuilds the UNION list from the whole cache, so it must run after the new name has been
     * cached. It needs a non-empty list, because get(0) throws IndexOutOfBoundsException on an
     * empty one. For the cached names a, b, c the loop builds a,b,c and the statement becomes
     * ALTER TABLE tbl_acs_device_gps UNION=(a,b,c).
     */
    private void alterGpsTblUnion() {
        Connection connection = null;
        PreparedStatement pStmt = null;
        String UnionStr = gpsTblNamesList.get(0);
        String ALTER_GPS_TBL_UNION = "";

        for (int i = 1; i < gpsTblNamesList.size(); ++i) {
            UnionStr = UnionStr + "," + gpsTblNamesList.get(i);
        }

        try {
            connection = JdbcUtils.getConnection();
            // UNION= is the MySQL table option that sets which underlying tables a MERGE table
            // reads, and the given list replaces the previous one.
            ALTER_GPS_TBL_UNION = String.format("ALTER TABLE tbl_acs_device_gps UNION=(%s)", UnionStr);
            pStmt = connection.prepareStatement(ALTER_GPS_TBL_UNION);
            pStmt.execute();
        } catch (SQLException e) {
            log.error("alter device gps union:", e);
        } finally {
            JdbcUtils.release(connection, pStmt, null);
            log.info("alter device gps union: {}", ALTER_GPS_TBL_UNION);
        }
    }
    
    /**
     * Makes sure the sub-table for tblName exists and belongs to the union, loading the cache
     * first when it is null.
     */
    private void updateGpsTblNamesList(String tblName) {
        if (gpsTblNamesList == null) {
            //队列为空，需要初始化
            initGpsTblNamesList();
        }
        // Checked again because initGpsTblNamesList sets the list back to null when listing the
        // tables fails.
        if (gpsTblNamesList == null) {
            // the sub tables are unknown, so the union is left as it is
            return;
        }

        // A known name returns without any database work, so after the first fix of a month the
        // later adds only check the cache.
        if (!gpsTblNamesList.contains(tblName)){
            //表不存在，需要新建表，同时更新合并字段
            addGpsTblNameList(tblName);
            alterGpsTblUnion();
        } else {
            log.info("table {} is exist", tblName);
        }
    }
    
    /**
     * Maps a fix's time to its monthly table name. As a side effect it makes sure that table
     * exists and is in the union before add inserts into it.
     */
    private String getCorrectTable(DeviceGpsInfo deviceGpsInfo) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state. It
        // formats in the JVM default time zone, so a fix near a month boundary is filed by local
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy_MM");  
        // getTime() is treated as seconds and multiplied by 1000 because Date takes milliseconds.
        Date date = new Date(deviceGpsInfo.getTime() * 1000);
        String yearMonth = sdf.format(date);
        if (yearMonth.isEmpty()) {
            return null;
        }
        
        // The result has the form tbl_acs_device_gps_YYYY_MM, a four-digit year and a two-digit
        // month joined by an underscore.
        String tblName = "tbl_acs_device_gps_" + yearMonth;
        updateGpsTblNamesList(tblName);
        
        return tblName;
    }

	/**
	 * Returns the newest fix for deviceId across all sub-tables in the union, or null when there
	 * is none. A SQLException is logged and rethrown as a FinderException that carries only its
	 * message.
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
			// columnIndex 1 also serves as the index of the single placeholder, device_id.
			pStmt.setInt(columnIndex, deviceId);
			rs = pStmt.executeQuery();

			if (rs.next()) {
				devGpsInfo = new DeviceGpsInfo();
				int currentColumnIndex = columnIndex;
				// The getters run in DEVICE_GPS_INFO_FIELD order: device_id, lat, lng, time,
				// speed.
				devGpsInfo.setDeviceId(rs.getInt(currentColumnIndex++));
				devGpsInfo.setLat(rs.getFloat(currentColumnIndex++));
				devGpsInfo.setLng(rs.getFloat(currentColumnIndex++));
				devGpsInfo.setTime(rs.getLong(currentColumnIndex++));
				devGpsInfo.setSpeed(rs.getFloat(currentColumnIndex));
			}
		} catch (SQLException e) {
			log.error("find DeviceGpsInfo error", e);
			throw new FinderException(e.getMessage());
		} finally {
			JdbcUtils.release(connection, pStmt, rs);
			log.debug("find DeviceGpsInfo SQL: {}, args: {}", GET_DEVICE_GPS_SQL, deviceId);
		}
		
		return devGpsInfo;
	}

	/**
	 * Inserts into the month table that getCorrectTable chooses, which may first create that table
	 * and widen the union. Returns true once the INSERT has run and false when it threw.
	 */
	@Override
	public boolean add(DeviceGpsInfo devGpsInfo) {
		boolean isSuccess = false;
        Connection conn = null;
        PreparedStatement pStmt = null;

        String addTable = getCorrectTable(devGpsInfo);
        
        if (addTable != null && addTable.isEmpty()) {
            log.error("invalid time format:{}", devGpsInfo.getTime());
            return false;
        }
        
        // The table name is formatted into the text inside backquotes; only the five values are
        // bound as parameters.
        final String ADD_DEVICE_GPS_SQL = String.format("INSERT INTO `%s` (%s) VALUES (?,?,?,?,?)", addTable, DEVICE_GPS_INFO_FIELD);

        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(ADD_DEVICE_GPS_SQL);
            
            int parameterIndex = 1;
            // Parameters are bound in DEVICE_GPS_INFO_FIELD order.
            pStmt.setInt(parameterIndex++, devGpsInfo.getDeviceId());
            pStmt.setFloat(parameterIndex++, devGpsInfo.getLat());
            pStmt.setFloat(parameterIndex++, devGpsInfo.getLng());
            pStmt.setLong(parameterIndex++, devGpsInfo.getTime());
            pStmt.setFloat(parameterIndex, devGpsInfo.getSpeed());
            pStmt.execute();

            isSuccess = true;
        } catch (SQLException e) {
            log.error("insert error", e);
        } finally {
            log.debug("insert SQL: {}, args: {}", ADD_DEVICE_GPS_SQL, devGpsInfo.toString());
            JdbcUtils.release(conn, pStmt, null);
        }
        
        return isSuccess;
	}

	/**
	 * Writes through tbl_acs_device_gps and changes every row with this device_id, not just the
	 * newest. True means the statement ran, even if no row matched.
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
	 * Removes every row for this device_id that tbl_acs_device_gps can reach. As in update, true
	 * only means no SQLException was thrown.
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
            log.error("delete device gps info failed", e);
        } finally {
            log.debug("delete device gps info SQL: {}, args: {}", DELETE_DEVICE_GPS_SQL, devGpsInfo.toString());
            JdbcUtils.release(conn, pStmt, null);
        }

        return isSuccess;
	}

}
