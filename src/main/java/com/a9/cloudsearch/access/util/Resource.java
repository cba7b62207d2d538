package com.a9.cloudsearch.access.util;

/**
 * The resource a Statement applies to, an ARN or "*".
 */
public interface Resource {

	String getValue();

}
