/*
 * Writes a string to a servlet response as UTF-8 JSON and flushes it; the writer is left open.
 */
package com.ys.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class HttpMessageReply {

	public static void JSON(HttpServletResponse response, String text) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		PrintWriter pw = response.getWriter();
		pw.print(text);
		pw.flush();
	}
}
