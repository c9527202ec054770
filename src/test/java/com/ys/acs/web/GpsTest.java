/*
 * Drives simulated CWMP sessions for one test device and checks where GPS readings are stored.
 * Each session goes through askedForGps, which sends an Inform with GpsInfo.Enable set, answers
 * the interval read and expects a request for the GpsInfo subtree. fix then answers with four
 * values, and endsAfterUptime answers the last uptime read and expects an empty 204. The device's
 * gps rows are cleared before every test and again, with the device, after the class. The MyISAM
 * test writes a marker file and a month table and calls reinit; its finally block restores the
 * InnoDB table and calls reinit again so the default mode comes back.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Application;
import com.ys.acs.Cpe;
import com.ys.acs.dao.domain.DeviceGpsInfo;
import com.ys.acs.dao.impl.DeviceGpsImpl;
import com.ys.acs.web.service.DeviceGpsService;
import com.ys.config.Configuration;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GPS fixes read from a device with Device.Yeastar.GpsInfo.Enable = 1, stored in the InnoDB table
 * or, in MyISAM mode, in the month's table under the MERGE table.
 */
public class GpsTest {
	private static final String SN = "SESGPS1";
	private static final String GPS = "Device.Yeastar.GpsInfo.";
	private static final String PII = "Device.ManagementServer.PeriodicInformInterval";
	private static final String UPTIME = "Device.DeviceInfo.UpTime";
	private static final String TIME = "20260615 12:00:00";
	/**
	 * EPOCH is in seconds; fixIsStoredAndFoundAsLatest expects findDeviceGps to return exactly
	 * this time, and the MyISAM test builds the month table name from it.
	 */
	private static final long EPOCH = 1781524800L; // TIME in UTC
	/**
	 * While this file exists, Application reports MyISAM support after init, so it must be deleted
	 * before the final reinit or later inits would still see MyISAM mode.
	 */
	private static final Path MARKER = Paths.get("/clouddata/myacs/myisamsupport");
	/**
	 * The device id from addDevice, used as device_id in every gps statement.
	 */
	private static int id;

	@BeforeClass
	public static void device() throws Exception {
		id = AcsTestServer.addDevice(SN);
	}

	@Before
	public void noFix() throws Exception {
		// Each test starts with no GPS rows, so a null from findDeviceGps in the fault test can
		// only come from that test's own sessions.
		AcsTestServer.update("DELETE FROM tbl_acs_device_gps WHERE device_id=?", id);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		AcsTestServer.update("DELETE FROM tbl_acs_device_gps WHERE device_id=?", id);
		AcsTestServer.update("DELETE FROM tbl_acs_device WHERE sn=?", SN);
	}

	@Test
	public void fixIsStoredAndFoundAsLatest() throws Exception {
		// An older row, 60 seconds before the fix, makes the assertions below show that the newer
		// row is returned as latest, not just any row.
		AcsTestServer.update("INSERT INTO tbl_acs_device_gps (device_id, time) VALUES (?, ?)", id, EPOCH - 60);
		Cpe cpe = askedForGps();
		// The ACS answers the GPS values with its next read, the uptime, which endsAfterUptime
		// checks.
		assertEquals("GetParameterValues", fix(cpe, "22.5", TIME));
		endsAfterUptime(cpe);

		DeviceGpsInfo gps = DeviceGpsService.findDeviceGps(id);
		assertEquals(22.5f, gps.getLat(), 0);
		assertEquals(113.25f, gps.getLng(), 0);
		assertEquals(EPOCH, (long) gps.getTime());
		assertEquals(12.5f, gps.getSpeed(), 0);
		// Storing a fix also sets the device's gps column to 1.
		assertEquals("1", AcsTestServer.query("SELECT gps FROM tbl_acs_device WHERE id=?", id));
	}

	@Test
	public void emptyFieldBadTimeOrFaultStoresNothingAndSessionGoesOn() throws Exception {
		Cpe cpe = askedForGps();
		// Three sessions follow: an empty latitude, a time not in TIME's yyyyMMdd HH:mm:ss form,
		// and a 9005 fault instead of values; each still goes on to the uptime read.
		assertEquals("GetParameterValues", fix(cpe, "", TIME));
		endsAfterUptime(cpe);
		cpe = askedForGps();
		assertEquals("GetParameterValues", fix(cpe, "22.5", "2026-06-15 12:00"));
		endsAfterUptime(cpe);
		cpe = askedForGps();
		assertEquals("GetParameterValues", cpe.fault("9005", "Invalid parameter name"));
		endsAfterUptime(cpe);
		assertNull(DeviceGpsService.findDeviceGps(id));
	}

