/*
 * Holds a principal key and its set of values. The set is kept by reference, not copied.
 */
package com.a9.cloudsearch.access.util;

import java.util.Set;

public class PrincipalImpl implements Principal {

	private String key;
	private Set<String> values;

	public PrincipalImpl(String key, Set<String> values) {
		this.key = key;
		this.values = values;
	}

	public String getKey() {
		return key;
	}

	public Set<String> getValues() {
		return values;
	}
}
