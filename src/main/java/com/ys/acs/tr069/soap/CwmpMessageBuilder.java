/*
 * Turns a message into a SOAP 1.1 envelope. build declares the namespaces, writes the cwmp:ID
 * header and lets a CwmpMessage fill a MessageBody tree through writeBody. writeArgument then
 * copies that tree into SOAP elements recursively. A Message that is not a CwmpMessage gets only
 * the header and an empty body. One shared instance serves all callers; it holds no per-message
 * state, so build can be called repeatedly.
 */
package com.ys.acs.tr069.soap;

import com.ys.acs.tr069.Message;
import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;
import com.ys.acs.tr069.rpc.Fault;

import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * Writes a message as a SOAP 1.1 envelope in the CWMP 1.0 namespace, with its cwmp:ID in the
 * header. A Fault becomes a SOAP Fault whose detail holds the cwmp:Fault.
 */
public class CwmpMessageBuilder {
	public static final String CWMP_PREFIX = "cwmp";
	public static final String CWMP_NS = "urn:dslforum-org:cwmp-1-0";
	/**
	 * These are declared on the envelope so that prefixed attribute names such as "xsi:type" and
	 * "soap-enc:arrayType" resolve when writeArgument adds them.
	 */
	private static final String[][] NAMESPACES = {
			{ CWMP_PREFIX, CWMP_NS },
			{ "soap-enc", "http://schemas.xmlsoap.org/soap/encoding/" },
			{ "xsd", "http://www.w3.org/2001/XMLSchema" },
			{ "xsi", "http://www.w3.org/2001/XMLSchema-instance" } };

	private static final CwmpMessageBuilder instance = new CwmpMessageBuilder();
	private final ArgumentFactory argumentFactory = new ArgumentFactory();

	public static CwmpMessageBuilder getSoapMessageBuilderInstance() {
		return instance;
	}

	public SOAPMessage build(Message message) throws SOAPException {
		SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
		SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
		for (String[] ns : NAMESPACES) {
			envelope.addNamespaceDeclaration(ns[0], ns[1]);
		}
		SOAPElement id = soapMessage.getSOAPHeader().addChildElement("ID", CWMP_PREFIX, CWMP_NS);
		// mustUnderstand is named in the envelope's own prefix and namespace, with the value "1".
		id.addAttribute(envelope.createName("mustUnderstand", envelope.getPrefix(), envelope.getNamespaceURI()), "1");
		id.addTextNode(message.getId());

		// Other messages, such as TR069ServiceEnding, get an empty body.
		if (message instanceof CwmpMessage) {
			MessageBody body = new MessageBody(message.getName());
			((CwmpMessage) message).writeBody(body, argumentFactory);
			SOAPElement parent;
			// A Fault becomes a SOAP Fault with fault code Client and string "CWMP fault", and its
			// cwmp:Fault element goes inside the detail.
			if (message instanceof Fault) {
				SOAPFault fault = soapMessage.getSOAPBody().addFault();
				fault.setFaultCode(envelope.createName("Client", envelope.getPrefix(), envelope.getNamespaceURI()));
				fault.setFaultString("CWMP fault");
				parent = fault.addDetail();
			} else {
				parent = soapMessage.getSOAPBody();
			}
			// Only the RPC element gets the cwmp prefix. Its descendants are added by local name
			// alone.
			writeArgument(parent.addChildElement(body.getName(), CWMP_PREFIX, CWMP_NS), body);
		}
		soapMessage.saveChanges();
		return soapMessage;
	}

	private void writeArgument(SOAPElement element, MessageArgument argument) throws SOAPException {
		for (Map.Entry<String, String> attr : argument.getAttributes().entrySet()) {
			// Each attribute key must have the form "prefix:local": "xsi:type" becomes local
			// "type" with prefix "xsi". A key without a colon makes qname[1] throw
			// ArrayIndexOutOfBoundsException.
			String[] qname = attr.getKey().split(":");
			element.addAttribute(element.createQName(qname[1], qname[0]), attr.getValue());
		}
		// A null value adds no text, which leaves an empty element.
		if (argument.getValue() != null) {
			element.addTextNode(argument.getValue());
		}
		Iterator<MessageArgument> children = argument.childIterator();
		while (children.hasNext()) {
			MessageArgument child = children.next();
			writeArgument(element.addChildElement(child.getName()), child);
		}
	}
}
