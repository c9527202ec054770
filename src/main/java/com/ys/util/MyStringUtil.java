package com.ys.util;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;

public class MyStringUtil {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Random letters and digits, e.g. for the credentials of a transfer task.
	 */
	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * "a=1,b=2" gives {"a":"1","b":"2"}, keys in their order; a pair without '=' gets an empty
	 * value.
	 */
	public static String params2JsonStr(String params) {
		JSONObject obj = new JSONObject(true);
		if (params != null) {
			for (String pair : params.split(",")) {
				if (pair.trim().isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				if (eq < 0) {
					obj.put(pair.trim(), "");
				} else {
					obj.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
		return obj.toJSONString();
	}
}