	@Test
	public void myisamModeStoresFixInMonthTable() throws Exception {
		// The month table name is formatted from EPOCH with yyyy_MM, so the fix sent with TIME
		// must land in this table.
		String month = "tbl_acs_device_gps_" + new SimpleDateFormat("yyyy_MM").format(new Date(EPOCH * 1000));
		try {
			Files.write(MARKER, new byte[0]);
			// Dropping first lets the row count below start from zero even if an earlier run left
			// the table behind.
			AcsTestServer.update("DROP TABLE IF EXISTS " + month);
			// sql() has already blanked comment lines, so splitting on semicolons leaves only
			// statements and blank fragments, which are skipped.
			for (String sql : sql("gps_myisam.sql").split(";")) {
				if (!sql.trim().isEmpty()) {
					AcsTestServer.update(sql);
				}
			}
			// reinit must come after both the marker and the tables exist, because Application
			// reads the marker during init.
			reinit();
			assertTrue(Application.getInstance().getMyisamSupport());

			Cpe cpe = askedForGps();
			fix(cpe, "22.5", TIME);
			endsAfterUptime(cpe);
			// Exactly one row for this device in the month table shows the fix went there, and
			// findDeviceGps must still find it in this layout.
			assertEquals("1", AcsTestServer.query("SELECT COUNT(*) FROM " + month + " WHERE device_id=?", id));
			assertEquals(EPOCH, (long) DeviceGpsService.findDeviceGps(id).getTime());
		} finally {
			Files.deleteIfExists(MARKER);
			// Drops the MyISAM tables, including the tbl_acs_device_gps the script created, before
			// the plain table is recreated.
			AcsTestServer.update("DROP TABLE IF EXISTS tbl_acs_device_gps, " + month + ", tbl_acs_device_gps_model");
			// Cuts the CREATE statement for tbl_acs_device_gps out of schema.sql up to its first
			// semicolon; if find() does not match, group() throws.
			Matcher m = Pattern.compile("CREATE TABLE IF NOT EXISTS `tbl_acs_device_gps` [^;]*").matcher(sql("schema.sql"));
			m.find();
			AcsTestServer.update(m.group());
			// Reloading after the marker is gone puts Application and the cached table names back
			// into the default mode.
			reinit();
		}
	}

	private static Cpe askedForGps() throws Exception {
		Cpe cpe = new Cpe(SN);
		// Enable=1 in the Inform is what makes the ACS ask for the GpsInfo subtree later in the
		// session.
		assertEquals("InformResponse", cpe.inform(new String[] { "6 CONNECTION REQUEST" }, GPS + "Enable", "1"));
		cpe.post("");
		// Answering with the configured period leaves no interval to set, so the ACS goes straight
		// to the GPS read.
		assertEquals("GetParameterValues", cpe.gpvResponse(PII, Integer.toString(Configuration.getPeriodicTime())));
		// The request names the GpsInfo object path with its trailing dot, so the whole subtree is
		// asked for.
		assertEquals(GPS, cpe.value("string"));
		return cpe;
	}

	private static String fix(Cpe cpe, String lat, String time) throws Exception {
		// Longitude and speed are fixed and only latitude and time vary, so a test can empty one
		// field or malform the time; the speed carries a unit suffix, yet 12.5 is expected to be
		// stored.
		return cpe.gpvResponse(GPS + "Latitude", lat, GPS + "Longtitude", "113.25", GPS + "Time", time,
				GPS + "Speed", "12.5 km/h");
	}

	private static void endsAfterUptime(Cpe cpe) throws Exception {
		assertEquals(UPTIME, cpe.value("string"));
		// A null reply with status 204 is the empty response that ends the CWMP session.
		assertNull(cpe.gpvResponse(UPTIME, "5"));
		assertEquals(204, cpe.status);
	}

	private static String sql(String file) throws Exception {
		// Lines starting with -- are blanked so that semicolons inside SQL comments do not split
		// statements and the comments never reach the server.
		return new String(Files.readAllBytes(Paths.get("src/main/sql", file)), StandardCharsets.UTF_8)
				.replaceAll("(?m)^--.*$", "");
	}

	/**
	 * Forgets DeviceGpsImpl's cached sub-table names and lets Application look at the marker again.
	 */
	private static void reinit() throws Exception {
		// The field is static, which is why set() is called with a null receiver.
		Field names = DeviceGpsImpl.class.getDeclaredField("gpsTblNamesList");
		names.setAccessible(true);
		names.set(null, null);
		// Runs init again with the cwmp config for this server's IP, which reads the marker file
		// anew.
		Application.init(Configuration.getConfig(Configuration.getServerIP(), "cwmp"));
	}
}
