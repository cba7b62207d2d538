package com.a9.cloudsearch.exception;

/**
 * Thrown when a policy document, a statement or an ARN does not have the expected form.
 */
public class CSInvalidTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CSInvalidTypeException(String message) {
		super(message);
	}

	public CSInvalidTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
