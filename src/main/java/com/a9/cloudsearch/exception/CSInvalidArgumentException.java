package com.a9.cloudsearch.exception;

/**
 * Thrown when a single value, such as an IP address in a policy condition, is not valid.
 */
public class CSInvalidArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public CSInvalidArgumentException(String message) {
		super(message);
	}
}
