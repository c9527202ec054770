package com.ys.acs.tr069.cwmp;

import com.ys.acs.tr069.Message;
import com.ys.acs.tr069.MessageBody;

/**
 * An RPC that is written into a body (configureBody) or read from one (configureParse).
 */
public abstract class CwmpMessage extends Message {
	private static final long serialVersionUID = 1L;

	public CwmpMessage(String name) {
		super(name);
	}

	protected abstract void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory);

	protected abstract void configureParse(MessageBody messageBody);

	/**
	 * The way in for the SOAP builder, which lives in another package.
	 */
	public void writeBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
		configureBody(bodyPart, argumentFactory);
	}

	/**
	 * The way in for the SOAP parser, which lives in another package.
	 */
	public void readBody(MessageBody messageBody) {
		configureParse(messageBody);
	}
}
