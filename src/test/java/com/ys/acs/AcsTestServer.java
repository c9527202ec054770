package com.ys.acs;

import com.ys.util.JdbcUtils;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the webapp once per test JVM, as web.xml joins it, over plain HTTP on a free local port,
 * against the MariaDB and Redis that setup.sh prepares; plus small SQL helpers for the tests.
 */
public final class AcsTestServer {
	private static String baseUrl;

	private AcsTestServer() {
	}

	public static synchronized String url(String path) throws Exception {
		if (baseUrl == null) {
			// the listener must write the server IP back
			update("UPDATE tbl_acs_config SET server_ip='0.0.0.0'");
			update("UPDATE tbl_acs_ssh_tunnel SET ip='0.0.0.0'");
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return baseUrl + path;
	}

	public static int update(String sql, Object... args) throws Exception {
		try (Connection conn = JdbcUtils.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * The first column of the first row, as text, or null when there is no row.
	 */
	public static String query(String sql, Object... args) throws Exception {
		try (Connection conn = JdbcUtils.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * A device row that passes DeviceService.auth with the MAC in upper case and AuthCode "secret".
	 */
	public static int addDevice(String sn) throws Exception {
		update("DELETE FROM tbl_acs_device WHERE sn=?", sn);
		update("INSERT INTO tbl_acs_device (sn, mac, auth_code, state) VALUES (?, 'aa:bb:cc:dd:ee:ff', 'secret', 'disable')", sn);
		return Integer.parseInt(query("SELECT id FROM tbl_acs_device WHERE sn=?", sn));
	}
}
