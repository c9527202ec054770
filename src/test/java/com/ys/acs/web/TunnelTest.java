/*
 * Runs CWMP sessions for devices whose tbl_acs_ssh_tunnel row is in a chosen state and checks the
 * RPCs the ACS sends and how the row changes. Before the class, the webapp is started and a tunnel
 * server is launched on port 8090 unless something already listens there. Each test creates TUN
 * devices with tunnel, opens a session with session and answers the tunnel requests. finish then
 * answers the interval and uptime reads that end every session. After each test the TUN tunnel and
 * port rows are deleted; after the class the devices are deleted and a launched server is stopped.
 */
package com.ys.acs.web;

import static com.ys.acs.AcsTestServer.addDevice;
import static com.ys.acs.AcsTestServer.query;
import static com.ys.acs.AcsTestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Application;
import com.ys.acs.Cpe;
import com.ys.acs.web.service.TunnelService;
import com.ys.config.Configuration;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device tunnels in CWMP sessions: rows of tbl_acs_ssh_tunnel established, kept alive and cleaned
 * up, and waiting rows of tbl_acs_ssh_tunnel_port released, against the stand-in tunnel server.
 */
public class TunnelTest {
	private static final String[] PERIODIC = { "2 PERIODIC" };
	private static final String[] VALUE_CHANGE = { "4 VALUE CHANGE" };
	/**
	 * Prefix of the device's tunnel parameters.
	 */
	private static final String T = "Device.Yeastar.Tunnel.";
	/**
	 * Set only when this class launched the server, so only such a server is destroyed afterwards.
	 */
	private static Process stub;
	/**
	 * Id of the port row inserted by the waiting-port test; that row ends with a null sn, so
	 * cleanRows also deletes it by this id.
	 */
	private String portRow;

	@BeforeClass
	public static void startTunnelServer() throws Exception {
		AcsTestServer.url("/"); // the webapp sets up Application before TunnelService reads it
		// A server already listening on 8090 is reused.
		if (listening()) {
			return;
		}
		// The java binary runs stubs/TunnelServer.java from source with 8090 as its argument; its
		// output is discarded.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TunnelServer.java", "8090")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 300 times at 100 ms, about 30 seconds, and fails at once if the process has
		// exited.
		for (int i = 0; i < 300 && !listening(); i++) {
			assertTrue("tunnel server exited", stub.isAlive());
			Thread.sleep(100);
		}
		assertTrue("tunnel server not listening", listening());
	}

