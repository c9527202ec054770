/*
 * Walks through the requests TR069Service sends after an Inform and checks the device columns it
 * updates. Every session has the same shape: Inform, empty post, the answer to the
 * PeriodicInformInterval read, and a SetParameterValues when the interval differs from
 * Configuration.getPeriodicTime. After that come the UpTime read and an empty 204 end. column
 * reads one column of the test device's row, so the assertions check what the session stored.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Cpe;
import com.ys.config.Configuration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device session TR069Service runs after the Inform: PeriodicInformInterval sync, UpTime read,
 * status row update and the empty 204 end.
 */
public class SessionTest {
	private static final String SN = "SES0001";
	private static final String[] REQUEST = { "6 CONNECTION REQUEST" };
	private static final String PII = "Device.ManagementServer.PeriodicInformInterval";
	private static final String UPTIME = "Device.DeviceInfo.UpTime";
	/**
	 * The interval the ACS wants; any other value the device reports is overwritten with this one.
	 */
	private static final String PERIOD = Integer.toString(Configuration.getPeriodicTime());

	@BeforeClass
	public static void device() throws Exception {
		AcsTestServer.addDevice(SN);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		AcsTestServer.update("DELETE FROM tbl_acs_device WHERE sn=?", SN);
	}

	@Test
	public void sessionSyncsIntervalReadsUptimeAndStoresStatus() throws Exception {
		Cpe cpe = new Cpe(SN);
		// These Inform parameters are expected in the firmware, app_ver and url_req columns.
		assertEquals("InformResponse", cpe.inform(REQUEST, "Device.DeviceInfo.SoftwareVersion", "2.1.0",
				"Device.ManagementServer.Version", "0.1.5",
				"Device.ManagementServer.ConnectionRequestURL", "http://10.0.0.5:7547/cr"));
		assertEquals("GetParameterValues", cpe.post(""));
		assertEquals(PII, cpe.value("string"));
		// The test assumes the configured period is not 3600, so the ACS must set it.
		assertEquals("SetParameterValues", cpe.gpvResponse(PII, "3600"));
		assertEquals(PII, cpe.value("Name"));
		assertEquals(PERIOD, cpe.value("Value"));
		// The uptime read comes only after the set is acknowledged.
		assertEquals("GetParameterValues", cpe.reply("SetParameterValuesResponse", "<Status>0</Status>"));
		assertEquals(UPTIME, cpe.value("string"));
		assertNull(cpe.gpvResponse(UPTIME, "90061"));
		assertEquals(204, cpe.status);
		assertEquals("", cpe.body);

		assertEquals("active", column("state"));
		// 90061 seconds is 86400 + 3600 + 60 + 1, that is 1 day, 1 hour, 1 minute and 1 second,
		// stored in this formatted form.
		assertEquals("1 day(s), 01:01:01", column("uptime"));
		assertEquals("2.1.0", column("firmware"));
		assertEquals("0.1.5", column("app_ver"));
		assertEquals("http://10.0.0.5:7547/cr", column("url_req"));
		assertTrue(column("event").contains("6 CONNECTION REQUEST"));
	}

	@Test
	public void intervalIsSetOnlyWhenItDiffersOrIsMissing() throws Exception {
		Cpe cpe = new Cpe(SN);
		cpe.inform(REQUEST);
		cpe.post("");
		assertEquals("GetParameterValues", cpe.gpvResponse(PII, PERIOD));
		assertEquals(UPTIME, cpe.value("string"));
		assertNull(cpe.gpvResponse(UPTIME, "5"));

		cpe = new Cpe(SN);
		cpe.inform(REQUEST);
		cpe.post("");
		// A reply naming another parameter counts as a missing interval, so the ACS sets it
		// anyway.
		assertEquals("SetParameterValues", cpe.gpvResponse("Device.Other", PERIOD));
		assertEquals(PERIOD, cpe.value("Value"));
		cpe.reply("SetParameterValuesResponse", "<Status>0</Status>");
		assertNull(cpe.gpvResponse(UPTIME, "5"));
		assertEquals(204, cpe.status);
	}

	@Test
	public void faultOrUnexpectedReplyIsLoggedAndSessionGoesOn() throws Exception {
		// Starts from a disabled device with no uptime to see that the session makes it active and
		// which uptime it keeps.
		AcsTestServer.update("UPDATE tbl_acs_device SET state='disable', uptime=NULL WHERE sn=?", SN);
		Cpe cpe = new Cpe(SN);
		cpe.inform(REQUEST, "Device.DeviceInfo.Uptime", "77");
		cpe.post("");
		cpe.gpvResponse(PII, "3600");
		// A fault in place of the set response does not stop the session; the uptime read still
		// follows.
		assertEquals("GetParameterValues", cpe.fault("9002", "Internal error"));
		assertEquals(UPTIME, cpe.value("string"));
		// Even an unrelated response to the uptime read ends the session.
		assertNull(cpe.reply("SetParameterValuesResponse", "<Status>0</Status>"));
		assertEquals(204, cpe.status);
		// the Inform's raw uptime stays when the device gives none
		assertEquals("77", column("uptime"));
		assertEquals("active", column("state"));
	}

	/**
	 * name is concatenated into the SQL, so only the fixed column names of this class are passed.
	 */
	private static String column(String name) throws Exception {
		return AcsTestServer.query("SELECT " + name + " FROM tbl_acs_device WHERE sn=?", SN);
	}
}
