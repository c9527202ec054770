/*
 * Reads per-server settings from the database by server type and IP, rewrites the stored server IP
 * in three tables, and resolves the server IP and the periodic interval from local config files.
 * getConfig opens, uses and releases its own connection, and so does each update helper behind
 * initDb. getServerIP keeps a static cached address, but fills it only from the network-interface
 * lookup. getPeriodicTime re-reads its file on every call and falls back to
 * Application.PERIODIC_TIME.
 */
package com.ys.config;

import com.ys.NotFoundException;
import com.ys.acs.Application;
import com.ys.util.JdbcUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {

	private static final Logger log = LoggerFactory.getLogger(Configuration.class);

	/**
	 * The first placeholder is server_type and the second is server_ip, so getConfig must bind
	 * them in that order.
	 */
	private static final String SQL_QUERY_SERVER_CONFIG = "select `server_ip`, `server_type`, `stun_port`, `ssh_user`, `ssh_pwd`, "
			+ "`ssh_host`, `ssh_port`, `tunnel_sub_domain`, `tunnel_http_srv`, `cpe_req_user`, `cpe_req_pwd` " + "from `tbl_acs_config` "
			+ "where server_type = ? and server_ip = ?";

	/**
	 * These updates have no where clause, so every row in each table gets the same IP.
	 */
	private static final String SQL_INIT_ACS_SERVER_IP = "update `tbl_acs_config` set `server_ip` = ?";
	private static final String SQL_INIT_TUNNEL_PORT_IP = "update `tbl_acs_ssh_tunnel_port` set `ip` = ?";
	private static final String SQL_INIT_TUNNEL_IP = "update `tbl_acs_ssh_tunnel` set `ip` = ?";

	/**
	 * Starts as null and is assigned only by the interface lookup in getServerIP, so one
	 * successful lookup answers all later calls.
	 */
	private static String serverIP;

	/**
	 * Copies only the first matching row into a map keyed by column name, with ssh_port as an
	 * Integer and every other value as a String; it never returns null and throws
	 * NotFoundException both on an SQLException and when no row matches.
	 */
	public static Map<String, Object> getConfig(String serverIP, String serverType) throws NotFoundException {

		Map<String, Object> map = null;

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			conn = JdbcUtils.getConnection();
			pStmt = conn.prepareStatement(SQL_QUERY_SERVER_CONFIG);
			int parameterIndex = 1;

			pStmt.setString(parameterIndex++, serverType);
			pStmt.setString(parameterIndex, serverIP);
			rs = pStmt.executeQuery();

			if (rs.next()) {
				map = new HashMap<>();
				map.put("server_ip", rs.getString("server_ip"));
				map.put("server_type", rs.getString("server_type"));
				map.put("stun_port", rs.getString("stun_port"));
				map.put("ssh_user", rs.getString("ssh_user"));
				map.put("ssh_pwd", rs.getString("ssh_pwd"));
				map.put("ssh_host", rs.getString("ssh_host"));
				// getInt turns an SQL NULL port into 0 rather than null.
				map.put("ssh_port", rs.getInt("ssh_port"));
				map.put("tunnel_sub_domain", rs.getString("tunnel_sub_domain"));
				map.put("tunnel_http_srv", rs.getString("tunnel_http_srv"));
				map.put("cpe_req_user", rs.getString("cpe_req_user"));
				map.put("cpe_req_pwd", rs.getString("cpe_req_pwd"));

				// passwords are left out of the log
				Map<String, Object> logged = new HashMap<>(map);
				logged.remove("ssh_pwd");
				logged.remove("cpe_req_pwd");
				log.debug("{}", logged);
			}
		} catch (SQLException e) {
			log.error("(SQLException) Server Config NotFound. IP:{}, Type: {}, Exception: {}", serverIP, serverType, e.getMessage());
			throw new NotFoundException();
		} finally {
			log.debug("get server config SQL: {} ARGS: {}", SQL_QUERY_SERVER_CONFIG, serverType);
			// Runs on both success and failure; rs is still null when the query itself failed.
			JdbcUtils.release(conn, pStmt, rs);
		}

		// An SQL error has already thrown inside the catch, so a null map here means the query
		// returned no rows.
		if (map == null) {
			log.error("Server Config NotFound. IP:{}, Type: {}", serverIP, serverType);
			throw new NotFoundException();
		}

		return map;
	}

	/**
	 * Failures are logged and reported as false, never thrown, so initDb can go on to the next
	 * table.
	 */
	private static boolean initDbTunnelPort(String ServerIp) {
		Connection conn = null;
		PreparedStatement pStmt = null;

		boolean isSuccess = false;
		try {
			int parameterIndex = 1;
			conn = JdbcUtils.getConnection();
			pStmt = conn.prepareStatement(SQL_INIT_TUNNEL_PORT_IP);
			pStmt.setString(parameterIndex, ServerIp);

			pStmt.execute();

			isSuccess = true;
		} catch (SQLException e) {
			isSuccess = false;
			log.error("init  config server ip error", e);
		} finally {
			log.debug("init SQL: {}, args: {}", SQL_INIT_TUNNEL_PORT_IP, ServerIp);
			JdbcUtils.release(conn, pStmt, null);
		}
		return isSuccess;
	}

	private static boolean initDbTunnel(String ServerIp) {
		Connection conn = null;
		PreparedStatement pStmt = null;

		boolean isSuccess = false;
		try {
			int parameterIndex = 1;
			conn = JdbcUtils.getConnection();
			pStmt = conn.prepareStatement(SQL_INIT_TUNNEL_IP);
			pStmt.setString(parameterIndex, ServerIp);

			pStmt.execute();

			isSuccess = true;
		} catch (SQLException e) {
			isSuccess = false;
			log.error("init  config server ip error", e);
		} finally {
			log.debug("init SQL: {}, args: {}", SQL_INIT_TUNNEL_IP, ServerIp);
			JdbcUtils.release(conn, pStmt, null);
		}
		return isSuccess;
	}

	private static boolean initDbAcsConfig(String ServerIp) {

		Connection conn = null;
		PreparedStatement pStmt = null;

		boolean isSuccess = false;
		try {
			conn = JdbcUtils.getConnection();
			pStmt = conn.prepareStatement(SQL_INIT_ACS_SERVER_IP);

			int parameterIndex = 1;
			pStmt.setString(parameterIndex, ServerIp);

			pStmt.execute();

			isSuccess = true;
		} catch (SQLException e) {
			isSuccess = false;
			log.error("init acs config server ip error", e);
		} finally {
			log.debug("init SQL: {}, args: {}", SQL_INIT_ACS_SERVER_IP, ServerIp);
			JdbcUtils.release(conn, pStmt, null);
		}
		return isSuccess;
	}

	/**
	 * The non-short-circuit |= runs all three updates even when an earlier one failed, and the
	 * result is true if at least one succeeded, e.g. true, false, false gives true.
	 */
	public static boolean initDb(String ServerIp) {
		boolean isSuccess = initDbAcsConfig(ServerIp);
		isSuccess |= initDbTunnelPort(ServerIp);
		isSuccess |= initDbTunnel(ServerIp);

		return isSuccess;
	}

	/**
	 * Tries the cached field, then the first line of the public-IP file, then the first IPv4
	 * address of the interface named in the interface file; only the last result is cached, and
	 * null comes back when nothing is found.
	 */
	public static String getServerIP() {
		if (!StringUtils.isEmpty(serverIP)) {
			return serverIP;
		}

		Path publicIPPath = Paths.get("/clouddata/myacs/ip.conf");
		if (Files.exists(publicIPPath)) {
			try {
				List<String> lines = Files.readAllLines(publicIPPath, StandardCharsets.UTF_8);
				// An empty file throws IndexOutOfBoundsException, which is caught so the interface
				// lookup still runs.
				return lines.get(0);
			} catch (IOException | IndexOutOfBoundsException e) {
				log.error("read public ip config failed. error: {}", e.getMessage());
			}
		}

		Path configPath = Paths.get("/clouddata/myacs/ifname.conf");
		if (Files.exists(configPath)) {
			try {
				List<String> lines = Files.readAllLines(configPath, StandardCharsets.UTF_8);
				String ifaceName = lines.get(0);
				NetworkInterface networkInterface = NetworkInterface.getByName(ifaceName);
				if (networkInterface == null) {
					log.error("network interface {} not found", ifaceName);
					// The cached field was empty at the top of the method, so this returns null.
					return serverIP;
				}
				for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses
						.hasMoreElements();) {
					InetAddress inetAddress = inetAddresses.nextElement();
					// IPv6 addresses are skipped and the first IPv4 address in enumeration order
					// wins; if there is none, the field stays null.
					if (inetAddress instanceof Inet4Address) {
						serverIP = inetAddress.getHostAddress();
						log.info("get server ip from {}: {}", ifaceName, serverIP);
						break;
					}
				}
			} catch (IOException | IndexOutOfBoundsException e) {
				log.error("read ifname failed. error: {}", e.getMessage());
			}
		} else {
			log.error("network interface config not found. {}", configPath);
		}

		return serverIP;
	}

	/**
	 * Parses the first line as an int, so "300" gives 300, while "0", "-5", " 300", an empty file
	 * or a read error all give the default.
	 */
	public static int getPeriodicTime() {
		Path periodicTimePath = Paths.get("/clouddata/myacs/periodic.conf");
		if (Files.exists(periodicTimePath)) {
			try {
				List<String> lines = Files.readAllLines(periodicTimePath, StandardCharsets.UTF_8);
				int periodicTime = Integer.parseInt(lines.get(0));
				return (periodicTime > 0) ? periodicTime : Application.PERIODIC_TIME;
			} catch (Exception e) {
				log.error("read periodic time config failed. error: {}", e.getMessage());
				log.warn("set periodic time by default {}s", Application.PERIODIC_TIME);
				return Application.PERIODIC_TIME;
			}
		}
		log.warn("unset periodic time use by default {}s", Application.PERIODIC_TIME);
		return Application.PERIODIC_TIME;
	}
}
