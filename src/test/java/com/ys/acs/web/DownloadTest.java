/*
 * Runs delivery tasks end to end against the running server. Delivery file and download task rows
 * are inserted straight into the database, a simulated device drives the session, and each test
 * reads the outcome back through state as "stage/reason". The firmware bytes are written where
 * DownloadServlet looks for them. Every delivery file row stores their MD5, so a TransferComplete
 * reporting that value passes the checksum check. All rows use serial numbers starting with TRFD
 * and file names containing TRF-, and clean deletes them before and after the class.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Cpe;
import com.ys.config.Configuration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Delivery tasks: the Download RPC in the device session, DownloadServlet serving the file, then
 * TransferComplete checking its MD5 and MApply reporting how the device applied it.
 */
public class DownloadTest {
	/**
	 * The place where the firmware row named TRF-fw.bin is expected to be read from.
	 */
	private static final String FW_FILE = "/clouddata/myacs/delivery_file/firmware/TRF-fw.bin";
	private static final byte[] FIRMWARE = "TRF firmware image".getBytes(StandardCharsets.UTF_8);
	private static final String MD5 = DigestUtils.md5Hex(FIRMWARE);
	private static final String FW = "delivery_upgrade_file";
	/**
	 * Epoch seconds at class load. Tasks created after this moment are not yet due.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;
	private static final String[] TRANSFER_COMPLETE = { "7 TRANSFER COMPLETE" };
	/**
	 * File ids filled in by files() and shared by all tests.
	 */
	private static int firmware, config, backup, badType, badName;

	@BeforeClass
	public static void files() throws Exception {
		// Cleaning first removes rows and files left by an interrupted earlier run.
		clean();
		Files.write(Paths.get(FW_FILE), FIRMWARE);
		// The expect JSON holds upload_ver and current_ver, which the MApply test relies on.
		firmware = file("TRF-fw.bin", "firmware", "{\"upload_ver\":\"30.1.0.6\",\"current_ver\":\"30.1.0.5\"}");
		config = file("TRF-cfg.conf", "config_file", null);
		backup = file("TRF-bak.tar", "backup_file", null);
		// The same file name under an unknown type must fail with "Invalid File Type".
		badType = file("TRF-fw.bin", "TRF_type", null);
		// A name with a parent-directory part must fail with "Invalid File Name".
		badName = file("../TRF-fw.bin", "firmware", null);
	}

	@AfterClass
	public static void clean() throws Exception {
		AcsTestServer.update("DELETE FROM tbl_acs_file_task WHERE sn LIKE 'TRFD%'");
		AcsTestServer.update("DELETE FROM tbl_acs_device WHERE sn LIKE 'TRFD%'");
		AcsTestServer.update("DELETE FROM tbl_acs_delivery_file WHERE file_name LIKE '%TRF-%'");
		Files.deleteIfExists(Paths.get(FW_FILE));
	}

	@Test
	public void waitingTasksAreSentAsDownloadsAndAcceptedOnesServed() throws Exception {
		AcsTestServer.addDevice("TRFD01");
		// The two due tasks were created 20 and 10 seconds ago. The asserts below show them sent
		// in that order.
		int accepted = task("TRFD01", FW, firmware, "wait_start", NOW - 20);
		int refused = task("TRFD01", "delivery_configuration", config, "wait_start", NOW - 10);
		// A task with its own URL is sent with that URL instead of the server's download address.
		AcsTestServer.update("UPDATE tbl_acs_file_task SET url='https://files.example/TRF.conf' WHERE task_id=?", refused);
		// Created two minutes in the future, so this task is not sent and stays wait_start.
		int later = task("TRFD01", FW, firmware, "wait_start", NOW + 120);

		Cpe cpe = session("TRFD01");
		assertEquals("Download", cpe.rpc());
		assertEquals(String.valueOf(accepted), cpe.value("CommandKey"));
		assertEquals("1 Firmware Upgrade Image", cpe.value("FileType"));
		assertEquals("https://" + Configuration.getServerIP() + ":8443/download", cpe.value("URL"));
		String user = cpe.value("Username");
		String pass = cpe.value("Password");
		// Both lengths are checked in one string, so a failure shows both of them. Each task gets
		// 16-character random credentials.
		assertEquals("16/16", user.length() + "/" + pass.length());

		// Status 1 accepts the first Download, and the server goes on to the next due task.
		assertEquals("Download", cpe.reply("DownloadResponse", "<Status>1</Status>"));
		assertEquals(String.valueOf(refused), cpe.value("CommandKey"));
		assertEquals("https://files.example/TRF.conf", cpe.value("URL"));
		// Each task has its own credentials, so the second Download carries a different user.
		assertNotEquals(user, cpe.value("Username"));
		// A fault in answer to a Download fails that task and ends the session with an empty 204
		// reply.
		assertNull(cpe.fault("9010", "Download failure"));
		assertEquals(204, cpe.status);

		assertEquals("start_trans/", state(accepted));
		assertEquals("failed/Rpc Communication Failed", state(refused));
		assertEquals("wait_start/", state(later));
		// The accepted task's credentials, sent as headers to /download, return exactly the
		// firmware bytes.
		assertArrayEquals(FIRMWARE, download("TRFD01", "" + accepted, user, pass));
	}

