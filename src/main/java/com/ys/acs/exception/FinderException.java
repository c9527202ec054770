package com.ys.acs.exception;

/**
 * A lookup in the database failed; carries the cause's message.
 */
public class FinderException extends Exception {
	private static final long serialVersionUID = 1L;

	public FinderException(String message) {
		super(message);
	}
}
