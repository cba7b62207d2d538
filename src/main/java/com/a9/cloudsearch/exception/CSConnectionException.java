package com.a9.cloudsearch.exception;

/**
 * Thrown when the document service cannot be reached or answers with a server error.
 */
public class CSConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CSConnectionException(String message) {
		super(message);
	}

	public CSConnectionException(Throwable cause) {
		super(cause);
	}
}
