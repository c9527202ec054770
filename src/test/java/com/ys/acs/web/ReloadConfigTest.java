/*
 * Checks that /reloadConfig reads the cwmp row of tbl_acs_config into Application again and
 * refuses requests without a numeric ts. The first test changes ssh_user in the database and
 * reloads. Its finally block then writes the old value back and reloads again, so other tests see
 * the original settings.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Application;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * ReloadConfigServlet: a signed request reloads the cwmp row into Application.
 */
public class ReloadConfigTest {
	private static final String SSH_USER = "SELECT ssh_user FROM tbl_acs_config WHERE server_type='cwmp'";

	@Test
	public void validRequestReloadsTheSettings() throws Exception {
		// Requesting any path makes sure the webapp has started before the old value is read.
		AcsTestServer.url("/");
		String before = AcsTestServer.query(SSH_USER);
		try {
			AcsTestServer.update("UPDATE tbl_acs_config SET ssh_user='reloaded' WHERE server_type='cwmp'");
			// The changed column is visible in Application only after this reload succeeds.
			assertEquals("reloadConfigServlet success!", get("/reloadConfig?ts=1700000000&sig=abc"));
			assertEquals("reloaded", Application.getInstance().getSshUser());
		} finally {
			AcsTestServer.update("UPDATE tbl_acs_config SET ssh_user=? WHERE server_type='cwmp'", before);
			get("/reloadConfig?ts=1&sig=abc");
		}
		// Shows that the reload in the finally block took effect.
		assertEquals(before, Application.getInstance().getSshUser());
	}

	@Test
	public void missingOrNonNumericTimestampIsRefused() throws Exception {
		// Each query either lacks ts or has a non-numeric one, and the last also lacks sig; all
		// three must give code 4001 with success false.
		for (String query : new String[] { "?sig=abc", "?ts=soon&sig=abc", "?ts=1" }) {
			String reply = get("/reloadConfig" + query);
			assertTrue(reply, reply.contains("\"code\":4001") && reply.contains("\"success\":false"));
		}
	}

	private static String get(String path) throws Exception {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			return EntityUtils.toString(client.execute(new HttpGet(AcsTestServer.url(path))).getEntity());
		}
	}
}
