/*
 * Reads and writes SSH tunnel records in `tbl_acs_ssh_tunnel` and port reservations in
 * `tbl_acs_ssh_tunnel_port` over plain JDBC. Every method gets its own connection from JdbcUtils,
 * runs one prepared statement, and releases its resources in a finally block. No method passes a
 * connection or transaction to another; the SQL constants and the logger are the only shared
 * state. An SQLException is logged and turned into a fallback result: null, false, an empty list,
 * or, for the void method, nothing.
 */
package com.ys.acs.dao.impl;

import com.ys.acs.dao.ISSHTunnelDao;
import com.ys.acs.dao.domain.SSHTunnelInfo;
import com.ys.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHTunnelImpl implements ISSHTunnelDao {

    private static final Logger log = LoggerFactory.getLogger(SSHTunnelImpl.class);

    private static final String SSH_PORT_FIELD_WITHOUT_ID = "`ip`, `port`, `sn`, `state`, `domain`, `gmt_create`, `gmt_expire`, `python_running`, `python_port`, `ssh`, `ssh_port`";

    /**
     * The column order here is the order in which getSSHTunnelInfo reads values by position, so
     * adding or reordering a column means changing those reads too.
     */
    private static final String SSH_PORT_FIELD_WITH_ID = "`id`, `ip`, `port`, `sn`, `state`, `domain`, `gmt_create`, `gmt_expire`, `python_running`, `python_port`, `ssh`, `ssh_port`";

    /**
     * 根据 sn 得到这个用户分配的随机端口
     */
    private static final String GET_SSH_PORT_SQL =
            String.format("SELECT %s from `tbl_acs_ssh_tunnel` WHERE sn=?", SSH_PORT_FIELD_WITH_ID);
    /**
     * Matches only on the primary key, so at most one row is removed.
     */
    private static final String DELETE_SSH_TUNNEL_SQL =
            "DELETE FROM `tbl_acs_ssh_tunnel` WHERE id = ?";
    /**
     * Thirteen placeholders, bound by position in update; ssh and ssh_port come before the python
     * columns here, unlike the select column list.
     */
    private static final String UPDATE_SSH_TUNNEL_SQL =
            "UPDATE `tbl_acs_ssh_tunnel` SET ip=?,port=?,sn=?,state=?,domain=?,ssh=?,ssh_port=?,python_running=?,python_port=?,gmt_create=?,gmt_expire=?,description=? WHERE id=?";
    /**
     * Matches on sn rather than id, so every row with that sn gets the new state.
     */
    private static final String UPDATE_SSH_TUNNEL_STATE_SQL =
            "UPDATE `tbl_acs_ssh_tunnel` SET state=? WHERE sn=?";
    /**
     * LIMIT 1 without ORDER BY returns one matching row, and which one is not fixed.
     */
    private static final String GET_UNUSED_PORT_SQL =
            "SELECT `id`, `ip`, `port` FROM `tbl_acs_ssh_tunnel` WHERE state=? LIMIT 1";

    /**
     * gmt_expire is compared with a value in seconds, which getExpireTunnels computes from the
     * current time.
     */
    private static final String GET_EXPIRE_TUNNEL_SQL = "select `id`, `ip`, `port`, `sn`, `state`, `gmt_create`, `gmt_expire` from `tbl_acs_ssh_tunnel` WHERE `gmt_expire` < ?";

    /**
     * Counts rows in the port table, not the tunnel table, for one sn in one state.
     */
    private static final String GET_WAIT_PORT = "select count(*) from tbl_acs_ssh_tunnel_port where state=? and sn=?";

    /**
     * Resets matching reservations to state '0' and clears their sn; rows in any other state are
     * left alone.
     */
    private static final String SET_UNUSED_PORT = "update tbl_acs_ssh_tunnel_port set state='0', sn=null where state = ? and sn=?";


    @Override
    public SSHTunnelInfo getSSHTunnelInfo(String deviceKey) {

        // A null or empty sn fails fast before any connection is opened.
        if (StringUtils.isEmpty(deviceKey)) {
            throw new IllegalArgumentException("SN is empty");
        }

        SSHTunnelInfo sshPortInfo = null;
        Connection connection = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            connection = JdbcUtils.getConnection();
            pStmt = connection.prepareStatement(GET_SSH_PORT_SQL);
            pStmt.setString(1, deviceKey);
            rs = pStmt.executeQuery();
            // With no match the result stays null; if several rows share the sn, each row replaces
            // the last and the final one is returned.
            while (rs.next()) {
                // The index restarts at 1 for each row and must follow the column order of
                // SSH_PORT_FIELD_WITH_ID.
                int columnIndex = 1;
                sshPortInfo = new SSHTunnelInfo();
                sshPortInfo.setId(rs.getInt(columnIndex++));
                sshPortInfo.setIp(rs.getString(columnIndex++));
                sshPortInfo.setPort(rs.getInt(columnIndex++));
                sshPortInfo.setSn(rs.getString(columnIndex++));
                sshPortInfo.setState(rs.getString(columnIndex++));
                sshPortInfo.setDomain(rs.getString(columnIndex++));
                sshPortInfo.setGmtCreate(rs.getLong(columnIndex++));
                sshPortInfo.setGmtExpire(rs.getLong(columnIndex++));
                sshPortInfo.setPythonRunning(rs.getString(columnIndex++));
                sshPortInfo.setPythonPort(rs.getInt(columnIndex++));
                sshPortInfo.setSshEnable(rs.getString(columnIndex++));
                sshPortInfo.setSshPort(rs.getInt(columnIndex));
            }
        } catch (SQLException e) {
            // Drops any partly filled object so a failed read returns null, not half a record.
            sshPortInfo = null;
            log.error("getSSHTunnelInfo error", e);
        } finally {
            JdbcUtils.release(connection, pStmt, rs);
            log.debug("getSSHTunnelInfo SQL: {}, args: {}", GET_SSH_PORT_SQL, deviceKey);
        }

        return sshPortInfo;
    }

    @Override
    public boolean delete(SSHTunnelInfo sshTunnelInfo) {
        boolean isSuccess = false;
        Connection conn = null;
        PreparedStatement pStmt = null;

        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(DELETE_SSH_TUNNEL_SQL);
            // Only the id is used to find the row; the argument must not be null, since the
            // finally block also calls toString on it.
            pStmt.setInt(1, sshTunnelInfo.getId());
            pStmt.execute();

            // True only means the statement ran without an SQLException; a delete that matches no
            // row still returns true.
            isSuccess = true;
        } catch (SQLException e) {
            log.error("delete ssh tunnel info failed.", e);
        } finally {
            log.debug("delete ssh tunnel info SQL: {}, args: {}", DELETE_SSH_TUNNEL_SQL,
                    sshTunnelInfo.toString());
            JdbcUtils.release(conn, pStmt, null);
        }

        return isSuccess;
    }

    @Override
    public boolean update(SSHTunnelInfo sshTunnelInfo) {
        boolean isSuccess = false;
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_SSH_TUNNEL_SQL);
            // Binding order follows UPDATE_SSH_TUNNEL_SQL, with id last for the WHERE clause, and
            // not the order of the select column lists.
            int parameterIndex = 1;
            pStmt.setString(parameterIndex++, sshTunnelInfo.getIp());
            pStmt.setInt(parameterIndex++, sshTunnelInfo.getPort());
            pStmt.setString(parameterIndex++, sshTunnelInfo.getSn());
            pStmt.setString(parameterIndex++, sshTunnelInfo.getState());
            pStmt.setString(parameterIndex++, sshTunnelInfo.getDomain());
            pStmt.setString(parameterIndex++, sshTunnelInfo.getSshEnable());
            pStmt.setInt(parameterIndex++, sshTunnelInfo.getSshPort());
            pStmt.setString(parameterIndex++, sshTunnelInfo.getPythonRunning());
            pStmt.setInt(parameterIndex++, sshTunnelInfo.getPythonPort());
            pStmt.setLong(parameterIndex++, sshTunnelInfo.getGmtCreate());
            pStmt.setLong(parameterIndex++, sshTunnelInfo.getGmtExpire());
            // When the state is "punch" the description column is written as NULL; any other state
            // writes the object's description. getState() must not be null here.
            String description = sshTunnelInfo.getState().equals("punch") ? null : sshTunnelInfo.getDescription();
            pStmt.setString(parameterIndex++, description);
            pStmt.setInt(parameterIndex, sshTunnelInfo.getId());
            pStmt.execute();

            isSuccess = true;
        } catch (SQLException e) {
            log.error("update error", e);
        } finally {
            log.debug("update SQL: {}, args: {}", UPDATE_SSH_TUNNEL_SQL, sshTunnelInfo.toString());
            JdbcUtils.release(conn, pStmt, null);
        }
        return isSuccess;
    }

    @Override
    public boolean updateState(SSHTunnelInfo sshTunnelInfo) {

        Connection conn = null;
        PreparedStatement pStmt = null;

        boolean isSuccess = false;

        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_SSH_TUNNEL_STATE_SQL);
            // State is bound first and sn second, matching SET state=? WHERE sn=?.
            pStmt.setString(1, sshTunnelInfo.getState());
            pStmt.setString(2, sshTunnelInfo.getSn());
            pStmt.execute();

            isSuccess = true;
        } catch (SQLException e) {
            log.error("updateState error", e);
        } finally {
            log.debug("updateState SQL: {}, args: state:{}, sn:{}", UPDATE_SSH_TUNNEL_STATE_SQL,
                    sshTunnelInfo.getState(), sshTunnelInfo.getSn());
            JdbcUtils.release(conn, pStmt, null);
        }
        return isSuccess;
    }

    @Override
    public SSHTunnelInfo getUnusedPort() {

        SSHTunnelInfo sshTunnelInfo = null;
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;

        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(GET_UNUSED_PORT_SQL);
            // The literal "unused" is the state value that marks a free tunnel row.
            pStmt.setString(1, "unused");
            rs = pStmt.executeQuery();
            // Only id, ip and port are selected, so the returned object has no sn, state or time
            // fields set by this method.
            int columnIndex = 1;
            if (rs.next()) {
                sshTunnelInfo = new SSHTunnelInfo();
                sshTunnelInfo.setId(rs.getInt(columnIndex++));
                sshTunnelInfo.setIp(rs.getString(columnIndex++));
                sshTunnelInfo.setPort(rs.getInt(columnIndex));
            }
        } catch (SQLException e) {
            sshTunnelInfo = null;
            log.error("getUnusedPort error", e);
        } finally {
            log.debug("getUnusedPort SQL: {}, args: {}", GET_UNUSED_PORT_SQL, "unused");
            JdbcUtils.release(conn, pStmt, rs);
        }

        return sshTunnelInfo;
    }

    /**
     * 获取所有过期的隧道
     */
    @Override
    public List<SSHTunnelInfo> getExpireTunnels() {

        List<SSHTunnelInfo> list = new ArrayList<>();
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        // Milliseconds are divided down to whole seconds by integer division, dropping the
        // remainder: for example, 5,500 ms becomes 5. Rows with gmt_expire equal to this value are
        // not treated as expired because the comparison is strict.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        try {
            connection = JdbcUtils.getConnection();
            preparedStatement = connection.prepareStatement(GET_EXPIRE_TUNNEL_SQL);
            preparedStatement.setLong(1, currentTime);
            resultSet = preparedStatement.executeQuery();
            // Columns are read by name here; domain, python and ssh fields are not selected, so
            // they are not filled.
            while (resultSet.next()) {
                SSHTunnelInfo sshTunnelInfo = new SSHTunnelInfo();
                sshTunnelInfo.setId(resultSet.getInt("id"));
                sshTunnelInfo.setIp(resultSet.getString("ip"));
                sshTunnelInfo.setPort(resultSet.getInt("port"));
                sshTunnelInfo.setSn(resultSet.getString("sn"));
                sshTunnelInfo.setState(resultSet.getString("state"));
                sshTunnelInfo.setGmtCreate(resultSet.getLong("gmt_create"));
                sshTunnelInfo.setGmtExpire(resultSet.getLong("gmt_expire"));
                list.add(sshTunnelInfo);
            }
        } catch (SQLException e) {
            // Replaces any rows gathered before the failure, so the caller gets an empty list
            // rather than a partial one.
            list = new ArrayList<>();
            log.error("get expire tunnels failed", e);
        } finally {
            log.debug("getExpireTunnels SQL: {} ARGS: {}", GET_EXPIRE_TUNNEL_SQL, currentTime);
            JdbcUtils.release(connection, preparedStatement,resultSet);
        }

        return list;
    }

    @Override
    public boolean portIsWait(String deviceKey) {
        int count = 0;
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            connection = JdbcUtils.getConnection();
            preparedStatement = connection.prepareStatement(GET_WAIT_PORT);
            // state 5: port is waiting
            preparedStatement.setInt(1, 5);
            preparedStatement.setString(2, deviceKey);
            resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                // Reads the count by the column label "count(*)", which has to match the
                // expression text in GET_WAIT_PORT.
                count = resultSet.getInt("count(*)");
            }
        } catch (SQLException e) {
            log.error("get port wait failed", e);
        } finally {
            // Logged at info level on every call, including calls that fail.
            log.info("get wait port SQL: {}, ARGS {}, {}", GET_WAIT_PORT, "5", deviceKey);

            JdbcUtils.release(connection, preparedStatement, resultSet);
        }

        // True when at least one reservation for this sn is in state 5; a failed query leaves the
        // count at 0 and returns false.
        return count > 0;
    }

    @Override
    public void setPortUnused(String deviceKey) {
        Connection conn = null;
        PreparedStatement pStmt = null;

        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(SET_UNUSED_PORT);
            // Uses the same state 5 as portIsWait, so only reservations that method counts are
            // released.
            pStmt.setInt(1, 5);
            pStmt.setString(2, deviceKey);
            pStmt.execute();
        } catch (SQLException e) {
            // The failure is only logged; because the method returns nothing, the caller cannot
            // tell whether the reservations were released.
            log.error("updateState error", e);
        } finally {
            log.info("set unused port SQL: {}, ARGS {}, {}", SET_UNUSED_PORT, 5, deviceKey);
            JdbcUtils.release(conn, pStmt, null);
        }
    }
}
