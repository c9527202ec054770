/*
 * Base for the ACS servlets: only POST reaches the subclass hook, after a trace log of client
 * address, method, URI and content type. GET and PUT answer 204 with no body, and DELETE answers
 * 403. Subclasses implement process and have no other entry point from this class.
 */
package com.ys.acs.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AcsServlet extends HttpServlet {
	private static final Logger log = LoggerFactory
			.getLogger(AcsServlet.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Called once per POST by processRequest; the implementation sets the whole response,
	 * including status and body.
	 */
	abstract protected void process(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {

		// not allowed from servlet
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		processRequest(req, resp);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) {

		// not allowed from servlet
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) {

		// deleting is refused
		resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
	}

	private void processRequest(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Logged at trace level before dispatch, so the request is recorded even if process
		// throws.
		log.trace("{} \"{} {}\" {}", req.getRemoteAddr(), req.getMethod(),
				req.getRequestURI(), req.getContentType());
		process(req, resp);
	}

}
