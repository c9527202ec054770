/*
 * Checks what the webapp's start leaves behind. The cwmp config row gets server_ip, and its SSH
 * settings are loaded into Application. Tunnel rows remain only for this server's IP, and the
 * transfer folders exist. A further test covers the empty-IP path of Configuration.getServerIP.
 * The last test inserts file tasks of various ages and stages, runs ClearExpireFileTask once and
 * checks which ones were marked failed.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Application;
import com.ys.acs.ClearExpireFileTask;
import com.ys.acs.web.service.TransferService;
import com.ys.config.Configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The start: the listener's settings and folders, and the expiry of old transfer tasks.
 */
public class StartTest {

	@Test
	public void listenerWritesServerIpAndLoadsTheCwmpRow() throws Exception {
		// Fetching a page starts the webapp, whose listener does the work checked below.
		AcsTestServer.url("/");
		String ip = Configuration.getServerIP();
		assertEquals(ip, AcsTestServer.query("SELECT server_ip FROM tbl_acs_config WHERE server_type='cwmp'"));
		// Once the listener has run, no tunnel or tunnel-port row with another IP may remain.
		assertEquals("0", AcsTestServer.query("SELECT COUNT(*) FROM tbl_acs_ssh_tunnel WHERE ip<>?", ip));
		assertEquals("0", AcsTestServer.query("SELECT COUNT(*) FROM tbl_acs_ssh_tunnel_port WHERE ip<>?", ip));

		Application app = Application.getInstance();
		assertEquals(AcsTestServer.query("SELECT ssh_user FROM tbl_acs_config WHERE server_type='cwmp'"), app.getSshUser());
		assertEquals(AcsTestServer.query("SELECT ssh_host FROM tbl_acs_config WHERE server_type='cwmp'"), app.getSshHost());
		assertEquals(AcsTestServer.query("SELECT ssh_port FROM tbl_acs_config WHERE server_type='cwmp'"),
				String.valueOf(app.getSshPort()));
		assertEquals(AcsTestServer.query("SELECT tunnel_http_srv FROM tbl_acs_config WHERE server_type='cwmp'"),
				app.getTunnelHttpServer());
		// With the cwmp row as set up for the tests, the tunnel type is SSH.
		assertEquals(Application.TunnelType.SSH, app.getTunnelType());
		assertTrue(Files.isDirectory(Paths.get(TransferService.TRANSFER_DEVICE_CONFIG_FILE_DIR)));
		assertTrue(Files.isDirectory(Paths.get(TransferService.TRANSFER_DELIVER_FIRMWARE_DIR)));
	}

	@Test
	public void emptyIpConfAndUnknownInterfaceGiveNoServerIp() throws Exception {
		Path ip = Paths.get("/clouddata/myacs/ip.conf");
		Path ifname = Paths.get("/clouddata/myacs/ifname.conf");
		// The real ip.conf is saved and written back in finally, while ifname.conf is deleted
		// afterwards, not restored.
		byte[] saved = Files.readAllBytes(ip);
		try {
			Files.write(ip, new byte[0]);
			// With ip.conf empty, the IP is looked up on the interface named here, and the unknown
			// nosuch0 must give null.
			Files.write(ifname, "nosuch0\n".getBytes());
			assertNull(Configuration.getServerIP());
		} finally {
			Files.write(ip, saved);
			Files.delete(ifname);
		}
	}

	@Test
	public void expiredTransfersFailAndRecentOnesStay() throws Exception {
		// create_time is in seconds, so 3700 is just over an hour old and 60 is one minute old.
		long now = System.currentTimeMillis() / 1000;
		AcsTestServer.update("DELETE FROM tbl_acs_file_task WHERE sn='STA0001'");
		String insert = "INSERT INTO tbl_acs_file_task (sn, action, task, stage, create_time) VALUES ('STA0001', ?, ?, ?, ?)";
		// Four tasks: two over an hour old in start_trans and executing, one a minute old, and one
		// old task in wait_start; only the first two are expected to expire.
		AcsTestServer.update(insert, "download", "delivery_upgrade_file", "start_trans", now - 3700);
		AcsTestServer.update(insert, "upload", "upload_configuration", "executing", now - 3700);
		AcsTestServer.update(insert, "download", "delivery_configuration", "start_trans", now - 60);
		AcsTestServer.update(insert, "download", "delivery_backup", "wait_start", now - 3700);

		new ClearExpireFileTask().run();

		// reason may be NULL, so IFNULL makes an untouched task read as its stage followed by a
		// bare colon.
		String stage = "SELECT CONCAT(stage, ':', IFNULL(reason, '')) FROM tbl_acs_file_task WHERE sn='STA0001' AND task=?";
		assertEquals("failed:Expire Time Out", AcsTestServer.query(stage, "delivery_upgrade_file"));
		assertEquals("failed:Expire Time Out", AcsTestServer.query(stage, "upload_configuration"));
		assertEquals("start_trans:", AcsTestServer.query(stage, "delivery_configuration"));
		assertEquals("wait_start:", AcsTestServer.query(stage, "delivery_backup"));
		AcsTestServer.update("DELETE FROM tbl_acs_file_task WHERE sn='STA0001'");
	}
}
