/*
 * Holds an action string for a Statement, exactly as given.
 */
package com.a9.cloudsearch.access.util;

public class ActionImpl implements Action {

	private String value;

	public ActionImpl(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
