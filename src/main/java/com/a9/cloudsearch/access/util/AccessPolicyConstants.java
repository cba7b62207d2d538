package com.a9.cloudsearch.access.util;

/**
 *
 * Constants used in Access Policy
 *
 */
public class AccessPolicyConstants {
	
	/**
	 * Default version of CloudSearch Access Policy
	 */
	public static final String POLICY_DEFAULT_VERSION = "2012-10-17";

}
