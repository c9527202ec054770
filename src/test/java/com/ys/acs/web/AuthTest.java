/*
 * Tests the authentication filter in front of the CWMP endpoint with Informs that carry no, wrong
 * or correct credentials, first in BASIC mode, then in DIGEST mode. DIGEST mode is switched on by
 * calling init on a new filter instance, which changes the settings of the deployed filter as
 * well. The finally block switches back to BASIC so that later tests in the same JVM still post
 * Basic credentials.
 */
package com.ys.acs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ys.acs.AcsTestServer;
import com.ys.acs.Cpe;
import com.ys.acs.web.filter.ACSAuthFilter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ACSAuthFilter in front of the CWMP endpoint, with BASIC (web.xml) and DIGEST credentials.
 */
public class AuthTest {
	private static final String[] BOOT = { "1 BOOT" };

	@BeforeClass
	public static void device() throws Exception {
		AcsTestServer.addDevice("AUT0001");
	}

	@Test
	public void basicCredentials() throws Exception {
		Cpe cpe = new Cpe("AUT0001");
		// Sending no header at all must produce the Basic challenge.
		cpe.authorization = null;
		cpe.inform(BOOT);
		assertEquals(401, cpe.status);
		assertEquals("Basic realm=\"acs\"", cpe.challenge);

		// The extra "x" corrupts the base64 text, so the decoded bytes no longer equal
		// acs:acspass.
		cpe.authorization = Cpe.AUTH.replace("Basic ", "Basic x");
		cpe.inform(BOOT);
		assertEquals(401, cpe.status);

		cpe.authorization = Cpe.AUTH;
		assertEquals("InformResponse", cpe.inform(BOOT));
	}

	@Test
	public void digestCredentials() throws Exception {
		configure("DIGEST");
		try {
			Cpe cpe = new Cpe("AUT0001");
			cpe.authorization = null;
			cpe.inform(BOOT);
			assertEquals(401, cpe.status);
			assertTrue(cpe.challenge, cpe.challenge.startsWith("Digest ") && cpe.challenge.contains("qop=\"auth\""));
			// The nonce is taken from the challenge, because the server accepts only nonces it
			// issued itself.
			Matcher nonce = Pattern.compile("nonce=\"([^\"]+)\"").matcher(cpe.challenge);
			assertTrue(nonce.find());

			// The wrong password changes HA1 and therefore the response, even though the nonce is
			// valid.
			cpe.authorization = digest(nonce.group(1), "wrongpass");
			cpe.inform(BOOT);
			assertEquals(401, cpe.status);

			cpe.authorization = digest(nonce.group(1), "acspass");
			assertEquals("InformResponse", cpe.inform(BOOT));

			// A well-formed hex nonce that the server never issued is not found in its nonce map
			// and is refused.
			cpe.authorization = digest("0123456789abcdef", "acspass");
			cpe.inform(BOOT);
			assertEquals("a nonce that the server did not issue", 401, cpe.status);
		} finally {
			// Restoring BASIC even after a failed assertion keeps the other tests working.
			configure("BASIC");
		}
	}

	private static String digest(String nonce, String password) {
		// HA1 uses user "acs", realm "acs" and the password. HA2 uses POST and the endpoint path.
		// Together they give the qop=auth response with nc 00000001 and cnonce c0ffee.
		String ha1 = DigestUtils.md5Hex("acs:acs:" + password);
		String ha2 = DigestUtils.md5Hex("POST:/service/device");
		String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":00000001:c0ffee:auth:" + ha2);
		return "Digest username=\"acs\", realm=\"acs\", nonce=\"" + nonce + "\", uri=\"/service/device\", qop=auth, "
				+ "nc=00000001, cnonce=\"c0ffee\", response=\"" + response + "\", algorithm=MD5";
	}

	/**
	 * The filter keeps its settings in static fields, so an init changes the deployed filter too.
	 */
	private static void configure(String type) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("acs_auth_type", type);
		params.put("acs_auth_name", "acs");
		params.put("acs_auth_passwd", "acspass");
		new ACSAuthFilter().init(new FilterConfig() {
			public String getFilterName() {
				return "ACSAuthFilter";
			}

			public ServletContext getServletContext() {
				// Only the init parameters are supplied; the servlet context is null.
				return null;
			}

			public String getInitParameter(String name) {
				return params.get(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(params.keySet());
			}
		});
	}
}
