/*
 * Drives a simulated device through sessions against the running server, then reads the Redis list
 * "alarm" to see which alarms were pushed. Every session must end with GetParameterValues for the
 * inform interval, then for uptime, and finally an empty 204 reply; endsAfterIntervalAndUptime
 * checks this. The device row is added once for the class and deleted afterwards. Entries carrying
 * this serial number are removed from Redis after each test, so every count starts from zero.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ys.acs.AcsTestServer;
import com.ys.acs.Cpe;
import com.ys.config.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Alarms read with X_Yeastar_GetAlarm on a PERIODIC Inform with a positive AlarmCounts and pushed
 * as JSON to the Redis list "alarm", before the rest of the periodic session.
 */
public class AlarmTest {
	private static final String SN = "SESALM1";
	private static final String COUNT = "Device.Yeastar.Alarm.AlarmCounts";
	private static final String PII = "Device.ManagementServer.PeriodicInformInterval";
	private static final String UPTIME = "Device.DeviceInfo.UpTime";

	@BeforeClass
	public static void device() throws Exception {
		AcsTestServer.addDevice(SN);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		AcsTestServer.update("DELETE FROM tbl_acs_device WHERE sn=?", SN);
	}

	@After
	public void removeAlarms() {
		// Each matching entry is removed once by value, which leaves other devices' entries in the
		// shared list.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			for (String a : alarms(jedis)) {
				jedis.lrem("alarm", 1, a);
			}
		}
	}

	@Test
	public void alarmsArePushedThenPeriodicSessionGoesOn() throws Exception {
		Cpe cpe = new Cpe(SN);
		// A PERIODIC event with AlarmCounts 2 is what makes the server ask for alarms.
		cpe.inform(new String[] { "2 PERIODIC" }, COUNT, "2");
		// The empty post ends the device's side of the exchange, so the server sends its first
		// request.
		assertEquals("X_Yeastar_GetAlarm", cpe.post(""));
		// before and after bracket, in epoch seconds, the moment the server stamps on each pushed
		// alarm.
		long before = System.currentTimeMillis() / 1000;
		assertEquals("GetParameterValues", cpe.reply("X_Yeastar_GetAlarmResponse", "<AlarmMessage>"
				+ alarm("101", "a=1,b=2") + alarm("102", "c=3") + "</AlarmMessage>"));
		long after = System.currentTimeMillis() / 1000;
		endsAfterIntervalAndUptime(cpe);

		List<String> alarms;
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			alarms = alarms(jedis);
		}
		assertEquals(2, alarms.size());
		// The list reads newest first, so alarm 101, pushed first, is at index 1.
		JSONObject first = JSON.parseObject(alarms.get(1));
		assertEquals(0, first.getIntValue("msgType"));
		assertEquals("101", first.getString("alarmTypeId"));
		// The Params text "a=1,b=2" arrives as the JSON string {"a":"1","b":"2"}, keys in order.
		assertEquals("{\"a\":\"1\",\"b\":\"2\"}", first.getString("msgDetail"));
		long time = Long.parseLong(first.getString("time"));
		assertTrue(time >= before && time <= after);
		assertEquals("102", JSON.parseObject(alarms.get(0)).getString("alarmTypeId"));
	}

	@Test
	public void noAlarmRequestWithoutPositiveCountOrPeriodicAndFaultPushesNothing() throws Exception {
		// A zero count with PERIODIC, and a positive count with a different event: neither leads
		// to an alarm request.
		String[][] cases = { { "2 PERIODIC", "0" }, { "6 CONNECTION REQUEST", "2" } };
		for (String[] c : cases) {
			Cpe cpe = new Cpe(SN);
			cpe.inform(new String[] { c[0] }, COUNT, c[1]);
			assertEquals("GetParameterValues", cpe.post(""));
			endsAfterIntervalAndUptime(cpe);
		}
		Cpe cpe = new Cpe(SN);
		cpe.inform(new String[] { "2 PERIODIC" }, COUNT, "1");
		assertEquals("X_Yeastar_GetAlarm", cpe.post(""));
		// A fault in answer to the alarm request pushes nothing, and the session carries on with
		// the parameter reads.
		assertEquals("GetParameterValues", cpe.fault("9000", "Method not supported"));
		endsAfterIntervalAndUptime(cpe);
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			assertEquals(0, alarms(jedis).size());
		}
	}

	private static String alarm(String id, String params) {
		return "<AlarmMessageStruct><EventId>" + id + "</EventId><HappenTime>2026-12-16 12:00:00</HappenTime><Params>"
				+ params + "</Params></AlarmMessageStruct>";
	}

	private static void endsAfterIntervalAndUptime(Cpe cpe) throws Exception {
		assertEquals(PII, cpe.value("string"));
		// The device answers with the configured interval; the server then asks for uptime.
		assertEquals("GetParameterValues", cpe.gpvResponse(PII, Integer.toString(Configuration.getPeriodicTime())));
		assertEquals(UPTIME, cpe.value("string"));
		// A null RPC means an empty reply, which closes the session.
		assertNull(cpe.gpvResponse(UPTIME, "5"));
		assertEquals(204, cpe.status);
	}

	/**
	 * This device's entries of the list, newest first.
	 */
	private static List<String> alarms(Jedis jedis) {
		List<String> mine = new ArrayList<>();
		for (String a : jedis.lrange("alarm", 0, -1)) {
			// Matching on the serial number field ignores alarms from other devices in the same
			// list.
			if (a.contains("\"sn\":\"" + SN + "\"")) {
				mine.add(a);
			}
		}
		return mine;
	}
}
