package com.ys.acs.tr069;

/**
 * The RPC element of a SOAP body, e.g. cwmp:Inform; its children are the RPC's arguments.
 */
public class MessageBody extends MessageArgument {
	private static final long serialVersionUID = 1L;

	public MessageBody(String name) {
		super(name);
	}
}
