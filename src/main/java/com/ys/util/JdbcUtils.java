/*
 * Builds one Druid connection pool from jdbc.properties when the class is loaded and hands out its
 * connections. release closes a result set, a statement and a connection in that order.
 */
package com.ys.util;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One pooled Druid data source, configured by jdbc.properties on the classpath.
 */
public class JdbcUtils {
	private static final Logger log = LoggerFactory.getLogger(JdbcUtils.class);

	private static DataSource dataSource;

	static {
		// If the resource is absent or the pool cannot be built, the exception is only logged and
		// dataSource stays null.
		try (InputStream in = JdbcUtils.class.getClassLoader().getResourceAsStream("jdbc.properties")) {
			Properties p = new Properties();
			p.load(in);
			dataSource = DruidDataSourceFactory.createDataSource(p);
		} catch (Exception e) {
			log.error("init druid data source failed", e);
		}
	}

	public static Connection getConnection() throws SQLException {
		// A failed static initialisation shows up here, on every call, as an SQLException instead
		// of a NullPointerException.
		if (dataSource == null) {
			throw new SQLException("data source is not initialized");
		}
		return dataSource.getConnection();
	}

	/**
	 * Closes whatever is not null; a failure to close is only logged.
	 */
	public static void release(Connection conn, Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			log.error("release jdbc resources failed", e);
		}
	}
}
