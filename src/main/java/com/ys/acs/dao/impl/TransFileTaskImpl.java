/*
 * Reads and writes rows of the tbl_acs_file_task table through plain JDBC. Each call takes its own
 * connection from JdbcUtils and hands it back to JdbcUtils.release in a finally block. The list
 * queries build their SQL from the shared column list and go through getTransFileImpl, which binds
 * every argument as a string and maps each row into a TransFileTask. The by-id lookup maps its
 * single row itself and throws FinderException when nothing matches. The update, delete and insert
 * methods bind values in the exact order of the placeholders in their SQL constants. They log an
 * SQLException instead of throwing it, and report failure only through their return values (false,
 * or -1).
 */
package com.ys.acs.dao.impl;

import com.ys.acs.dao.ITransFileTaskDao;
import com.ys.acs.dao.domain.TransFileTask;
import com.ys.acs.exception.FinderException;
import com.ys.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件传输任务管理
 */
public class TransFileTaskImpl implements ITransFileTaskDao {
    private static final Logger log = LoggerFactory.getLogger(TransFileTaskImpl.class);
    
    /**
     * Column list shared by every SELECT here. Both row mappers read columns by these names, so
     * dropping a name here makes the matching getter throw SQLException, which reaches callers as
     * FinderException.
     */
    private static final String TRANS_FILE_TASK_FIELD = "`task_id`, "
            + "`file_id`, "
            + "`sn`, "
            + "`action`, "
            + "`task`, "
            + "`stage`, "
            + "`terminable`, "
            + "`task_commander`, "
            + "`user`, "
            + "`pass`, "
            + "`create_time`, "
            + "`finish_time`, "
            + "`reason`, "
            + "`url`";
    
