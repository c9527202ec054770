/*
 * Checks CpeReconnectService.connect against a local HTTP server and a UDP socket that stand in
 * for a device. Before each test Application gets CPE credentials cpe/cpepass, and afterwards it
 * is reloaded from the server's cwmp configuration. Over HTTP the device accepts only the Basic
 * header built from those credentials. Over UDP the received line is parsed and its signature is
 * recomputed.
 */
package com.ys.acs.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.ys.acs.Application;
import com.ys.acs.dao.domain.DeviceInfo;
import com.ys.config.Configuration;
import com.ys.util.HexUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connection requests to a device, over HTTP with credentials and over UDP as a signed packet.
 */
public class CpeReconnectServiceTest {

	@Before
	public void init() {
		Properties p = new Properties();
		p.setProperty(Application.PROPERTY_STUN_PORT, "0");
		p.setProperty(Application.PROPERTY_SSH_PORT, "22");
		p.setProperty(Application.PROPERTY_CPE_USER, "cpe");
		p.setProperty(Application.PROPERTY_CPE_PASS, "cpepass");
		Application.init(p);
	}

	@After
	public void restore() throws Exception {
		// Reloading the real configuration keeps the test credentials and the changed password out
		// of later tests.
		Application.init(Configuration.getConfig(Configuration.getServerIP(), "cwmp"));
	}

	@Test
	public void httpRequestAnswersTheDevicesChallenge() throws Exception {
		String expected = "Basic " + Base64.encodeBase64String("cpe:cpepass".getBytes(StandardCharsets.UTF_8));
		HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The challenge header is always sent, and 200 comes back only for the exact Basic header
		// of cpe:cpepass, so connect's result shows whether it answered with the configured
		// credentials.
		device.createContext("/cr", exchange -> {
			boolean ok = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cpe\"");
			exchange.sendResponseHeaders(ok ? 200 : 401, -1);
			exchange.close();
		});
		device.start();
		try {
			DeviceInfo host = new DeviceInfo();
			host.setUrl("http://127.0.0.1:" + device.getAddress().getPort() + "/cr");
			assertTrue(CpeReconnectService.connect(host));

			// After this change the Authorization header no longer matches, so the device keeps
			// answering 401 and connect gives false.
			Application.getInstance().setConReqPwd("wrong");
			assertFalse(CpeReconnectService.connect(host));
			// A null device gives false rather than an exception.
			assertFalse(CpeReconnectService.connect(null));
		} finally {
			device.stop(0);
		}
	}

	@Test
	public void udpRequestIsASignedGetLine() throws Exception {
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The timeout makes receive fail after 5 s instead of hanging if connect sent nothing.
			device.setSoTimeout(5000);
			DeviceInfo host = new DeviceInfo();
			host.setUrl("udp://127.0.0.1:" + device.getLocalPort());
			assertTrue(CpeReconnectService.connect(host));

			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			device.receive(packet);
			String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// The line must end with CRLF CRLF. ts, id and cn are captured, and un must be the
			// configured user.
			Matcher m = Pattern.compile("^GET http://127\\.0\\.0\\.1:\\d+\\?ts=(\\d+)&id=(\\d+)&un=cpe&cn=(\\w+)&sig=(\\w+) HTTP/1\\.1\r\n\r\n$")
					.matcher(line);
			assertTrue(line, m.matches());
			// The id sent equals the timestamp.
			assertEquals(m.group(1), m.group(2));

			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec("cpepass".getBytes(), "HmacSHA1"));
			// The signature is hex HMAC-SHA1 over ts, id, user and cn joined together, keyed with
			// the password. For example, ts=5, id=5 and cn=abc give the data "55cpeabc".
			String data = m.group(1) + m.group(2) + "cpe" + m.group(3);
			assertEquals(HexUtils.cvtHex(mac.doFinal(data.getBytes())), m.group(4));
		}
	}
}
