/*
 * Holds a resource string, an ARN or "*", as given.
 */
package com.a9.cloudsearch.access.util;

public class ResourceImpl implements Resource {

	private String value;

	public ResourceImpl(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
