package com.a9.cloudsearch.access.util;

import java.util.Set;

/**
 * Principal identifies the account, user, role, or federated user to which a Statement applies.
 */
public interface Principal {

	/**
	 * Returns the key which is comprised of the Principal type and the unique identifier
	 * Eg: AWS
	 **/
	String getKey();

	
	/**
	 * Returns the value, typically an AWS AccountId or ARN.
	 */
	Set<String> getValues();

}
