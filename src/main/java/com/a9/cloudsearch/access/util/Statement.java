package com.a9.cloudsearch.access.util;

/**
 * 
 * A Statement must contain exactly one Effect, one Action, one Resource and may specify optional Conditions and Principal block types.
 *
 */
public interface Statement {

	public String getStatementId();

	public Effect getEffect();

	public Action getAction();

	public Resource getResource();
	
	/**
	 * Principal may be null, and the JSON serializer then leaves it out.
	 */
	public Principal getPrincipal();

	public Condition getCondition();
	
}