	@AfterClass
	public static void stopTunnelServer() throws Exception {
		update("DELETE FROM tbl_acs_device WHERE sn LIKE 'TUN%'");
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
		}
	}

	@After
	public void cleanRows() throws Exception {
		update("DELETE FROM tbl_acs_ssh_tunnel WHERE sn LIKE 'TUN%'");
		// JUnit makes a new instance per test, so portRow is null except in the waiting-port test;
		// comparing id with NULL matches no row in SQL.
		update("DELETE FROM tbl_acs_ssh_tunnel_port WHERE sn LIKE 'TUN%' OR id=?", portRow);
	}

	@Test
	public void punchRowGetsFreePortTunnelRpcAndDomain() throws Exception {
		// A punch row with port 0 and 600 seconds left; the ACS is expected to choose a free port
		// of at least 10000 and send the tunnel RPC.
		tunnel("TUN0001", "punch", 0, 600);
		Application app = Application.getInstance();
		String pwd = app.getSshPwd();
		// A password with an apostrophe shows the value is XML-escaped in the RPC (it's becomes
		// it&apos;s); the real password is restored right after the session opens.
		app.setSshPwd("it's");
		Cpe cpe;
		try {
			cpe = session("TUN0001", PERIODIC);
		} finally {
			app.setSshPwd(pwd);
		}
		assertEquals("X_Yeastar_Tunnel", cpe.rpc());
		assertEquals(app.getSshUser(), cpe.value("User"));
		assertEquals("it&apos;s", cpe.value("Password"));
		assertEquals("127.0.0.1", cpe.value("RemoteIP"));
		assertEquals(String.valueOf(app.getSshPort()), cpe.value("RemotePort"));
		// The duration follows the row's expiry, so it lies within ten seconds below 600.
		assertAbout600(cpe.value("Duration"));
		String port = cpe.value("BindPort");
		assertTrue(port, Integer.parseInt(port) >= 10000);

		// After a successful tunnel response the ACS reads the tunnel subtree for the web and sshd
		// ports.
		assertEquals("GetParameterValues", cpe.reply("X_Yeastar_TunnelResponse", "<Status>0</Status>"));
		assertEquals(T, cpe.value("string"));
		cpe.gpvResponse(T + "WebProtocol", "https", T + "WebPort", "443", T + "SshdPort", "22");
		finish(cpe);
		assertEquals("connected", col("state", "TUN0001"));
		assertEquals(port, col("port", "TUN0001"));
		// The domain is the serial in lower case followed by .tunnel.localhost, so TUN0001 gives
		// tun0001.tunnel.localhost.
		assertEquals("tun0001.tunnel.localhost", col("domain", "TUN0001"));
		assertAbout600(col("gmt_expire - UNIX_TIMESTAMP()", "TUN0001"));
	}

	@Test
	public void refusedOrFaultedTunnelIsStoredFailedWithItsDescription() throws Exception {
		// A failed row with a domain and a fixed port, so the ACS resends the RPC on that port.
		tunnel("TUN0002", "failed", 12002, 600);
		update("UPDATE tbl_acs_ssh_tunnel SET domain='tun0002.tunnel.localhost' WHERE sn='TUN0002'");
		Cpe cpe = session("TUN0002", new String[] { "6 CONNECTION REQUEST" });
		assertEquals("12002", cpe.value("BindPort"));
		cpe.reply("X_Yeastar_TunnelResponse", "<Status>1</Status><Description>no route</Description>");
		finish(cpe);
		assertEquals("failed", col("state", "TUN0002"));
		assertEquals("no route", col("description", "TUN0002"));
		// A failure clears the domain but keeps the port.
		assertNull(col("domain", "TUN0002"));
		assertEquals("12002", col("port", "TUN0002"));

		cpe = session("TUN0002", PERIODIC);
		assertEquals("X_Yeastar_Tunnel", cpe.rpc());
		// A fault in place of the tunnel response is also stored as failed, with the fault string
		// as description.
		cpe.fault("9001", "Request denied");
		finish(cpe);
		assertEquals("failed", col("state", "TUN0002"));
		assertEquals("Request denied", col("description", "TUN0002"));
	}

	@Test
	public void connectedRowSetsDeviceRemainTimeOffByMoreThan5SecondsAndStoresPython() throws Exception {
		tunnel("TUN0003", "connected", 12003, 600);
		// PythonRunning=1 in the Inform makes the ACS store python_running as yes along with a
		// python port.
		Cpe cpe = session("TUN0003", PERIODIC, T + "PythonRunning", "1");
		assertEquals(T + "RemainTime", cpe.value("string"));
		// 580 reported against about 600 stored is off by more than 5 seconds, so the ACS sets
		// RemainTime to the stored remaining time.
		assertEquals("SetParameterValues", cpe.gpvResponse(T + "RemainTime", "580"));
		assertEquals(T + "RemainTime", cpe.value("Name"));
		assertAbout600(cpe.value("Value"));
		cpe.reply("SetParameterValuesResponse", "<Status>0</Status>");
		finish(cpe);
		assertEquals("yes", col("python_running", "TUN0003"));
		// python_port is the tunnel port plus 10000: 12003 gives 22003, as 19870 gives 29870 in
		// the protocol test.
		assertEquals("22003", col("python_port", "TUN0003"));

		// left is the stored remaining time, and left - 3 is within 5 seconds, so no set is sent
		// and finish sees the interval read next.
		long left = Long.parseLong(col("gmt_expire - UNIX_TIMESTAMP()", "TUN0003"));
		cpe = session("TUN0003", PERIODIC, T + "PythonRunning", "1");
		cpe.gpvResponse(T + "RemainTime", String.valueOf(left - 3));
		finish(cpe);
	}

	@Test
	public void stoppedDeviceTunnelIsPunchedAgainOnlyWithMoreThan30SecondsLeft() throws Exception {
		tunnel("TUN0004", "connected", 12004, 600);
		Cpe cpe = session("TUN0004", PERIODIC);
		// RemainTime 0 means the device's tunnel has stopped; with about 600 seconds left, the ACS
		// punches again on the stored port.
		assertEquals("X_Yeastar_Tunnel", cpe.gpvResponse(T + "RemainTime", "0"));
		assertEquals("12004", cpe.value("BindPort"));
		cpe.reply("X_Yeastar_TunnelResponse", "<Status>0</Status>");
		finish(cpe);

		// With only 20 seconds left, a stopped tunnel is not punched again, so finish sees the
		// interval read directly.
		update("UPDATE tbl_acs_ssh_tunnel SET gmt_expire=UNIX_TIMESTAMP()+20 WHERE sn='TUN0004'");
		cpe = session("TUN0004", PERIODIC);
		cpe.gpvResponse(T + "RemainTime", "0");
		finish(cpe);
	}

	@Test
	public void bootSendsTunnelRpcAgainForConnectedRow() throws Exception {
		tunnel("TUN0005", "connected", 12005, 600);
		// A boot event makes the ACS send the tunnel RPC again although the row is connected.
		Cpe cpe = session("TUN0005", new String[] { "1 BOOT" });
		assertEquals("X_Yeastar_Tunnel", cpe.rpc());
		assertEquals("12005", cpe.value("BindPort"));
		cpe.reply("X_Yeastar_TunnelResponse", "<Status>0</Status>");
		cpe.gpvResponse(T + "WebProtocol", "http", T + "WebPort", "80", T + "SshdPort", "22");
		finish(cpe);
		assertEquals("connected", col("state", "TUN0005"));
		assertEquals("tun0005.tunnel.localhost", col("domain", "TUN0005"));
	}

	@Test
	public void closingRowOrTriggerEvent2StopsDeviceTunnelAndReleasesServer() throws Exception {
		tunnel("TUN0006", "closing", 12006, 600);
		// Gives the tunnel server an entry for this serial before the session, so the cleanPort
		// check below shows the session released it.
		TunnelService.getFreePort("TUN0006");
		Cpe cpe = session("TUN0006", PERIODIC);
		assertEquals("SetParameterValues", cpe.rpc());
		assertEquals(T + "RemainTime", cpe.value("Name"));
		// RemainTime 0 tells the device to stop its tunnel, and the closing row is then deleted.
		assertEquals("0", cpe.value("Value"));
		cpe.reply("SetParameterValuesResponse", "<Status>0</Status>");
		finish(cpe);
		assertNull(col("id", "TUN0006"));
		// after /forceQuit the stand-in has nothing left to clean for the device
		assertFalse(TunnelService.cleanPort("TUN0006").getSuccess());

		// trigger_event 2 has the same effect without a closing row and is reset to 0 after the
		// session.
		update("UPDATE tbl_acs_device SET trigger_event=2 WHERE sn='TUN0006'");
		cpe = session("TUN0006", PERIODIC);
		assertEquals("SetParameterValues", cpe.rpc());
		assertEquals("0", cpe.value("Value"));
		cpe.reply("SetParameterValuesResponse", "<Status>0</Status>");
		finish(cpe);
		assertEquals("0", query("SELECT trigger_event FROM tbl_acs_device WHERE sn='TUN0006'"));
	}

	@Test
	public void bootstrapOrValueChangeToZeroDeletesTunnel() throws Exception {
		tunnel("TUN0007", "connected", 12007, 600);
		// A bootstrap event deletes the tunnel row.
		finish(session("TUN0007", new String[] { "0 BOOTSTRAP" }));
		assertNull(col("id", "TUN0007"));

		tunnel("TUN0007", "connected", 12007, 600);
		// A value change to a non-zero RemainTime keeps the row connected.
		finish(session("TUN0007", VALUE_CHANGE, T + "RemainTime", "300"));
		assertEquals("connected", col("state", "TUN0007"));
		update("DELETE FROM tbl_acs_ssh_tunnel WHERE sn='TUN0007'");
		// Each of these parameters reported as 0 deletes the row; EnableCWMP 0 also sets the
		// device to disable, while the others leave it active.
		for (String p : new String[] { T + "RemainTime", T + "Opening", "Device.ManagementServer.EnableCWMP" }) {
			tunnel("TUN0007", "connected", 12007, 600);
			finish(session("TUN0007", VALUE_CHANGE, p, "0"));
			assertNull(p, col("id", "TUN0007"));
			assertEquals(p, p.endsWith("EnableCWMP") ? "disable" : "active",
					query("SELECT state FROM tbl_acs_device WHERE sn='TUN0007'"));
		}
	}

	@Test
	public void waitingPortIsReleasedOnlyWhenDeviceTunnelStopped() throws Exception {
		addDevice("TUN0008");
		// A port row in state 5 for this device makes the ACS ask whether the device's tunnel is
		// running.
		update("INSERT INTO tbl_acs_ssh_tunnel_port (ip, port, sn, state) VALUES ('127.0.0.1', 12008, 'TUN0008', 5)");
		String id = portRow = query("SELECT MAX(id) FROM tbl_acs_ssh_tunnel_port WHERE sn='TUN0008'");
		Cpe cpe = session("TUN0008", PERIODIC);
		assertEquals(T + "TunnelRunning", cpe.value("string"));
		// While TunnelRunning is true, the ACS sets RemainTime to 0 and the port row stays in
		// state 5.
		assertEquals("SetParameterValues", cpe.gpvResponse(T + "TunnelRunning", "true"));
		assertEquals("0", cpe.value("Value"));
		cpe.reply("SetParameterValuesResponse", "<Status>0</Status>");
		finish(cpe);
		assertEquals("5", query("SELECT state FROM tbl_acs_ssh_tunnel_port WHERE id=?", id));

		cpe = session("TUN0008", PERIODIC);
		// Once the device reports false, the port is released: state 0 and sn cleared.
		cpe.gpvResponse(T + "TunnelRunning", "false");
		finish(cpe);
		assertEquals("0", query("SELECT state FROM tbl_acs_ssh_tunnel_port WHERE id=?", id));
		assertNull(query("SELECT sn FROM tbl_acs_ssh_tunnel_port WHERE id=?", id));
	}

	@Test
	public void protocolChangeReadsProtocolAgainAndSavesSshAndPythonPorts() throws Exception {
		new ServerSocket(19870).close(); // fuser -k must find nobody on it
		// The ssh port is expected to be this port plus 1 and the python port plus 10000, giving
		// 19871 and 29870.
		tunnel("TUN0009", "connected", 19870, 600);
		update("UPDATE tbl_acs_ssh_tunnel SET domain='tun0009.tunnel.localhost', ssh='disable', python_running='no'"
				+ " WHERE sn='TUN0009'");
		// ProtocolChanging makes the ACS read the tunnel subtree again, while SshdEnable and
		// PythonRunning turn ssh to enable and python_running to yes.
		Cpe cpe = session("TUN0009", VALUE_CHANGE, T + "ProtocolChanging", "1", T + "SshdEnable", "1",
				T + "PythonRunning", "1");
		assertEquals(T, cpe.value("string"));
		cpe.gpvResponse(T + "WebProtocol", "https", T + "WebPort", "443", T + "SshdPort", "2222");
		finish(cpe);
		assertEquals("connected", col("state", "TUN0009"));
		assertEquals("tun0009.tunnel.localhost", col("domain", "TUN0009"));
		assertEquals("enable", col("ssh", "TUN0009"));
		assertEquals("19871", col("ssh_port", "TUN0009"));
		assertEquals("yes", col("python_running", "TUN0009"));
		assertEquals("29870", col("python_port", "TUN0009"));
	}

	/**
	 * A fresh device and its tunnel row, expiring in the given seconds.
	 */
	private static void tunnel(String sn, String state, int port, int expireIn) throws Exception {
		addDevice(sn);
		// Both timestamps come from the database clock, so gmt_expire - UNIX_TIMESTAMP() in col
		// gives the remaining seconds without mixing clocks.
		update("INSERT INTO tbl_acs_ssh_tunnel (ip, port, sn, state, domain, gmt_create, gmt_expire)"
				+ " VALUES ('127.0.0.1', ?, ?, ?, NULL, UNIX_TIMESTAMP(), UNIX_TIMESTAMP()+?)", port, sn, state, expireIn);
	}

	private static String col(String expr, String sn) throws Exception {
		// expr is placed into the SQL as is, which lets callers pass expressions such as
		// gmt_expire - UNIX_TIMESTAMP().
		return query("SELECT " + expr + " FROM tbl_acs_ssh_tunnel WHERE sn=?", sn);
	}

	/**
	 * A new session: the Inform, then the empty post that fetches the ACS's first request.
	 */
	private static Cpe session(String sn, String[] events, String... params) throws Exception {
		Cpe cpe = new Cpe(sn);
		assertEquals("InformResponse", cpe.inform(events, params));
		// The empty post fetches the ACS's first request, which callers inspect with rpc() or
		// value().
		cpe.post("");
		return cpe;
	}

	/**
	 * Answers the interval and uptime reads that follow the tunnel handling; the session ends.
	 */
	private static void finish(Cpe cpe) throws Exception {
		// finish expects tunnel handling to be over, so the next request must be the interval
		// read.
		assertEquals("GetParameterValues", cpe.rpc());
		assertEquals("Device.ManagementServer.PeriodicInformInterval", cpe.value("string"));
		// Answering with the configured period avoids a SetParameterValues, so the uptime read
		// follows.
		cpe.gpvResponse("Device.ManagementServer.PeriodicInformInterval", String.valueOf(Configuration.getPeriodicTime()));
		assertEquals("Device.DeviceInfo.UpTime", cpe.value("string"));
		assertNull(cpe.gpvResponse("Device.DeviceInfo.UpTime", "100"));
		assertEquals(204, cpe.status);
	}

	private static void assertAbout600(String seconds) {
		long s = Long.parseLong(seconds);
		// Allows up to ten seconds between writing the row and reading the value; 600 itself
		// passes only if no full second has elapsed.
		assertTrue(seconds, s > 590 && s <= 600);
	}

	private static boolean listening() {
		// Any exception, including a refused connection, counts as nothing listening on 8090.
		try (Socket s = new Socket("127.0.0.1", 8090)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
