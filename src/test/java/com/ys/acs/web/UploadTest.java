/*
 * Tests the device configuration upload flow against the running test ACS. Tasks are inserted
 * straight into tbl_acs_file_task, and a simulated Cpe holds a CWMP session in which the server
 * sends an Upload RPC. The file is then PUT to /upload with the task's credentials in headers, and
 * a TransferComplete carrying an MD5 decides whether the file moves into the device directory.
 * clean() runs before and after the class, so TRFU devices, tasks and files never survive between
 * runs; task() and state() read and write the task row that links all these steps.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Cpe;
import com.ys.config.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Upload tasks: the Upload RPC in the device session (queued, or created on boot), UploadServlet
 * storing the file, and TransferComplete checking its MD5 and keeping it as the device's config.
 */
public class UploadTest {
	/**
	 * Uploaded files wait here as <task_id>.conf until TransferComplete; an accepted file ends up
	 * in DEVICE_DIR as <sn>.conf.
	 */
	private static final String UPLOAD_DIR = "/clouddata/myacs/upload_file/configure/";
	private static final String DEVICE_DIR = "/clouddata/myacs/device_file/configure/";
	private static final byte[] CONFIG = "TRF device config".getBytes(StandardCharsets.UTF_8);
	/**
	 * Seconds, not milliseconds: it is stored as create_time and later compared numerically with
	 * update_time.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;
	private static final String[] TRANSFER_COMPLETE = { "7 TRANSFER COMPLETE" };

	@BeforeClass
	@AfterClass
	public static void clean() throws Exception {
		// Only files whose task belongs to a TRFU serial are deleted, so uploads of other devices
		// in this shared directory stay; a file with no task row gives a null sn and is kept.
		for (File f : new File(UPLOAD_DIR).listFiles()) {
			String sn = AcsTestServer.query("SELECT sn FROM tbl_acs_file_task WHERE CONCAT(task_id, '.conf')=?", f.getName());
			if (sn != null && sn.startsWith("TRFU")) {
				Files.delete(f.toPath());
			}
		}
		for (String sn : new String[] { "TRFU01", "TRFU02", "TRFU03" }) {
			Files.deleteIfExists(Paths.get(DEVICE_DIR + sn + ".conf"));
		}
		// Rows go after the files, because the file loop needs the task rows to map a file name
		// back to its serial.
		AcsTestServer.update("DELETE FROM tbl_acs_file_task WHERE sn LIKE 'TRFU%'");
		AcsTestServer.update("DELETE FROM tbl_acs_device_config_file WHERE sn LIKE 'TRFU%'");
		AcsTestServer.update("DELETE FROM tbl_acs_device WHERE sn LIKE 'TRFU%'");
	}

	@Test
	public void queuedUploadIsSentStoredAndKeptAfterTransferComplete() throws Exception {
		AcsTestServer.addDevice("TRFU01");
		// A wait_start task created now is the one the next session should turn into an Upload
		// RPC.
		int id = task("TRFU01", "upload_configuration", "wait_start", NOW);

		Cpe cpe = session("TRFU01", "6 CONNECTION REQUEST");
		assertEquals("Upload", cpe.rpc());
		assertEquals("" + id, cpe.value("CommandKey"));
		assertEquals("1 Vendor Configuration File", cpe.value("FileType"));
		assertEquals("https://" + Configuration.getServerIP() + ":8443/upload", cpe.value("URL"));
		String user = cpe.value("Username");
		String pass = cpe.value("Password");
		// The server sends 16-character credentials rather than the TRFuser/TRFpass that task()
		// inserted, and the PUT below succeeds with them. Both lengths sit in one string, so a
		// failure shows both.
		assertEquals("16/16", user.length() + "/" + pass.length());
		// A status-1 UploadResponse draws no further RPC, the session ends with 204, and the task
		// moves to start_trans with an empty reason.
		assertNull(cpe.reply("UploadResponse", "<Status>1</Status>"));
		assertEquals(204, cpe.status);
		assertEquals("start_trans/", state(id));

		assertEquals("", upload("TRFU01", id, user, pass));
		Path uploaded = Paths.get(UPLOAD_DIR + id + ".conf");
		assertArrayEquals(CONFIG, Files.readAllBytes(uploaded));

		// A period upload of the same device, 100 s older and already in transfer; after the
		// successful TransferComplete its row no longer exists.
		int older = task("TRFU01", "upload_configuration_period", "start_trans", NOW - 100);
		cpe = new Cpe("TRFU01");
		cpe.inform(TRANSFER_COMPLETE);
		assertEquals("TransferCompleteResponse", transferComplete(cpe, id, DigestUtils.md5Hex(CONFIG)));
		// Apply in the response is 1 here and 0 when the MD5 does not match, as the third test
		// shows.
		assertEquals("1", cpe.value("Apply"));
		assertEquals("successed/", state(id));
		// On success the file moves from UPLOAD_DIR to DEVICE_DIR and is renamed after the serial.
		assertFalse(Files.exists(uploaded));
		assertArrayEquals(CONFIG, Files.readAllBytes(Paths.get(DEVICE_DIR + "TRFU01.conf")));
		assertTrue(Long.parseLong(AcsTestServer.query("SELECT update_time FROM tbl_acs_device_config_file WHERE sn='TRFU01'")) >= NOW);
		assertNull(state(older));
	}

	@Test
	public void bootInformCreatesAPeriodUploadThatFailsWhenRefused() throws Exception {
		AcsTestServer.addDevice("TRFU02");
		// No task is queued for TRFU02, so the BOOT event itself makes the server create one, and
		// its id is only known from CommandKey.
		Cpe cpe = session("TRFU02", "1 BOOT");
		assertEquals("Upload", cpe.rpc());
		int id = Integer.parseInt(cpe.value("CommandKey"));
		assertEquals("TRFU02/upload_configuration_period",
				AcsTestServer.query("SELECT CONCAT(sn, '/', task) FROM tbl_acs_file_task WHERE task_id=?", id));
		// A 9011 fault ends the session with no further RPC and fails the task with a generic RPC
		// reason.
		assertNull(cpe.fault("9011", "Upload failure"));
		assertEquals("failed/Rpc Communication Failed", state(id));
	}

	@Test
	public void wrongCredentialsMissingFileOrWrongMd5FailTheUpload() throws Exception {
		AcsTestServer.addDevice("TRFU03");
		int wrongPass = task("TRFU03", "upload_configuration", "start_trans", NOW);
		// The stored credentials are TRFuser/TRFpass, so only the password is wrong. The servlet
		// still answers 200 and reports code 84001 in the JSON body.
		String body = upload("TRFU03", wrongPass, "TRFuser", "wrong");
		assertTrue(body, body.contains("\"code\":84001"));
		assertEquals("failed/Wrong username or password", state(wrongPass));
		assertFalse(Files.exists(Paths.get(UPLOAD_DIR + wrongPass + ".conf")));

		int wrongMd5 = task("TRFU03", "upload_configuration", "start_trans", NOW);
		// Correct stored credentials are accepted, because this task never went through an Upload
		// RPC that would replace them.
		assertEquals("", upload("TRFU03", wrongMd5, "TRFuser", "TRFpass"));
		// This task stays without a file, so its TransferComplete cannot find anything to hash.
		int noFile = task("TRFU03", "upload_configuration", "start_trans", NOW);
		Cpe cpe = new Cpe("TRFU03");
		cpe.inform(TRANSFER_COMPLETE);
		assertEquals("TransferCompleteResponse", transferComplete(cpe, wrongMd5, DigestUtils.md5Hex("other")));
		assertEquals("0", cpe.value("Apply"));
		assertEquals("failed/Incorrect MD5Sum", state(wrongMd5));
		// A mismatched MD5 leaves no device file behind.
		assertFalse(Files.exists(Paths.get(DEVICE_DIR + "TRFU03.conf")));
		// The same session carries a second TransferComplete. Its reply is not checked; only the
		// task's failure reason is.
		transferComplete(cpe, noFile, DigestUtils.md5Hex(CONFIG));
		assertEquals("failed/Can not Get File MD5", state(noFile));
	}

	/**
	 * Inform with the UPLOAD feature and answer the two GPVs; the last reply is the first transfer.
	 */
	private static Cpe session(String sn, String event) throws Exception {
		Cpe cpe = new Cpe(sn);
		assertEquals("InformResponse", cpe.inform(new String[] { event }, "Device.ManagementServer.Version", "1.0.0"));
		assertEquals("GetParameterValues", cpe.post(""));
		// The first answer reports the configured periodic interval, and the second answer's reply
		// is left for the caller to read through cpe.rpc().
		assertEquals("GetParameterValues", cpe.gpvResponse("Device.ManagementServer.PeriodicInformInterval",
				String.valueOf(Configuration.getPeriodicTime())));
		cpe.gpvResponse("Device.DeviceInfo.UpTime", "100");
		return cpe;
	}