	@Test
	public void downloadServletRefusesBadRequestsAndFailsTheirTasks() throws Exception {
		// No device row is added for TRFD02; the servlet's checks are driven by the task row
		// alone.
		int missing = task("TRFD02", FW, firmware, "start_trans", NOW);
		// A missing pass header is refused before the task is loaded, so the stage stays
		// start_trans.
		assertRefused(download("TRFD02", "" + missing, "TRFuser", null));
		assertEquals("start_trans/", state(missing));
		// Task id 0 matches no row and is refused without updating anything.
		assertRefused(download("TRFD02", "0", "TRFuser", "TRFpass"));

		int wrongPass = task("TRFD02", FW, firmware, "start_trans", NOW);
		assertRefused(download("TRFD02", "" + wrongPass, "TRFuser", "wrong"));
		assertEquals("failed/Wrong username or password", state(wrongPass));

		// File id 0 matches no delivery file and gives "Invalid File ID".
		int[] files = { badType, badName, 0 };
		String[] reasons = { "Invalid File Type", "Invalid File Name", "Invalid File ID" };
		for (int i = 0; i < files.length; i++) {
			int id = task("TRFD02", FW, files[i], "start_trans", NOW);
			assertRefused(download("TRFD02", "" + id, "TRFuser", "TRFpass"));
			assertEquals("failed/" + reasons[i], state(id));
		}
	}

	@Test
	public void transferCompleteWithTheDeliveryMd5MakesTheTaskExecuting() throws Exception {
		AcsTestServer.addDevice("TRFD03");
		int id = task("TRFD03", FW, firmware, "start_trans", NOW);
		Cpe cpe = new Cpe("TRFD03");
		cpe.inform(TRANSFER_COMPLETE);
		// The CommandKey is the task id. A matching MD5 with fault code 0 gives Apply 1 and stage
		// executing.
		assertEquals("TransferCompleteResponse", transferComplete(cpe, id, "0", "", MD5));
		assertEquals("1", cpe.value("Apply"));
		assertEquals("executing/", state(id));
	}

	@Test
	public void transferCompleteFailsOnWrongMd5FaultOrStageButLeavesStoppedTasks() throws Exception {
		AcsTestServer.addDevice("TRFD04");
		int wrongMd5 = task("TRFD04", FW, firmware, "start_trans", NOW);
		int fault = task("TRFD04", FW, firmware, "start_trans", NOW);
		int waiting = task("TRFD04", FW, firmware, "wait_start", NOW);
		int stopped = task("TRFD04", FW, firmware, "stopped", NOW);
		Cpe cpe = new Cpe("TRFD04");
		cpe.inform(TRANSFER_COMPLETE);

		// A wrong MD5 still gets a TransferCompleteResponse, but with Apply 0, and the task fails.
		assertEquals("TransferCompleteResponse", transferComplete(cpe, wrongMd5, "0", "", DigestUtils.md5Hex("other")));
		assertEquals("0", cpe.value("Apply"));
		assertEquals("failed/incorrect MD5 checkSum", state(wrongMd5));
		// A non-zero fault code stores the device's FaultString as the reason.
		transferComplete(cpe, fault, "9010", "TRF write error", MD5);
		assertEquals("failed/TRF write error", state(fault));
		// A task that was never started, still wait_start, fails with "invalid stage" even with a
		// good MD5.
		transferComplete(cpe, waiting, "0", "", MD5);
		assertEquals("failed/invalid stage", state(waiting));
		// A stopped task is answered but keeps its stage and has no reason.
		assertEquals("TransferCompleteResponse", transferComplete(cpe, stopped, "0", "", MD5));
		assertEquals("stopped/", state(stopped));
	}

