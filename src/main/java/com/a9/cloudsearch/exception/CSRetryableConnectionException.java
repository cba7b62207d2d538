package com.a9.cloudsearch.exception;

/**
 * Thrown when a connection to the document service could not be opened, so the send may be tried
 * again.
 */
public class CSRetryableConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CSRetryableConnectionException(Throwable cause) {
		super(cause);
	}
}
