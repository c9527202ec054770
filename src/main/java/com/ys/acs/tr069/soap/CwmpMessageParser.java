/*
 * Turns an incoming SOAP envelope into a message object. parse takes the body's first element and
 * picks the class: Fault for a SOAP Fault, otherwise a reflective lookup by the element's local
 * name. readChildren copies the element into a MessageBody tree, and readBody lets the class pick
 * out its fields. Finally the header's cwmp:ID, when present, replaces the object's own generated
 * id.
 */
package com.ys.acs.tr069.soap;

import com.ys.acs.tr069.Message;
import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.CwmpMessage;
import com.ys.acs.tr069.rpc.Fault;

import java.util.Iterator;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a SOAP envelope into the rpc class named by the body's first element; a SOAP Fault gives
 * Fault, and an RPC without a class of its own gives a plain Message of that name.
 */
public class CwmpMessageParser {
	private static final Logger log = LoggerFactory.getLogger(CwmpMessageParser.class);
	private static final String RPC_PACKAGE = "com.ys.acs.tr069.rpc.";
	private static final CwmpMessageParser instance = new CwmpMessageParser();

	public static CwmpMessageParser getMessageParserInstance() {
		return instance;
	}

	public Message parse(SOAPMessage soapMessage) throws SOAPException {
		SOAPBody soapBody = soapMessage.getSOAPBody();
		// A body with no element children fails here, rather than yielding a message with no name.
		SOAPElement rpc = firstChild(soapBody, null);
		if (rpc == null) {
			throw new SOAPException("empty SOAP body");
		}

		Message message;
		// For a fault, the RPC element is the detail's child named Fault. Without a detail or that
		// child, rpc becomes null and the Fault stays unparsed.
		if (soapBody.hasFault()) {
			message = new Fault();
			rpc = firstChild(soapBody.getFault().getDetail(), "Fault");
		} else {
			message = createMessage(rpc.getLocalName());
		}
		// Plain Message results and faults without a detail skip body reading.
		if (message instanceof CwmpMessage && rpc != null) {
			MessageBody body = new MessageBody(rpc.getLocalName());
			readChildren(rpc, body);
			((CwmpMessage) message).readBody(body);
		}

		SOAPHeader header = soapMessage.getSOAPHeader();
		// The header is optional. Without an ID element, the message keeps the fresh ID that its
		// constructor made.
		SOAPElement id = header == null ? null : firstChild(header, "ID");
		if (id != null) {
			message.setId(id.getValue());
		}
		return message;
	}

	private Message createMessage(String name) {
		try {
			// "Inform" looks up com.ys.acs.tr069.rpc.Inform. A missing class, a class that is not
			// a CwmpMessage, or one without a no-argument constructor gives a plain Message of
			// that name. GetParameterValues and InformResponse are examples of the last case.
			Class<?> clazz = Class.forName(RPC_PACKAGE + name);
			if (CwmpMessage.class.isAssignableFrom(clazz)) {
				return (Message) clazz.getDeclaredConstructor().newInstance();
			}
		} catch (ReflectiveOperationException e) {
			log.debug("no rpc class for {}", name);
		}
		return new Message(name);
	}

	private void readChildren(SOAPElement element, MessageArgument argument) {
		// Only element children count. An element that has any of them gets no value, and its own
		// text is dropped.
		boolean leaf = true;
		Iterator<?> nodes = element.getChildElements();
		while (nodes.hasNext()) {
			Object node = nodes.next();
			if (node instanceof SOAPElement) {
				SOAPElement child = (SOAPElement) node;
				leaf = false;
				readChildren(child, argument.addMessageArgument(new MessageArgument(child.getLocalName())));
			}
		}
		if (leaf) {
			// A leaf such as <Status>1</Status> gets "1", and an empty element gets "".
			argument.setValue(element.getTextContent());
		}
	}

	/**
	 * The first child element, or the first one with this local name.
	 */
	private SOAPElement firstChild(SOAPElement parent, String localName) {
		// Lets parse pass a fault's detail even when it is absent.
		if (parent == null) {
			return null;
		}
		Iterator<?> nodes = parent.getChildElements();
		while (nodes.hasNext()) {
			Object node = nodes.next();
			if (node instanceof SOAPElement
					&& (localName == null || localName.equals(((SOAPElement) node).getLocalName()))) {
				return (SOAPElement) node;
			}
		}
		return null;
	}
}