	private static String transferComplete(Cpe cpe, int id, String md5) throws Exception {
		// FaultCode 0 means the outcome depends only on the MD5 and on whether the task's file
		// exists.
		return cpe.reply("TransferComplete", "<CommandKey>" + id + "</CommandKey><FaultStruct><FaultCode>0</FaultCode>"
				+ "<FaultString></FaultString></FaultStruct><MD5Sum>" + md5 + "</MD5Sum>"
				+ "<StartTime>2026-12-16T12:00:00</StartTime><CompleteTime>2026-12-16T12:00:05</CompleteTime>");
	}

	private static String upload(String sn, int taskId, String user, String pass) throws Exception {
		HttpPut put = new HttpPut(AcsTestServer.url("/upload"));
		// Serial, task id and credentials travel as header pairs (name, value), and the body is
		// always CONFIG.
		String[] headers = { "sn", sn, "task_id", "" + taskId, "user", user, "pass", pass };
		for (int i = 0; i < headers.length; i += 2) {
			put.setHeader(headers[i], headers[i + 1]);
		}
		put.setEntity(new ByteArrayEntity(CONFIG));
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse resp = client.execute(put)) {
			// Status 200 is required even for rejected credentials, because the servlet reports
			// errors in the body.
			assertEquals(200, resp.getStatusLine().getStatusCode());
			// No entity means the upload was accepted; this returns "" in that case.
			return resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
		}
	}

	private static int task(String sn, String task, String stage, long created) throws Exception {
		AcsTestServer.update("INSERT INTO tbl_acs_file_task (file_id, sn, action, task, stage, terminable, user, pass, create_time, finish_time)"
				+ " VALUES (0, ?, 'upload', ?, ?, 'yes', 'TRFuser', 'TRFpass', ?, ?)", sn, task, stage, created, created);
		// The newest id for the serial is the row just inserted, as long as nothing else inserts
		// tasks for the same serial meanwhile.
		return Integer.parseInt(AcsTestServer.query("SELECT MAX(task_id) FROM tbl_acs_file_task WHERE sn=?", sn));
	}

	private static String state(int id) throws Exception {
		// Gives "stage/reason", for example "successed/" when the reason is NULL, and null when
		// the row is gone.
		return AcsTestServer.query("SELECT CONCAT(stage, '/', IFNULL(reason, '')) FROM tbl_acs_file_task WHERE task_id=?", id);
	}
}
