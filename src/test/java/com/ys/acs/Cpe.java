package com.ys.acs;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * A simulated device: one HTTP session (cookie) with the CWMP endpoint, BASIC credentials from
 * web.xml, and helpers that write its SOAP messages and read the ACS's replies.
 */
public class Cpe {
	public static final String AUTH = "Basic " + Base64.encodeBase64String("acs:acspass".getBytes(StandardCharsets.UTF_8));

	private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).build();
	public final String sn;
	public String authorization = AUTH;
	public int status;
	public String body;
	public String challenge;

	public Cpe(String sn) {
		this.sn = sn;
	}

	/**
	 * Posts one message (an empty string posts an empty body) and returns the reply's RPC name,
	 * or null for an empty reply.
	 */
	public String post(String xml) throws Exception {
		HttpPost post = new HttpPost(AcsTestServer.url("/service/device"));
		if (authorization != null) {
			post.setHeader("Authorization", authorization);
		}
		if (!xml.isEmpty()) {
			post.setEntity(new StringEntity(xml, "text/xml", "UTF-8"));
		}
		try (CloseableHttpResponse resp = client.execute(post)) {
			status = resp.getStatusLine().getStatusCode();
			challenge = resp.containsHeader("WWW-Authenticate") ? resp.getFirstHeader("WWW-Authenticate").getValue() : null;
			body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
		}
		return rpc();
	}

	/**
	 * An Inform with the given events and Name/Value pairs; AuthCode is "secret" unless a pair
	 * sets it.
	 */
	public String inform(String[] events, String... params) throws Exception {
		StringBuilder ev = new StringBuilder();
		for (String e : events) {
			ev.append("<EventStruct><EventCode>").append(e).append("</EventCode><CommandKey></CommandKey></EventStruct>");
		}
		String list = pairs(params);
		if (!list.contains("ManagementServer.AuthCode")) {
			list = pairs("Device.ManagementServer.AuthCode", "secret") + list;
		}
		return post(envelope("<cwmp:Inform><DeviceId><Manufacturer>YS</Manufacturer><OUI>001122</OUI>"
				+ "<ProductClass>GW</ProductClass><SerialNumber>" + sn + "</SerialNumber><MAC>AA:BB:CC:DD:EE:FF</MAC>"
				+ "<ProductID>P1</ProductID><OemID>O1</OemID></DeviceId><Event>" + ev + "</Event>"
				+ "<MaxEnvelopes>1</MaxEnvelopes><CurrentTime>2026-12-16T12:00:00</CurrentTime><RetryCount>0</RetryCount>"
				+ "<ParameterList>" + list + "</ParameterList></cwmp:Inform>"));
	}

	/**
	 * Answers the ACS's last request with a GetParameterValuesResponse.
	 */
	public String gpvResponse(String... params) throws Exception {
		return post(envelope("<cwmp:GetParameterValuesResponse><ParameterList>" + pairs(params)
				+ "</ParameterList></cwmp:GetParameterValuesResponse>"));
	}

	public String reply(String rpc, String inner) throws Exception {
		return post(envelope("<cwmp:" + rpc + ">" + inner + "</cwmp:" + rpc + ">"));
	}

	public String fault(String code, String string) throws Exception {
		return post(envelope("<soap-env:Fault><faultcode>Client</faultcode><faultstring>CWMP fault</faultstring>"
				+ "<detail><cwmp:Fault><FaultCode>" + code + "</FaultCode><FaultString>" + string
				+ "</FaultString></cwmp:Fault></detail></soap-env:Fault>"));
	}

	/**
	 * The text of the first element of that name in the last reply, or null.
	 */
	public String value(String element) {
		Matcher m = Pattern.compile("<" + element + "(?: [^>]*)?>([^<]*)</" + element + ">").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The RPC of the last reply, e.g. "GetParameterValues", or null when it was empty.
	 */
	public String rpc() {
		Matcher m = Pattern.compile("Body><cwmp:(\\w+)").matcher(body);
		return m.find() ? m.group(1) : body.contains("Fault>") ? "Fault" : null;
	}

	static String envelope(String body) {
		return "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:cwmp=\"urn:dslforum-org:cwmp-1-0\"><soap-env:Header><cwmp:ID soap-env:mustUnderstand=\"1\">1"
				+ "</cwmp:ID></soap-env:Header><soap-env:Body>" + body + "</soap-env:Body></soap-env:Envelope>";
	}

	static String pairs(String... params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			sb.append("<ParameterValueStruct><Name>").append(params[i]).append("</Name><Value>").append(params[i + 1])
					.append("</Value></ParameterValueStruct>");
		}
		return sb.toString();
	}
}
