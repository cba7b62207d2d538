/*
 * Builds an access policy one statement at a time and writes it out as JSON through Jackson's
 * streaming generator. Callers must call newPolicy first, which resets the builder, gives the
 * policy a random UUID id and the default version, and restarts statement numbering at 1. Each
 * newStatement then opens a statement that the addStatement* calls fill in. The pending statement
 * is pushed into the policy only by the next newStatement or by serialize. PolicySerializer then
 * writes Version, Id and a Statement array, in which each statement carries Sid, Effect, Action,
 * Resource and, when set, Principal and Condition.
 */
package com.a9.cloudsearch.access.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

/**
 * 
 * New implementation of builder object, outputs policy in JSON format
 * 
 */
public class JSONBuilder implements Builder {

	/** 
	 * Log object for this class
	 */
	
	private static final Log log = LogFactory.getLog(JSONBuilder.class);

	private PolicyImpl policy;

	/**
	 * Source of Sid values: each newStatement uses the current number and then increments it, so a
	 * policy's statements get "1", "2", "3" in creation order.
	 */
	private int stmtId;

	/**
	 * Statement being filled in; null before the first newStatement and after each
	 * finalizeCurrentStatement.
	 */
	protected StatementImpl currentStmt;

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#addStatementAction(com.a9.cloudsearch.access.util.Action)
	 */
	public void addStatementAction(Action action) {
		// Requires a prior newStatement, since currentStmt is otherwise null; each setter
		// overwrites, so a statement holds one value of each kind.
		currentStmt.setAction(action);
	}

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#addStatementCondition(com.a9.cloudsearch.access.util.Condition)
	 */
	public void addStatementCondition(Condition condition) {
		currentStmt.setCondition(condition);
	}

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#addStatementResource(com.a9.cloudsearch.access.util.Resource)
	 */
	public void addStatementResource(Resource resource) {
		currentStmt.setResource(resource);
	}
	
	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#addStatementPrincipal(com.a9.cloudsearch.access.util.Principal)
	 */
	public void addStatementPrincipal(Principal principal) {
		currentStmt.setPrincipal(principal);
	}
	
	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#addStatementEffect(com.a9.cloudsearch.access.util.Effect)
	 */
	public void addStatementEffect(Effect effect) {
		currentStmt.setEffect(effect);
	}

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#newPolicy()
	 */
	public void newPolicy() {
		// Drops any statement still pending from the previous policy so it is not attached to the
		// new one.
		clearBuilder();
		policy = new PolicyImpl();
		policy.setId(UUID.randomUUID().toString());
		policy.setVersion(AccessPolicyConstants.POLICY_DEFAULT_VERSION);
		stmtId = 1;
	}

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#newStatement()
	 */
	public void newStatement() {
		// Adds the previous statement, if any, to the policy
		finalizeCurrentStatement();
		currentStmt = new StatementImpl();
		// Example: the third newStatement after newPolicy gets Sid "3" and leaves stmtId at 4.
		currentStmt.setStatementId(Integer.toString(stmtId));
		stmtId++;
	}

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Builder#serialize()
	 */
	public String serialize() throws IOException {
		// Without this the last statement would never reach the policy, because no later
		// newStatement call adds it.
		finalizeCurrentStatement();
		return JSONBuilder.PolicySerializer.serialize(policy);
	}

	private void clearBuilder() {
		policy = null;
		currentStmt = null;
	}

	protected void finalizeCurrentStatement() {
		// A statement started while no policy exists is discarded, since currentStmt is nulled
		// either way.
		if ((currentStmt != null) && (policy != null))
			policy.addFragment(currentStmt);

		currentStmt = null;
	}

