/*
 * Holds a condition's name, key and values as given. The collection is kept by reference, so later
 * changes to it show through getValues.
 */
package com.a9.cloudsearch.access.util;

import java.util.Collection;

public class ConditionImpl implements Condition {

	private String conditionName;
	private String key;
	private Collection<String> values;

	public ConditionImpl(String conditionName, String key, Collection<String> values) {
		this.conditionName = conditionName;
		this.key = key;
		this.values = values;
	}

	public String getConditionName() {
		return conditionName;
	}

	public String getKey() {
		return key;
	}

	public Collection<String> getValues() {
		return values;
	}
}
