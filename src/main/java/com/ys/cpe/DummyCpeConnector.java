package com.ys.cpe;

import com.ys.acs.Application;
import com.ys.util.HexUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyCpeConnector {

	private static final Logger log = LoggerFactory.getLogger(DummyCpeConnector.class);
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	private final String url;
	private final String username;
	private final String password;

	public DummyCpeConnector(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public int requestConnection() throws IOException {
		String conReqUser = getConReqUser();
		String conReqPass = getConReqPass();

		int status;
		if (url.startsWith("udp://")) {
			status = requestConnectionUDP(url, conReqUser, conReqPass);
		} else {
			status = requestConnectionHttp(url, conReqUser, conReqPass);
		}

		return status;
	}

	/**
	 * Sends one datagram holding an HTTP-style GET line whose query carries a timestamp, id, user
	 * name, random nonce and an HMAC-SHA1 signature keyed by the password.
	 */
	private int requestConnectionUDP(String url, String user, String pass) throws IOException {
		log.debug("requestConnectionUDP {} {}", url, user);
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		// The socket is created unbound so that address reuse can be set before binding to the
		// STUN port that Application reports.
		s.bind(new InetSocketAddress(Application.getInstance().getStunPort()));

		// The same millisecond timestamp is used below as both ts and id.
		String ts = Long.toString(Calendar.getInstance().getTimeInMillis());

		SecureRandom rnd = new SecureRandom();
		byte[] nonceArray= new byte[16];
		rnd.nextBytes(nonceArray);
		String cn = HexUtils.cvtHex(nonceArray);

		url = url.substring(6);
		String[] u = url.split(":");

		SecretKeySpec signingKey = new SecretKeySpec(pass.getBytes(), HMAC_SHA1_ALGORITHM);
		byte[] breq = null;
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);

			// The signed data is ts, then id (equal to ts), then user, then nonce; both key and
			// data use the platform default charset.
			String data = ts + ts + user + cn;
			byte[] rawHmac = mac.doFinal(data.getBytes());
			String signature = HexUtils.cvtHex(rawHmac);

			String req = "GET http://" + url + "?ts=" + ts + "&id=" + ts
					+ "&un=" + user + "&cn=" + cn + "&sig=" + signature
					+ " HTTP/1.1\r\n\r\n";
			breq = req.getBytes();
		} catch(NoSuchAlgorithmException | InvalidKeyException e) {
			e.printStackTrace();
		}

		try {
			if (breq != null) {
				DatagramPacket packet = new DatagramPacket(breq, breq.length);
				packet.setAddress(InetAddress.getByName(u[0]));
				packet.setPort(Integer.parseInt(u[1]));
				s.send(packet);
			}
		} finally {
			s.close();
		}
		return HttpStatus.SC_OK;
	}

	/**
	 * Credentials are offered for any scope so the client can answer the device's authentication
	 * challenge; the response is closed by try-with-resources and the client by the finally block.
	 */
	private int requestConnectionHttp(String url, String user, String pass) throws IOException {
		log.debug("requestConnectionHttp {} {}", url, user);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(
				AuthScope.ANY,
				new UsernamePasswordCredentials(user, pass));

		CloseableHttpClient httpclient = HttpClients.custom()
				.setDefaultCredentialsProvider(credsProvider)
				.build();

		try {
			HttpGet httpget = new HttpGet(url);

			try (CloseableHttpResponse response = httpclient.execute(httpget)) {
				return response.getStatusLine().getStatusCode();
			}
		} finally {
			httpclient.close();
		}
	}

	private String getConReqUser() {
		return username;
	}

	private String getConReqPass() {
		return password;
	}
}
