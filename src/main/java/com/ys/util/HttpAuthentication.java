/*
 * Checks a request's Basic or Digest credentials and, when they fail, answers 401 with a new
 * challenge. authenticate picks the scheme. checkBasic compares the decoded header with
 * name:passwd. checkDigest parses the header with parseParams, accepts only a nonce that newNonce
 * put into NONCES less than five minutes earlier, and recomputes the MD5 response. NONCES is the
 * only shared state; it is pruned only when a Digest challenge is issued.
 */
package com.ys.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Basic and Digest (RFC 2617, MD5, qop=auth) authentication against a single name/password.
 */
public class HttpAuthentication {
	private static final Logger log = LoggerFactory.getLogger(HttpAuthentication.class);

	private static final String REALM = "acs";
	/**
	 * A fixed value derived only from the realm, so it is the same on every challenge and after a
	 * restart.
	 */
	private static final String OPAQUE = DigestUtils.md5Hex("ys-acs:" + REALM);
	/**
	 * Five minutes, that is 300000 ms.
	 */
	private static final long NONCE_TTL_MS = 5 * 60 * 1000L;

	private static final SecureRandom RANDOM = new SecureRandom();
	/** Nonces issued by this server, mapped to their issue time in milliseconds. */
	private static final Map<String, Long> NONCES = new ConcurrentHashMap<>();

	private HttpAuthentication() {
	}

	/**
	 * Checks the request's Authorization header against name/passwd using the given scheme
	 * ("DIGEST", anything else means BASIC). On failure the response gets status 401 and a
	 * matching WWW-Authenticate challenge.
	 *
	 * @return true if the credentials are valid, false if a challenge was sent instead
	 */
	public static boolean authenticate(String name, String passwd, String type,
			HttpServletRequest req, HttpServletResponse resp) {
		boolean digest = "DIGEST".equals(type);
		String header = req.getHeader("Authorization");
		// A missing header, or an unset configured name or password, skips the check and goes
		// straight to the challenge.
		if (header != null && name != null && passwd != null) {
			// A header of the other scheme fails its prefix check and is treated like wrong
			// credentials.
			boolean ok = digest ? checkDigest(header, name, passwd, req.getMethod())
					: checkBasic(header, name, passwd);
			if (ok) {
				return true;
			}
			log.info("{} authentication failed from {}", digest ? "Digest" : "Basic", req.getRemoteAddr());
		}

		resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// Every failed Digest request gets a freshly issued nonce, including one that carried an
		// expired nonce.
		if (digest) {
			resp.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
					+ newNonce() + "\", opaque=\"" + OPAQUE + "\", algorithm=MD5");
		} else {
			resp.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
		}
		return false;
	}

	private static boolean checkBasic(String header, String name, String passwd) {
		// The scheme word is matched case-insensitively, so "basic " is accepted too.
		if (!header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		byte[] given = Base64.decodeBase64(header.substring(6).trim());
		// The decoded bytes must equal, for example, "acs:acspass" exactly. isEqual compares
		// without stopping at the first differing byte.
		return MessageDigest.isEqual(given, (name + ":" + passwd).getBytes(StandardCharsets.UTF_8));
	}

	private static boolean checkDigest(String header, String name, String passwd, String method) {
		if (!header.regionMatches(true, 0, "Digest ", 0, 7)) {
			return false;
		}
		// Parameter keys come back lower-cased, so "Username" and "username" both match.
		Map<String, String> p = parseParams(header.substring(7));
		String nonce = p.get("nonce");
		String uri = p.get("uri");
		String response = p.get("response");
		String qop = p.get("qop");
		if (!name.equals(p.get("username")) || !REALM.equals(p.get("realm"))
				|| nonce == null || uri == null || response == null) {
			return false;
		}
		// The nonce is kept after use and stays acceptable until its five minutes have passed.
		Long issued = NONCES.get(nonce);
		if (issued == null || System.currentTimeMillis() - issued > NONCE_TTL_MS) {
			return false;
		}

		// HA1 = MD5(name:realm:password) and HA2 = MD5(method:uri), as in RFC 2617 for qop "auth".
		String ha1 = DigestUtils.md5Hex(name + ":" + REALM + ":" + passwd);
		String ha2 = DigestUtils.md5Hex(method + ":" + uri);
		String expected;
		// With no qop the response is MD5(HA1:nonce:HA2). With qop=auth, nc and cnonce are mixed
		// in. Any other qop, or qop=auth without nc or cnonce, is refused.
		if (qop == null) {
			expected = DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + ha2);
		} else if ("auth".equals(qop) && p.get("nc") != null && p.get("cnonce") != null) {
			expected = DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce")
					+ ":" + qop + ":" + ha2);
		} else {
			return false;
		}
		// The client's response must be the same lower-case hex that md5Hex produces.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				response.getBytes(StandardCharsets.UTF_8));
	}

	/** Parses comma-separated key=value pairs; values may be quoted (with backslash escapes). */
	private static Map<String, String> parseParams(String s) {
		Map<String, String> params = new HashMap<>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			// Trailing text without another '=' ends parsing.
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String key = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
			i = eq + 1;
			while (i < n && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			String value;
			// A quoted value runs to the next unescaped quote, or to the end of the string if
			// unterminated. For example, username="a\"b", qop=auth gives username → a"b and qop →
			// auth.
			if (i < n && s.charAt(i) == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; i < n && s.charAt(i) != '"'; i++) {
					char c = s.charAt(i);
					if (c == '\\' && i + 1 < n) {
						c = s.charAt(++i);
					}
					sb.append(c);
				}
				value = sb.toString();
			} else {
				int end = s.indexOf(',', i);
				value = s.substring(i, end < 0 ? n : end).trim();
			}
			params.put(key, value);
			// After a quoted value, i is at the closing quote, so the comma searched for is the
			// one after the value.
			int comma = s.indexOf(',', i);
			i = comma < 0 ? n : comma + 1;
		}
		return params;
	}

	/** Issues a fresh random nonce, dropping nonces older than NONCE_TTL_MS. */
	private static String newNonce() {
		long now = System.currentTimeMillis();
		// Removing through the values view drops the matching map entries, which keeps the map
		// from growing with unused nonces.
		NONCES.values().removeIf(t -> now - t > NONCE_TTL_MS);
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		// 16 random bytes give a 32-character hex nonce.
		String nonce = Hex.encodeHexString(bytes);
		NONCES.put(nonce, now);
		return nonce;
	}
}