	@Test
	public void mApplySettlesEachTaskByItsTypeAndTheDeviceFirmware() throws Exception {
		AcsTestServer.addDevice("TRFD05");
		// TRFD05 reports a version other than the file's current_ver, and its firmware task
		// succeeds. TRFD06 reports current_ver and fails.
		AcsTestServer.update("UPDATE tbl_acs_device SET firmware='30.1.9.6' WHERE sn='TRFD05'");
		AcsTestServer.addDevice("TRFD06");
		AcsTestServer.update("UPDATE tbl_acs_device SET firmware='30.1.0.5' WHERE sn='TRFD06'");
		int upgraded = task("TRFD05", FW, firmware, "executing", NOW);
		int conf = task("TRFD05", "delivery_configuration", config, "executing", NOW);
		int bak = task("TRFD05", "delivery_backup", backup, "executing", NOW);
		int refused = task("TRFD05", "delivery_configuration", config, "executing", NOW);
		int notUpgraded = task("TRFD06", FW, firmware, "executing", NOW);

		Cpe cpe = new Cpe("TRFD05");
		cpe.inform(TRANSFER_COMPLETE);
		// Successed 0 makes the task fail with "device failed when applying". With 1,
		// configuration and backup tasks succeed regardless of firmware.
		assertEquals("MApplyResponse", cpe.reply("MApply", "<ApplyTaskList>" + apply(upgraded, 1) + apply(conf, 1)
				+ apply(bak, 1) + apply(refused, 0) + "</ApplyTaskList>"));
		cpe = new Cpe("TRFD06");
		cpe.inform(TRANSFER_COMPLETE);
		assertEquals("MApplyResponse", cpe.reply("MApply", "<ApplyTaskList>" + apply(notUpgraded, 1) + "</ApplyTaskList>"));

		// "successed" is the stage spelling stored by the server.
		assertEquals("successed/", state(upgraded));
		assertEquals("successed/", state(conf));
		assertEquals("successed/", state(bak));
		assertEquals("failed/device failed when applying", state(refused));
		assertEquals("failed/the device's firmware is not in conformity with expectations", state(notUpgraded));
	}

	/**
	 * Inform with the UPLOAD feature and answer the two GPVs; the last reply is the first transfer.
	 */
	private static Cpe session(String sn) throws Exception {
		Cpe cpe = new Cpe(sn);
		assertEquals("InformResponse", cpe.inform(new String[] { "6 CONNECTION REQUEST" }, "Device.ManagementServer.Version", "1.0.0"));
		assertEquals("GetParameterValues", cpe.post(""));
		assertEquals("GetParameterValues", cpe.gpvResponse("Device.ManagementServer.PeriodicInformInterval",
				String.valueOf(Configuration.getPeriodicTime())));
		// The reply to this answer is the first transfer request, which the caller checks.
		cpe.gpvResponse("Device.DeviceInfo.UpTime", "100");
		return cpe;
	}

	private static String transferComplete(Cpe cpe, int id, String code, String string, String md5) throws Exception {
		// The task id is sent as the CommandKey so the server can find the task.
		return cpe.reply("TransferComplete", "<CommandKey>" + id + "</CommandKey><FaultStruct><FaultCode>" + code
				+ "</FaultCode><FaultString>" + string + "</FaultString></FaultStruct><MD5Sum>" + md5
				+ "</MD5Sum><StartTime>2026-12-16T12:00:00</StartTime><CompleteTime>2026-12-16T12:00:05</CompleteTime>");
	}

	private static String apply(int id, int successed) {
		return "<ApplyTask><CommandKey>" + id + "</CommandKey><FinishTime>1765000000</FinishTime><Successed>" + successed
				+ "</Successed></ApplyTask>";
	}

	private static byte[] download(String sn, String taskId, String user, String pass) throws Exception {
		HttpGet get = new HttpGet(AcsTestServer.url("/download"));
		// A null value leaves that header out, which is how the missing-credential case is built.
		String[] headers = { "sn", sn, "task_id", taskId, "user", user, "pass", pass };
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i + 1] != null) {
				get.setHeader(headers[i], headers[i + 1]);
			}
		}
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse resp = client.execute(get)) {
			return EntityUtils.toByteArray(resp.getEntity());
		}
	}

	private static void assertRefused(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		// Refusals are JSON failures with code 84001, as built by JsonMessageBuilder.failure.
		assertTrue(text, text.contains("\"code\":84001"));
	}

	private static int file(String name, String type, String expect) throws Exception {
		AcsTestServer.update("INSERT INTO tbl_acs_delivery_file (file_name, file_type, md5, expect) VALUES (?, ?, ?, ?)",
				name, type, MD5, expect);
		// MAX picks the newest row, since earlier runs or other rows may share the name and type.
		return Integer.parseInt(AcsTestServer.query("SELECT MAX(file_id) FROM tbl_acs_delivery_file WHERE file_name=? AND file_type=?", name, type));
	}

	private static int task(String sn, String task, int fileId, String stage, long created) throws Exception {
		AcsTestServer.update("INSERT INTO tbl_acs_file_task (file_id, sn, action, task, stage, terminable, user, pass, create_time, finish_time)"
				+ " VALUES (?, ?, 'download', ?, ?, 'yes', 'TRFuser', 'TRFpass', ?, ?)", fileId, sn, task, stage, created, created);
		// MAX gives the task just inserted, because task ids grow per insert and each test uses
		// its own serial number.
		return Integer.parseInt(AcsTestServer.query("SELECT MAX(task_id) FROM tbl_acs_file_task WHERE sn=?", sn));
	}

	private static String state(int id) throws Exception {
		// IFNULL turns a null reason into "", so an untouched task reads as "stage/".
		return AcsTestServer.query("SELECT CONCAT(stage, '/', IFNULL(reason, '')) FROM tbl_acs_file_task WHERE task_id=?", id);
	}
}