    /**
     * Runs sql with args bound in order: args[0] fills placeholder 1, args[1] fills placeholder 2,
     * and so on. The number of args must equal the number of ? in sql, or the driver raises
     * SQLException. Returns an empty list when no row matches, never null. Only the exception
     * message travels inside FinderException, so the full stack trace is logged first.
     */
    private static List<TransFileTask> getTransFileImpl(String sql, String... args) throws FinderException {
        List<TransFileTask> list = new ArrayList<TransFileTask>();
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            conn = JdbcUtils.getConnection();
            preparedStatement = conn.prepareStatement(sql);
            // bind the query values as parameters
            for (int i = 0; i < args.length; i++) {
                // JDBC parameter positions start at 1, hence i + 1.
                preparedStatement.setString(i + 1, args[i]);
            }
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                TransFileTask tft = new TransFileTask();
                // getInt and getLong return 0 for SQL NULL, so a NULL id, commander or time column
                // shows up as 0 on the task.
                tft.setTaskId(resultSet.getInt("task_id"));
                tft.setFileId(resultSet.getInt("file_id"));
                tft.setSn(resultSet.getString("sn"));
                tft.setAction(resultSet.getString("action"));
                tft.setTask(resultSet.getString("task"));
                tft.setStage(resultSet.getString("stage"));
                tft.setTerminable(resultSet.getString("terminable"));
                tft.setTaskCommander(resultSet.getLong("task_commander"));
                tft.setUser(resultSet.getString("user"));
                tft.setPass(resultSet.getString("pass"));
                tft.setCreateTime(resultSet.getLong("create_time"));
                tft.setFinishTime(resultSet.getLong("finish_time"));
                tft.setReason(resultSet.getString("reason"));
                tft.setUrl(resultSet.getString("url"));
                list.add(tft);
            }
        } catch (SQLException e) {
            log.error("get TransFileTask failed ", e);
            throw new FinderException(e.getMessage());
        } finally {
            // Placed in finally so the SQL is logged and the resources are released whether the
            // query succeeded or failed. Members still null because getConnection or
            // prepareStatement failed are passed as they are.
            log.debug("get TransFileTask SQL:{}", sql);
            JdbcUtils.release(conn, preparedStatement, resultSet);
        }
        return list;
    }
    
    /**
     * Get all SN transfer task
     * @param sn
     * @return
     * @throws FinderException 
     */
    @Override
    public List<TransFileTask> getTransFileTasks(String sn) throws FinderException {
        // Oldest tasks come first, because create_time is sorted ascending.
        final String sql = String.format(
                "SELECT %s FROM tbl_acs_file_task WHERE sn=? ORDER BY `create_time` ASC",
                TRANS_FILE_TASK_FIELD);
        return getTransFileImpl(sql, sn);
    }
    
    /**
     * Get All SN specify task state, ordered by create time
     * @param sn SN
     * @param action
     * @param stage
     * @return
     * @throws FinderException 
     */
    @Override
    public List<TransFileTask> getTransFileTasks(String sn, String action, String stage)
            throws FinderException {
        // All three values must match exactly. For example, sn "A", action "upload" and stage
        // "wait_start" fill placeholders 1, 2 and 3 in that order.
        final String sql = String.format(
                "SELECT %s FROM tbl_acs_file_task WHERE sn=? AND action=? AND stage=? ORDER BY `create_time` ASC",
                TRANS_FILE_TASK_FIELD);
        return getTransFileImpl(sql, sn, action, stage);
    }

    /**
     * Get tasks of an SN with the given action and stage, grouped by a column
     * @param sn
     * @param action
     * @param stage
     * @param group group by column name
     * @return
     * @throws FinderException 
     */
    @Override
    public List<TransFileTask> getUploadTaskGroupList(String sn, String action, String stage,
            String group) throws FinderException {
        // the column name cannot be bound, so backticks inside it are escaped
        String column = group == null ? null : group.replace("`", "``");
        // The column name is wrapped in backticks. For example, "file_id" becomes GROUP BY
        // `file_id`, and a`b becomes `a``b`, which is read as one identifier. This query has no
        // ORDER BY, so the database decides the row order.
        final String sql = String.format(
                "SELECT %s FROM tbl_acs_file_task WHERE sn=? AND action=? AND stage=? GROUP BY `%s`",
                TRANS_FILE_TASK_FIELD, column);
        return getTransFileImpl(sql, sn, action, stage);
    }
    
    /**
     * Get all tasks of an SN in the given stage
     * @param sn
     * @param stage
     * @return
     * @throws FinderException 
     */
    @Override
    public List<TransFileTask> getStageTaskList(String sn, String stage)
            throws FinderException {
        // There is no ORDER BY here, so the database decides the row order, unlike the
        // create_time-sorted queries above.
        final String sql = String.format("SELECT %s FROM tbl_acs_file_task WHERE sn=? AND stage=?",
                TRANS_FILE_TASK_FIELD);
        return getTransFileImpl(sql, sn, stage);
    }
    
    /**
     * Get all tasks in the given stage
     * @param stage
     * @return
     * @throws FinderException 
     */
    @Override
    public List<TransFileTask> getStageTaskList(String stage) 
            throws FinderException {
        // Matches tasks across every SN, filtered by stage alone.
        final String sql = String.format(
                "SELECT %s FROM tbl_acs_file_task WHERE stage=?",
                TRANS_FILE_TASK_FIELD);
        return getTransFileImpl(sql, stage);
    }
    
    /**
     * Built once when the class loads from the shared column list, so it reads the same columns as
     * getTransFileImpl.
     */
    private static final String GET_TRANS_FILE_TASK_BY_ID_SQL =
            String.format("SELECT %s FROM tbl_acs_file_task WHERE task_id=?", TRANS_FILE_TASK_FIELD);
    /**
     * Binds taskId as an int rather than going through the string-binding helper, and maps only
     * the first row returned. An SQLException becomes FinderException without being logged here.
     * When no row matches, FinderException is thrown after the connection has been released.
     */
    @Override
    public TransFileTask getTransFileTaskById(int taskId) throws FinderException {
        TransFileTask tft = null;
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(GET_TRANS_FILE_TASK_BY_ID_SQL);
            pStmt.setInt(1, taskId);
            rs = pStmt.executeQuery();
            if (rs.next()) {
                tft = new TransFileTask();
                tft.setTaskId(rs.getInt("task_id"));
                tft.setFileId(rs.getInt("file_id"));
                tft.setSn(rs.getString("sn"));
                tft.setAction(rs.getString("action"));
                tft.setTask(rs.getString("task"));
                tft.setStage(rs.getString("stage"));
                tft.setTerminable(rs.getString("terminable"));
                tft.setTaskCommander(rs.getLong("task_commander"));
                tft.setUser(rs.getString("user"));
                tft.setPass(rs.getString("pass"));
                tft.setCreateTime(rs.getLong("create_time"));
                tft.setFinishTime(rs.getLong("finish_time"));
                tft.setReason(rs.getString("reason"));
                tft.setUrl(rs.getString("url"));
            }
        } catch (SQLException e) {
            throw new FinderException(e.getMessage());
        } finally {
            log.debug("get TransFileTaskById SQL:{} ARGS: {}", GET_TRANS_FILE_TASK_BY_ID_SQL, taskId);
            JdbcUtils.release(conn, pStmt, rs);
        }
        
        // Checked after the finally block, so the resources are already released when the
        // not-found exception leaves the method.
        if (tft == null) {
            log.info("can not find transferTask {}", taskId);
            throw new FinderException("transferTask is null");
        }
        return tft;
    }
    
    private static final String UPDATE_TRANS_FILE_TASK_STAGE_SQL = 
            "UPDATE tbl_acs_file_task SET stage=?, terminable=?, finish_time=?, reason=? WHERE task_id=?";
    /**
     * Writes only stage, terminable, finish_time and reason for the row whose task_id equals
     * tft.getTaskId(); other columns stay as they are. Neither an SQLException nor a missing row
     * reaches the caller, so the caller cannot tell whether anything changed. tft must be
     * non-null, because its getters and toString are used.
     */
    @Override
    public void updateTransFileTaskStage(TransFileTask tft) {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_TRANS_FILE_TASK_STAGE_SQL);
            int parameterIndex = 1;
            pStmt.setString(parameterIndex++, tft.getStage());
            pStmt.setString(parameterIndex++, tft.getTerminable());
            pStmt.setLong(parameterIndex++, tft.getFinishTime());
            pStmt.setString(parameterIndex++, tft.getReason());
            // Position 5 is the WHERE placeholder. The increments above follow the SET order
            // exactly: stage, terminable, finish_time, reason.
            pStmt.setInt(parameterIndex, tft.getTaskId());
            pStmt.execute();
        } catch (SQLException e) {
            log.error("update TransFileTask stage failed ", e);
        } finally {
            log.debug("update SQL: {}, args:{}", UPDATE_TRANS_FILE_TASK_STAGE_SQL, tft.toString());
            JdbcUtils.release(conn, pStmt, null);
        } 
    }
    
    private static final String UPDATE_TRANS_FILE_TASK_PASS_SQL =
            "UPDATE tbl_acs_file_task SET user=?,pass=? WHERE task_id=?";
    @Override
    public void updateTransFileTaskPass(int taskId, String user, String pass) {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_TRANS_FILE_TASK_PASS_SQL);
            int parameterIndex = 1;
            pStmt.setString(parameterIndex++, user);
            pStmt.setString(parameterIndex++, pass);
            pStmt.setInt(parameterIndex, taskId);
            pStmt.execute();
        } catch (SQLException e) {
            log.error("update TransFileTask pass failed ", e);
        } finally {
            // The pass value is replaced by a fixed mask in the debug log, while user and taskId
            // are logged as given.
            log.debug("update SQL: {}, args: {},{},{}", UPDATE_TRANS_FILE_TASK_PASS_SQL, user, "******", taskId);
            JdbcUtils.release(conn, pStmt, null);
        } 
    }
    
    private static final String UPDATE_ALL_PAST_UPLOAD_CONFIG_SQL =
            "UPDATE tbl_acs_file_task SET stage=?, finish_time=?, terminable=?, reason=? WHERE sn=? AND task=? AND stage in (?,?)";
    
    @Override
    public boolean updateAllPastPendingUploadTask(TransFileTask tft) {
        Connection conn = null;
        PreparedStatement pStmt = null;
        boolean isSuccess = false;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_ALL_PAST_UPLOAD_CONFIG_SQL);
            int parameterIndex = 1;
            pStmt.setString(parameterIndex++, tft.getStage());
            pStmt.setLong(parameterIndex++, tft.getFinishTime());
            pStmt.setString(parameterIndex++, tft.getTerminable());
            pStmt.setString(parameterIndex++, tft.getReason());
            pStmt.setString(parameterIndex++, tft.getSn());
            pStmt.setString(parameterIndex++, tft.getTask());
            // These two fixed stage names fill the IN (?,?) list, so rows in any other stage are
            // left alone.
            pStmt.setString(parameterIndex++, "wait_start");
            pStmt.setString(parameterIndex, "start_trans");
            pStmt.execute();
            isSuccess = true;
        } catch (SQLException e) {
            log.error("updateAllPastPendingUploadTask failed ", e);
        } finally {
            log.debug("update SQL: {}, args: {}", UPDATE_ALL_PAST_UPLOAD_CONFIG_SQL, tft.toString());
            JdbcUtils.release(conn, pStmt, null);
        }
        return isSuccess;
    }
    
    private static final String UPDATE_EXPIRE_TASK_SQL =
            "UPDATE tbl_acs_file_task SET stage=?, finish_time=?, terminable=?, reason=? WHERE task=? AND stage in (?,?) AND ?-create_time>?";
    
    @Override
    public void updateTransFileTaskExpireStage(String task, Long curTime, Long diff) {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(UPDATE_EXPIRE_TASK_SQL);
            int parameterIndex = 1;
            pStmt.setString(parameterIndex++, "failed");
            pStmt.setLong(parameterIndex++, curTime);
            pStmt.setString(parameterIndex++, "no");
            pStmt.setString(parameterIndex++, "Expire Time Out");
            pStmt.setString(parameterIndex++, task);
            pStmt.setString(parameterIndex++, "start_trans");
            pStmt.setString(parameterIndex++, "executing");
            // curTime is bound twice: once above as the new finish_time, and here as the minuend
            // in the age test.
            pStmt.setLong(parameterIndex++, curTime);
            pStmt.setLong(parameterIndex, diff);
            pStmt.execute();
        } catch (SQLException e) {
            log.error("updateTransFileExpireStage failed ", e);
        } finally {
            log.debug("update SQL: {}, args: {}, {}, {}", UPDATE_EXPIRE_TASK_SQL, task, curTime, diff);
            JdbcUtils.release(conn, pStmt, null);
        } 
    }
    
    private static final String DELETE_ALL_PAST_UPLOAD_CONFIG_SQL =
            "DELETE FROM tbl_acs_file_task WHERE sn=? AND task=? AND stage in (?,?,?) AND create_time < ?";
    
    @Override
    public void deleteAllPastPendingUploadTask(TransFileTask tft){
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(DELETE_ALL_PAST_UPLOAD_CONFIG_SQL);
            int parameterIndex = 1;
            pStmt.setString(parameterIndex++, tft.getSn());
            pStmt.setString(parameterIndex++, "upload_configuration_period");
            pStmt.setString(parameterIndex++, "wait_start");
            pStmt.setString(parameterIndex++, "start_trans");
            pStmt.setString(parameterIndex++, "successed");
            // Uses strict less-than, so a row created exactly at the cutoff survives.
            pStmt.setLong(parameterIndex, tft.getFinishTime());
            pStmt.execute();
        } catch (SQLException e) {
            log.error("Delete AllPastPendingUploadTask failed ", e);
        } finally {
            // Only the fixed task name is logged as an argument, not the sn or the cutoff.
            log.debug("Delete AllPastPendingUploadTask SQL: {}, args: {}", DELETE_ALL_PAST_UPLOAD_CONFIG_SQL,
                    "upload_configuration_period");
            JdbcUtils.release(conn, pStmt, null);
        }
    }
    
    private static final String INSERT_TRANS_FILE_TASK_SQL = 
            "INSERT INTO tbl_acs_file_task (`file_id`,`sn`,`action`,`task`,`stage`,`terminable`,`task_commander`,`user`,`pass`,`create_time`,`finish_time`,`reason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    @Override
    public int insertTransFileTask(TransFileTask tft) {
        int task_id = -1;
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(INSERT_TRANS_FILE_TASK_SQL,
                    Statement.RETURN_GENERATED_KEYS);
            int parameterIndex = 1;
            pStmt.setInt(parameterIndex++, tft.getFileId());
            pStmt.setString(parameterIndex++, tft.getSn());
            pStmt.setString(parameterIndex++, tft.getAction());
            pStmt.setString(parameterIndex++, tft.getTask());
            pStmt.setString(parameterIndex++, tft.getStage());
            pStmt.setString(parameterIndex++, tft.getTerminable());
            pStmt.setLong(parameterIndex++, tft.getTaskCommander());
            pStmt.setString(parameterIndex++, tft.getUser());
            pStmt.setString(parameterIndex++, tft.getPass());
            // create_time is bound as given, so the caller sets it. The create_time-sorted queries
            // and the expiry and delete age checks rely on this value.
            pStmt.setLong(parameterIndex++, tft.getCreateTime());
            pStmt.setLong(parameterIndex++, tft.getFinishTime());
            pStmt.setString(parameterIndex, tft.getReason());
            pStmt.executeUpdate();
            // Only the first generated key is read, as the new task_id.
            ResultSet rs = pStmt.getGeneratedKeys();
            if (rs.next()) {
                task_id = rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("insert TransFileTask error", e);
        } finally {
            log.debug("insert SQL: {}, args: {}, generate task id {}", INSERT_TRANS_FILE_TASK_SQL,
                    tft.toString(), task_id);
            // Only the connection and the statement are passed to release here; the generated-keys
            // result set is not handed over.
            JdbcUtils.release(conn, pStmt, null);
        }
        return task_id;
    }

}
