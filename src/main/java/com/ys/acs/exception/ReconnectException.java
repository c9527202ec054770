package com.ys.acs.exception;

/**
 * A connection request to a device could not be sent.
 */
public class ReconnectException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReconnectException(String message) {
		super(message);
	}
}
