/*
 * Handles the device side of a TR-069 CWMP session over HTTP POST, using the HttpSession to carry
 * state between posts. An Inform is authenticated and stored under the session attribute inform.
 * An empty POST creates, once per session, a TR069Service stored under service and started on a
 * thread pool. Each post's SOAP replies are collected in one buffer: first the answer to the
 * device's own message, then ACS requests pulled from the service until the envelope limit is
 * reached or none remains. A device reply to an earlier ACS request goes back to the service, and
 * an empty buffer is answered with 204.
 */
package com.ys.acs.web.servlet;

import com.ys.acs.Application;
import com.ys.acs.exception.FinderException;
import com.ys.acs.tr069.Message;
import com.ys.acs.tr069.rpc.Fault;
import com.ys.acs.tr069.rpc.GetRPCMethodsResponse;
import com.ys.acs.tr069.rpc.Inform;
import com.ys.acs.tr069.rpc.InformResponse;
import com.ys.acs.tr069.rpc.MApply;
import com.ys.acs.tr069.rpc.MApplyResponse;
import com.ys.acs.tr069.rpc.TR069ServiceEnding;
import com.ys.acs.tr069.rpc.TransferComplete;
import com.ys.acs.tr069.rpc.TransferCompleteResponse;
import com.ys.acs.tr069.soap.CwmpMessageBuilder;
import com.ys.acs.tr069.soap.CwmpMessageParser;
import com.ys.acs.web.service.DeviceService;
import com.ys.acs.web.service.TR069Service;
import com.ys.acs.web.service.TransferService;
import com.ys.util.ThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyAcsServlet extends AcsServlet {
	private static final Logger log = LoggerFactory
			.getLogger(DummyAcsServlet.class);

	private static final long serialVersionUID = 1L;

	// 1: messages pass through the session's TR069Service
	private int queueType;

	public DummyAcsServlet() {
	}

	/**
	 * The container calls init before any request is served, so queueType is 1 for every request.
	 */
	@Override
	public void init() {

		queueType = 1;
	}

	protected void process(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Set early; writeResponse later sets the content type again together with the chosen
		// status.
		response.setContentType("text/xml");
		MessageFactory mf;
		try {
			mf = MessageFactory.newInstance();
		} catch (SOAPException e) {
			log.error("build MessageFactory failed. ", e);
			throw new ServletException("build MessageFactory failed");
		}
		// getSession creates a session on the first post, so the Inform and the service object
		// follow the device through its later posts by session id.
		HttpSession session = request.getSession();
		// Null until an Inform has passed authorization in this session.
		Inform sLastInform = (Inform) session.getAttribute("inform");
		Message message;
		SOAPMessage reqSoapMsg = null;
		SOAPMessage respSoapMsg = null;
		// Counts envelopes already written to out. The ACS request loop below adds one only while
		// this is below MAX_ENVELOPES.
		int countEnvelops = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean cpeSendEmptyReq = false;
		try {
			/*
			 * an empty POST from the CPE asks the ACS for its next request.
			 */
			if (request.getContentLength() <= 0) {
				cpeSendEmptyReq = true;
				log.info("{} device send no content to acs",
						sLastInform != null ? sLastInform.getSerialNumber() : null);
			} else {
				try {
					MimeHeaders mimeHeaders = new MimeHeaders();
					reqSoapMsg = mf.createMessage(mimeHeaders,
							request.getInputStream());
				} catch (SOAPException e) {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					log.error("Parsing failed", e);
					return;
				} catch (IOException e) {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					log.error("GetSOAPMessage IOException", e);
					return;
				}
				message = CwmpMessageParser.getMessageParserInstance().parse(
						reqSoapMsg);
				String reqName = message.getName();
				log.info("{} Request is {}", request.getRemoteAddr(), message);

				if("Inform".equals(reqName)) {
					// The local copy is set even when authorization fails, so the ACS request loop
					// below still runs for this post; only a passing Inform is stored in the
					// session.
					sLastInform = (Inform) message;

					try {
						if (DeviceService.auth(sLastInform)) {
							log.info("{} pass authorization verification", sLastInform.getSerialNumber());
							session.setAttribute("inform", sLastInform);

							// MAX_ENVELOPES is passed to the InformResponse; the same limit bounds
							// the ACS request loop below.
							Message informResponse = new InformResponse(Application.MAX_ENVELOPES);
							respSoapMsg = CwmpMessageBuilder
									.getSoapMessageBuilderInstance().build(
											informResponse);
						} else {
							log.warn("{} did not pass authorization verification", sLastInform.getSerialNumber());
							Fault f = new Fault("8003", "AuthCode not available");
							respSoapMsg = CwmpMessageBuilder
									.getSoapMessageBuilderInstance().build(f);
						}
						respSoapMsg.writeTo(out);
						countEnvelops++;
					} catch (FinderException e) {
						log.warn("{} too much connection in authorizetion verification", sLastInform.getSerialNumber());
						Fault f = new Fault("8003", "AuthCode not available");
						respSoapMsg = CwmpMessageBuilder.getSoapMessageBuilderInstance().build(f);
						respSoapMsg.writeTo(out);
						countEnvelops++;
					}

				} else if ("GetRPCMethods".equals(reqName)) {

					GetRPCMethodsResponse getRPCMethodsResponse = new GetRPCMethodsResponse();
					respSoapMsg = CwmpMessageBuilder
							.getSoapMessageBuilderInstance().build(
									getRPCMethodsResponse);
					respSoapMsg.writeTo(out);
					countEnvelops++;

				} else if ("TransferComplete".equals(reqName)) {
					TransferComplete tc = (TransferComplete) message;
					TransferCompleteResponse tcresp = TransferService
							.handleTransComplete(tc);

					respSoapMsg = CwmpMessageBuilder
							.getSoapMessageBuilderInstance().build(tcresp);
					respSoapMsg.writeTo(out);
					countEnvelops++;

				} else if ("MApply".equals(reqName)) {
					MApply ma = (MApply) message;
					MApplyResponse mApplyResp = TransferService.handleMApply(ma);
					respSoapMsg = CwmpMessageBuilder
							.getSoapMessageBuilderInstance().build(mApplyResp);
					respSoapMsg.writeTo(out);
					countEnvelops++;

				} else if (StringUtils.isNotEmpty(reqName)) {
					try {
						message = CwmpMessageParser.getMessageParserInstance()
								.parse(reqSoapMsg);
						log.info("{} cpe response {}", sLastInform != null ? sLastInform.getSerialNumber() : null, reqName);
						receivedCpeRpcMethod(session, message);
					} catch (SOAPException e) {
						log.warn("soapMessage parse error", e);
						return;
					}
				} else {
					log.error("last inform sn: {}", sLastInform != null ? sLastInform.getSerialNumber() : null);
				}

			}
		} catch (SOAPException e1) {
			log.error("build MessageFactory failed",e1);
			throw new ServletException("build MessageFactory failed.");
		} catch (IOException e1) {
			log.error("SoapMessage.writeTo IOException",e1);
			throw new ServletException("IO failed.");
		}

		// This is reached when the post carried no Inform and no earlier Inform passed in this
		// session; the answer is 400 with no body.
		if (sLastInform == null) {
			log.warn("no inform received on this session.");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		/* CwmpMessage send from ACS to CPE */
		if (cpeSendEmptyReq) {
			if (session.getAttribute("service") == null) {
				TR069Service service = createMsgService(sLastInform);
				session.setAttribute("service", service);
			}
		}
		try {

			// For example, with MAX_ENVELOPES set to 1, a post that answered an Inform already
			// holds one envelope, so no ACS request is added to that reply.
			while (countEnvelops < Application.MAX_ENVELOPES) {
				Message m = receiveAcsRpcMethod(session);
				// A null result, which also comes from a missing service, and the
				// TR069ServiceEnding marker both end the loop without writing anything.
				if ((m != null) && !(m instanceof TR069ServiceEnding)) {
					respSoapMsg = CwmpMessageBuilder
							.getSoapMessageBuilderInstance().build(m);
					respSoapMsg.writeTo(out);

				} else {
					log.debug("ACS no more request");
					break;
				}
				countEnvelops++;
			}
		} catch (SOAPException e) {
			log.error("build soap tr069 failed");
		}
		int length = out.size();
		if (length == 0) {
			// Under CWMP, an empty HTTP response tells the device the ACS has nothing more to
			// send.
			writeResponse(response, 204, "", "");
			log.info("{}: End of processing ...",
					sLastInform.getSerialNumber());
		} else {
			String outMsg = out.toString();
			// Every single quote in the body becomes its entity, so text values keep it as it was.
			outMsg = outMsg.replace("'", "&apos;");
			writeResponse(response, 200, "text/xml", outMsg);
		}
	}


	/**
	 * Sets the status, the content type, and a length equal to the string's character count, then
	 * prints and closes the writer.
	 */
	protected void writeResponse(HttpServletResponse resp, int statusCode,
			String contentType, String responseText) throws IOException {

		resp.setStatus(statusCode);
		resp.setContentType(contentType);
		resp.setContentLength(responseText.length());
		PrintWriter pw = resp.getWriter();
		pw.print(responseText);
		pw.flush();
		pw.close();
	}

	/**
	 * The service is submitted to the executor from ThreadFactory and is also returned, so the
	 * caller can keep it in the session.
	 */
	private TR069Service createMsgService(Inform inform) {
		TR069Service service = new TR069Service(inform);
		ThreadFactory.getThreadInstance().execute(service);
		return service;
	}

	/**
	 * Only queueType 1 routes messages; any other value drops them.
	 */
	private void receivedCpeRpcMethod(HttpSession session, Message msg) {
		if (queueType == 1) {
			objSender(session, msg);
		}
	}

	/**
	 * Returns null for any queueType other than 1, which ends the ACS request loop.
	 */
	private Message receiveAcsRpcMethod(HttpSession session) {
		Message message = null;
		if (queueType == 1) {
			message = objReceiver(session);
		}
		return message;
	}

	private void objSender(HttpSession session, Message msg) {
		TR069Service service = (TR069Service) session.getAttribute("service");
		if (service != null)
			service.sendResponse(msg);
	}

	private Message objReceiver(HttpSession session) {
		Message message = null;
		TR069Service service = (TR069Service) session.getAttribute("service");
		if (service != null) {
			// A null from receiveRequest ends the ACS request loop in process, just as a missing
			// service does.
			message = service.receiveRequest(Application.RESPONSE_TIME_OUT);
		}
		return message;
	}


}
