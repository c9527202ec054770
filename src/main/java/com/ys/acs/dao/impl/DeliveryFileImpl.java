/*
 * Loads one delivery-file record by its numeric id from the tbl_acs_delivery_file table over plain
 * JDBC. The lookup opens a connection, runs the query, maps the first row, and releases every
 * resource before returning.
 */
package com.ys.acs.dao.impl;

import com.ys.acs.dao.IDeliveryFileDao;
import com.ys.acs.dao.domain.DeliveryFile;
import com.ys.acs.exception.FinderException;
import com.ys.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryFileImpl implements IDeliveryFileDao {
    private static final Logger log = LoggerFactory.getLogger(DeliveryFileImpl.class);

    /**
     * The column names selected here must match the names read back in getDeliveryFile.
     */
    private static final String GET_DELIVERY_FILE_SQL = "SELECT " +
            "`file_id`," +
            "`file_name`," +
            "`file_type`," +
            "`md5`," +
            "`expect` " +
            "FROM tbl_acs_delivery_file " +
            "WHERE `file_id`=?";

    public DeliveryFileImpl() {
    }

    /**
     * Returns the mapped record, or null when no row has the given id.
     */
    @Override
    public DeliveryFile getDeliveryFile(int fileId) throws FinderException {
        DeliveryFile df = null;
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = JdbcUtils.getConnection();
            pStmt = conn.prepareStatement(GET_DELIVERY_FILE_SQL);
            pStmt.setInt(1, fileId);
            rs = pStmt.executeQuery();
            // Only the first row is read, so if several rows share the id the rest are ignored.
            if(rs.next()) {
                df = new DeliveryFile();
                df.setFileId(rs.getInt("file_id"));
                df.setFileName(rs.getString("file_name"));
                df.setFileType(rs.getString("file_type"));
                df.setMd5(rs.getString("md5"));
                df.setExpect(rs.getString("expect"));
            }
        } catch (SQLException e) {
            // Database errors surface to callers as FinderException carrying only the message text
            // of the SQLException.
            throw new FinderException(e.getMessage());
        } finally {
            // Release sits in finally so the connection, statement and result set are freed on
            // success and on error alike.
            JdbcUtils.release(conn, pStmt, rs);
            // The query and id are logged at debug level after every attempt, including failed
            // ones.
            log.debug("GetDeliveryFile SQL:{}, args:{}", GET_DELIVERY_FILE_SQL, fileId);
        }
        return df;
    }
}
