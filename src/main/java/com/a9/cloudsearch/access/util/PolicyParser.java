/*
 * Turns policy JSON text into a PolicyImpl by reading it as a Jackson tree, the reverse of the
 * JSON the builder writes. Id and Version are optional and become null when absent. Statement must
 * be an array, and each element becomes a StatementImpl in array order. Within a statement Effect,
 * Action, Resource and the Condition path are required, while Principal is optional but, when
 * present, must be an object with exactly one field.
 */
package com.a9.cloudsearch.access.util;

import com.a9.cloudsearch.exception.CSInvalidTypeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Parses JSON string that represents a policy, and returns a Policy object
 * 
 */
public class PolicyParser {
	
	public static Policy getPolicy(String policyString) 
			throws JsonProcessingException, IOException, CSInvalidTypeException {
		ObjectMapper mapper = new ObjectMapper();
		
		// Parse string into a tree
		JsonNode root = mapper.readTree(policyString);
		
		// Extract Id and Version
		String id = (root.get(TagNames.Id.tagName()) == null) ? null 
				: root.get(TagNames.Id.tagName()).getTextValue();
		String version = (root.get(TagNames.Version.tagName()) == null) ? null 
				: root.get(TagNames.Version.tagName()).getTextValue();
		
		// Extract all statements
		Collection<Statement> fragments = getAllFragmentsFromStatementsNode(
				root.get(TagNames.Statement.tagName()));
		
		return new PolicyImpl(id, version, fragments);
	}

	private static Collection<Statement> getAllFragmentsFromStatementsNode(
			JsonNode stmtsNode) throws CSInvalidTypeException {
		Collection<Statement> fragmentColln = new ArrayList<Statement>();
		
		// A missing Statement, or a single statement object that is not wrapped in an array, is rejected.
		if(stmtsNode == null || !stmtsNode.isArray()) {
			// There should be a series of statements
			throw new CSInvalidTypeException("Expected JSONArray at " +
					"'Statement':" + stmtsNode);
		}
		
		// Statements are kept in array order because the collection is an ArrayList.
		for(JsonNode stmtNode : stmtsNode) {
			fragmentColln.add(getFragmentFromAStatementNode(stmtNode));
		}
		
		return fragmentColln;
	}

	private static Statement getFragmentFromAStatementNode(
			JsonNode stmtNode) throws CSInvalidTypeException {
		String stmtId = (stmtNode.get(TagNames.Sid.tagName()) == null) ? null :
				stmtNode.get(TagNames.Sid.tagName()).getTextValue();
		// Effect, Action and Resource fields must be present; the Effect text must match an Effect
		// constant name exactly, since valueOf is case-sensitive.
		Effect effect = 
				Effect.valueOf(stmtNode.get(TagNames.Effect.tagName()).getTextValue());
		Action action = new ActionImpl(
				stmtNode.get(TagNames.Action.tagName()).getTextValue());
		Resource resource = new ResourceImpl(
				stmtNode.get(TagNames.Resource.tagName()).getTextValue());
		Principal principal = null;
		JsonNode principalNode = stmtNode.get(TagNames.Principal.tagName());
		if(null != principalNode) {
			// Principal must hold exactly one field, such as "AWS", whose name becomes the
			// principal key; zero or several fields are rejected.
			Iterator<String> keys = principalNode.getFieldNames();
			if(!keys.hasNext()) {
				throw new CSInvalidTypeException("Expected Principal type" +
				" and value but received: " + principalNode);
			}
			String principalType = keys.next();
			if(keys.hasNext()) {
				throw new CSInvalidTypeException("More than one field" +
						" received for Principal: " + principalNode);
			}
			JsonNode principalValues = principalNode.get(principalType);
			if(null == principalValues) {
				throw new CSInvalidTypeException("Expected Principal values" +
				" but received: " + principalNode);
			}
			Set<String> principalValueSet = new HashSet<String>();
			// Values may be a single string or an array; collecting into a HashSet merges
			// duplicates and does not keep their order.
			if(principalValues.isArray()) {
				for(JsonNode principalValue : principalValues) {
					principalValueSet.add(principalValue.getTextValue());
				}
			} else {
				principalValueSet.add(principalValues.getTextValue());
			}
			principal = new PrincipalImpl(principalType, principalValueSet);
		}
		// Condition must contain IpAddress and, inside it, aws:SourceIp; other operators or keys
		// in the Condition object are ignored.
		JsonNode awsSrcIps = stmtNode.get(TagNames.Condition.tagName())
				.get(TagNames.IpAddress.tagName())
				.get(TagNames.AwsSrcIp.tagName());
		Collection<String> colln = new ArrayList<String>();
		// Accepts a single address string or an array; duplicates are kept here, though the
		// serializer writes each only once.
		if(awsSrcIps.isArray()) {
			for(JsonNode awsSrcIp : awsSrcIps) {
				colln.add(awsSrcIp.getTextValue());
			}
		} else {
			colln.add(awsSrcIps.getTextValue());
		}
		// The condition is rebuilt with the fixed IpAddress name and aws:SourceIp key, whatever
		// else the input held.
		Condition condition = new ConditionImpl(TagNames.IpAddress.tagName(), TagNames.AwsSrcIp.tagName(), colln);
		
		return new StatementImpl(stmtId, effect, action, resource, principal, condition);
	}

}