	/**
	 * Serializes Policy object passed in JSON format.
	 *
	 * Current implementation expects well-formed input.
	 */
	public static class PolicySerializer {
		/**
		 * Serializes the given policy as a JSON string.
		 * 
		 * @param policy
		 *            policy to be serialized
		 * 
		 * @return JSON representation of the policy
		 * @throws IOException
		 */
		public static String serialize(Policy policy) throws IOException {
			StringWriter writer = new StringWriter();
			// Get a new policy in JSON
			log.debug("Constructing a new JSON policy");

			JsonFactory f = new JsonFactory();
			JsonGenerator generator = f.createJsonGenerator(writer);
			// Fields are written in a fixed order, with Version first, then Id, then the Statement
			// array.
			generator.writeStartObject();

			// Add Version and Id
			generator.writeFieldName(TagNames.Version.tagName());
			generator.writeString(policy.getVersion());
			log.debug("Wrote version: " + policy.getVersion());
			generator.writeFieldName(TagNames.Id.tagName());
			generator.writeString(policy.getId());

			log.debug("Wrote version: " + policy.getId());
			// Add statement(s)
			generator.writeFieldName(TagNames.Statement.tagName());
			generator.writeStartArray();
			for (Statement statement : policy.getFragments()) {
				if (log.isDebugEnabled()){
					log.debug("Writing statement: "+statement);
				}
				addStatement(generator, statement);
			}

			generator.writeEndArray();
			generator.writeEndObject();
			// Closing flushes the generator's buffered output into the StringWriter; reading the
			// writer earlier could return truncated JSON.
			generator.close();
			log.debug("Finished writing policy");
			return writer.toString();
		}

		private static void addStatement(JsonGenerator generator, Statement statement)
				throws JsonGenerationException, IOException {

			generator.writeStartObject();

			// Add Ids
			generator.writeFieldName(TagNames.Sid.tagName());
			generator.writeString(statement.getStatementId());

			// Add effect
			generator.writeFieldName(TagNames.Effect.tagName());
			// Effect, Action and Resource must be set on every statement, as they are dereferenced
			// without checks; Effect is written by its enum constant name.
			generator.writeString(statement.getEffect().name());
			
			log.debug("Adding Effect: "+statement.getEffect().name());

			// Add Action
			generator.writeFieldName(TagNames.Action.tagName());
			generator.writeString(statement.getAction().getValue());

			// Add Resources
			generator.writeFieldName(TagNames.Resource.tagName());
			generator.writeString(statement.getResource().getValue());

			// Add Principal
			if (statement.getPrincipal()!=null){
				log.debug("Adding principals");
				addPrincipals(generator, statement);	
			}
			
			// Add condition(s)
			if (statement.getCondition()!=null){
				log.debug("Adding conditions");
				addConditions(generator, statement);
			}

			generator.writeEndObject();

		}
		private static void addPrincipals(JsonGenerator generator,
				Statement statement)
				throws JsonGenerationException, IOException {
			
			generator.writeFieldName(TagNames.Principal.tagName());
			generator.writeStartObject();
			
			// Produces "Principal": {key: [values...]}, a single key per statement.
			generator.writeFieldName(statement.getPrincipal().getKey());
			generator.writeStartArray();
			
			// Tracks values already written so each is emitted once, in first-seen order; for
			// values a, b, a the array is ["a","b"].
			Set<String> valuesSet = new HashSet<String>();
			
			for (String value : statement.getPrincipal().getValues()) {
				if (!valuesSet.contains(value)) {
					valuesSet.add(value);
					generator.writeString(value);
				}
			}

			generator.writeEndArray();
			generator.writeEndObject();				
		}

		private static void addConditions(JsonGenerator generator,
				Statement statement) throws JsonGenerationException,
				IOException {

			generator.writeFieldName(TagNames.Condition.tagName());
			generator.writeStartObject();
			
			// Produces "Condition": {name: {key: [values...]}}, one operator with one key.
			generator.writeFieldName(statement.getCondition().getConditionName());
			generator.writeStartObject();
			
			generator.writeFieldName(statement.getCondition().getKey());
			generator.writeStartArray();
			
			Set<String> valuesSet = new HashSet<String>();
			
			// Same first-occurrence filtering as for principals.
			for (String value : statement.getCondition().getValues()) {
				if (!valuesSet.contains(value)) {
					valuesSet.add(value);
					generator.writeString(value);
				}
			}

			generator.writeEndArray();
			
			generator.writeEndObject();
			generator.writeEndObject();
		}
	}

}
