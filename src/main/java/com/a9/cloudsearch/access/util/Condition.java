package com.a9.cloudsearch.access.util;

import java.util.Collection;

/**
 * A condition block of a Statement, such as IpAddress with key aws:SourceIp and its values.
 */
public interface Condition {

	String getConditionName();

	String getKey();

	Collection<String> getValues();

}
