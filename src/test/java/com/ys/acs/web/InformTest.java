/*
 * Checks the CWMP endpoint's answers to Informs and to other HTTP methods. devices() prepares one
 * normal device and one marked abandoned, and makes sure INF0404 does not exist. The tests open
 * sessions with Cpe and check the RPC name, a value or the status. Requests sent outside Cpe carry
 * Cpe.AUTH, so the status they get depends on the method and not on missing credentials.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertEquals;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Cpe;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CWMP endpoint: Informs checked against tbl_acs_device, GetRPCMethods, the other methods.
 */
public class InformTest {
	private static final String[] PERIODIC = { "2 PERIODIC" };

	@BeforeClass
	public static void devices() throws Exception {
		AcsTestServer.addDevice("INF0001");
		AcsTestServer.addDevice("INF0002");
		// abandon=1 must make INF0002 be refused the same way as an unknown serial.
		AcsTestServer.update("UPDATE tbl_acs_device SET abandon=1 WHERE sn='INF0002'");
		// Deleting INF0404 keeps the unknown-device case valid even after an earlier run.
		AcsTestServer.update("DELETE FROM tbl_acs_device WHERE sn='INF0404'");
	}

	@Test
	public void matchingInformIsAnsweredAndGetRPCMethodsToo() throws Exception {
		Cpe cpe = new Cpe("INF0001");
		assertEquals("InformResponse", cpe.inform(PERIODIC));
		// The InformResponse announces a MaxEnvelopes of 1.
		assertEquals("1", cpe.value("MaxEnvelopes"));

		assertEquals("GetRPCMethodsResponse", cpe.reply("GetRPCMethods", ""));
		assertEquals(200, cpe.status);
	}

	@Test
	public void wrongAuthCodeUnknownOrAbandonedDeviceGetsFault8003() throws Exception {
		Cpe cpe = new Cpe("INF0001");
		// The device exists, so the fault here can only come from the AuthCode value.
		assertEquals("Fault", cpe.inform(PERIODIC, "Device.ManagementServer.AuthCode", "wrong"));
		assertEquals("8003", cpe.value("FaultCode"));
		for (String sn : new String[] { "INF0404", "INF0002" }) {
			cpe = new Cpe(sn);
			assertEquals("Fault", cpe.inform(PERIODIC));
			assertEquals("8003", cpe.value("FaultCode"));
		}
	}

	@Test
	public void otherMethodsAndSessionsWithoutInform() throws Exception {
		assertEquals(204, status(new HttpGet(AcsTestServer.url("/service/device"))));
		assertEquals(204, status(new HttpPut(AcsTestServer.url("/service/device"))));
		// GET and PUT get an empty 204, while DELETE is forbidden.
		assertEquals(403, status(new HttpDelete(AcsTestServer.url("/service/device"))));

		Cpe cpe = new Cpe("INF0001");
		// An empty post with no Inform before it is refused with 400, and so is a later
		// GetParameterValuesResponse on the same Cpe.
		cpe.post("");
		assertEquals(400, cpe.status);
		cpe.gpvResponse();
		assertEquals(400, cpe.status);
	}

	private static int status(HttpRequestBase request) throws Exception {
		request.setHeader("Authorization", Cpe.AUTH);
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			return client.execute(request).getStatusLine().getStatusCode();
		}
	}
}
