/*
 * Serialises failure replies as a ResponseMessage with success false; fastjson leaves the null
 * data field out.
 */
package com.ys.util;

import com.alibaba.fastjson.JSON;
import com.ys.acs.web.ResponseMessage;

public class JsonMessageBuilder {

	/**
	 * e.g. failure(4001, "x") gives {"code":4001,"msg":"x","success":false}.
	 */
	public static String failure(int code, String msg) {
		return JSON.toJSONString(ResponseMessage.builder().success(false).code(code).msg(msg).build());
	}
}
