package com.a9.cloudsearch.access.util;

import java.io.IOException;

/**
 * Generate policy document.
 * 
 */
public interface Builder {

	/**
	 * Creates a new policy document variable for the builder
	 */
	void newPolicy();

	
	/**
	 * Creates a new statement as part of the policy document.
	 */
	void newStatement();

	/**
	 * Adds resource to the last statement created.
	 */
	void addStatementResource(Resource resource);

	/**
	 * Adds principal to the last statement created.
	 */
	void addStatementPrincipal(Principal principal);

	
	/**
	 * Adds condition to the last statement created.
	 */
	void addStatementCondition(Condition condition);

	/**
	 * Adds effect to the last statement created.
	 */
	void addStatementEffect(Effect effect);
	
	/**
 	 * Adds action to the last statement created.
	 */
	void addStatementAction(Action action);

	/**
	 * Serializes the policy with added statement onto a string.
	 * @return The serialized policy as a string.
	 * @throws IOException
	 */
	String serialize() throws IOException;

	
}
