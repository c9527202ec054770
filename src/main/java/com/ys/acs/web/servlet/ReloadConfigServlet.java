/*
 * Reloads the application configuration on GET or POST by fetching the cwmp configuration for this
 * server's IP and passing it to Application.init. The ts and sig parameters must both be present
 * and non-empty, and ts must parse as a long; otherwise a 4001 failure is returned before any
 * reload.
 */
package com.ys.acs.web.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.NotFoundException;
import com.ys.acs.Application;
import com.ys.config.Configuration;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class ReloadConfigServlet
 */

public class ReloadConfigServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(ReloadConfigServlet.class);
    private static final String ATTR_TIMESTAMP = "ts";
    private static final String ATTR_SIGNATURE = "sig";
    
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		process(req, resp);
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		process(req, resp);
	}
	
	private void process(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String timestamp = request.getParameter(ATTR_TIMESTAMP);
        String signature = request.getParameter(ATTR_SIGNATURE);
        log.info("Reload Config Servlet executing..");
        if(!StringUtils.isEmpty(timestamp) && !StringUtils.isEmpty(signature))
        {
        	try{
        		@SuppressWarnings("unused")
				long ts = Long.parseLong(timestamp);
        	}catch (NumberFormatException e){
        		String msg = JsonMessageBuilder.failure(4001, "arguments is illegal");
    			HttpMessageReply.JSON(response, msg);
    			return;
        	}
        	
        	// reload what the listener loaded at start
        	try {
        		// A NotFoundException from the configuration lookup or from init is answered with
        		// a 4001 failure, and any other exception propagates.
        		Application.init(Configuration.getConfig(Configuration.getServerIP(), "cwmp"));
        	} catch (NotFoundException e) {
        		HttpMessageReply.JSON(response, JsonMessageBuilder.failure(4001, "reload config failed"));
        		return;
        	}

        	// Success is a plain string handed to the JSON reply helper, not a message built by
        	// JsonMessageBuilder like the failures.
        	String msg = "reloadConfigServlet success!";
        	HttpMessageReply.JSON(response, msg);
        	return;
        	
        }else
        {
        	// Reached when either parameter is null or empty, with the same failure as a
        	// non-numeric ts.
        	String msg = JsonMessageBuilder.failure(4001, "arguments is illegal");
			HttpMessageReply.JSON(response, msg);
			return;
        }
		
	}
}
