package com.a9.cloudsearch.access.util;

/**
 * The action a Statement applies to, such as "*".
 */
public interface Action {

	String getValue();

}
