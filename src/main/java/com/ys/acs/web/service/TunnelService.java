/*
 * Sends requests for a device serial to a separate tunnel HTTP server and hands per-device port
 * bookkeeping to SSHTunnel. The four server requests share one shape: the serial, a millisecond
 * timestamp and a signature over both are form-posted, and the JSON reply body is parsed into a
 * ResponseMessage. Signing reads the key file before any network traffic, so a key problem fails
 * the request early.
 */
package com.ys.acs.web.service;

import com.alibaba.fastjson.JSON;
import com.ys.acs.Application;
import com.ys.acs.web.ResponseMessage;
import com.ys.util.HexUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TunnelService {

	public static final String STATE_UNUSED = "unused";
	public static final String STATE_PUNCH = "punch";	
	public static final String STATE_CONNECTED = "connected";	
	public static final String STATE_CLOSING = "closing";	
	public static final String STATE_FAILED = "failed";	

	private static final String GET_FREE_PORT = "/getFreePort";
	private static final String CLEAN_TUNNEL = "/cleanPort";
	private static final String FORCE_QUIT_TUNNEL = "/forceQuit";
	private static final String ESTABLISH_TUNNEL = "/establish";
	private static final String TUNNEL_KEY = "/clouddata/myacs/tunnel.key";

	
	/**
	 * Each helper builds a fresh SSHTunnel and delegates to it, so no tunnel object is kept
	 * between calls.
	 */
	public static AbstractTunnel getTunnelBySn(String sn) {
		AbstractTunnel tunnel = new SSHTunnel();
		return tunnel.select(sn);
	}
	
	public static boolean portIsWait(String sn) {
		AbstractTunnel tunnel = new SSHTunnel();
		return tunnel.portIsWait(sn);
	}
	
	/**
	 * 设置端口可用
	 * @param sn
	 */
	public static void setPortUnused(String sn) {
		AbstractTunnel tunnel = new SSHTunnel();
		tunnel.setPortUnused(sn);
	}
	
	/**
	 * This is read once when the class is initialized, so Application.getInstance must already
	 * supply the tunnel server address before this class is first used; later changes are not
	 * picked up.
	 */
	private static final String TUNNEL_SERVER = Application.getInstance().getTunnelHttpServer();
	
	public static ResponseMessage getFreePort(String sn) throws IOException {
		String url = TUNNEL_SERVER + GET_FREE_PORT;
		// ts is in epoch milliseconds, unlike the seconds used by TransferService, and is signed
		// together with the serial.
		long timestamp = Calendar.getInstance().getTimeInMillis();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("sn", sn));
		pairs.add(new BasicNameValuePair("ts", Long.toString(timestamp)));
		pairs.add(new BasicNameValuePair("sig", sign(sn, Long.toString(timestamp))));
		return post(url, pairs);
	}
	
	public static ResponseMessage cleanPort(String sn) throws IOException {
		String url = TUNNEL_SERVER + CLEAN_TUNNEL;
		long timestamp = Calendar.getInstance().getTimeInMillis();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("sn", sn));
		pairs.add(new BasicNameValuePair("ts", Long.toString(timestamp)));
		pairs.add(new BasicNameValuePair("sig", sign(sn, Long.toString(timestamp))));
		return post(url, pairs);
	}
	
	public static ResponseMessage forceQuit(String sn) throws IOException {
		String url = TUNNEL_SERVER + FORCE_QUIT_TUNNEL;
		long timestamp = Calendar.getInstance().getTimeInMillis();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("sn", sn));
		pairs.add(new BasicNameValuePair("ts", Long.toString(timestamp)));
		pairs.add(new BasicNameValuePair("sig", sign(sn, Long.toString(timestamp))));
		return post(url, pairs);
	}
	
	public static ResponseMessage establishTunnel(String sn, String proxy) throws IOException {
		String url = TUNNEL_SERVER + ESTABLISH_TUNNEL;
		long timestamp = Calendar.getInstance().getTimeInMillis();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("sn", sn));
		// proxy is sent as a plain field and is not part of the signature, which covers only sn
		// and ts.
		pairs.add(new BasicNameValuePair("proxy", proxy));
		pairs.add(new BasicNameValuePair("ts", Long.toString(timestamp)));
		pairs.add(new BasicNameValuePair("sig", sign(sn, Long.toString(timestamp))));
		return post(url, pairs);
	}
	
	/**
	 * sig is the hex HMAC-SHA256 of sn followed by ts, keyed with the first line of the key file
	 * that the tunnel server shares. A missing or empty key fails the request as an IOException.
	 */
	private static String sign(String sn, String ts) throws IOException {
		// The key is read from disk on every request, so replacing the file takes effect on the
		// next call; a missing file surfaces as the IOException from readAllLines.
		List<String> lines = Files.readAllLines(Paths.get(TUNNEL_KEY), StandardCharsets.UTF_8);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(lines.get(0).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexUtils.cvtHex(mac.doFinal((sn + ts).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException | IndexOutOfBoundsException | IllegalArgumentException e) {
			throw new IOException("sign tunnel request failed", e);
		}
	}
	
	/**
	 * A new client is made for each request, and both it and the response are closed when the try
	 * blocks end. The body is parsed as a ResponseMessage whatever the status code.
	 */
	private static ResponseMessage post(String url, List<NameValuePair> pairs) throws IOException {
        try (CloseableHttpClient closeableHttpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs));
            try (CloseableHttpResponse response = closeableHttpClient.execute(httpPost)) {
                HttpEntity respEntity = response.getEntity();
                return JSON.parseObject(EntityUtils.toString(respEntity), ResponseMessage.class);
            }
        }
	}
}
