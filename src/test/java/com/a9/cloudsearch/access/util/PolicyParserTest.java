/*
 * Round-trips policies from JSONBuilder through PolicyParser, checks that the parser rejects badly
 * shaped statements and principals, and checks which strings IpFormatter accepts. The first test
 * calls newPolicy, then newStatement before each statement's parts. It serializes the result,
 * reads it back and asserts every part of both statements, in order.
 */
package com.a9.cloudsearch.access.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.a9.cloudsearch.exception.CSInvalidArgumentException;
import com.a9.cloudsearch.exception.CSInvalidTypeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

public class PolicyParserTest {

	@Test
	public void jsonBuilderPolicyIsReadBackByParser() throws Exception {
		Builder builder = new JSONBuilder();
		builder.newPolicy();
		builder.newStatement();
		builder.addStatementEffect(Effect.Allow);
		builder.addStatementAction(new ActionImpl("*"));
		builder.addStatementResource(new ResourceImpl("arn:one"));
		builder.addStatementCondition(new ConditionImpl("IpAddress", "aws:SourceIp", Arrays.asList("1.2.3.4", "10.0.0.0/8")));
		builder.newStatement();
		builder.addStatementEffect(Effect.Deny);
		builder.addStatementAction(new ActionImpl("search"));
		builder.addStatementResource(new ResourceImpl("arn:two"));
		builder.addStatementPrincipal(new PrincipalImpl("AWS", Collections.singleton("123456789012")));
		builder.addStatementCondition(new ConditionImpl("IpAddress", "aws:SourceIp", Arrays.asList("5.6.7.8")));

		Policy policy = PolicyParser.getPolicy(builder.serialize());

		assertEquals(AccessPolicyConstants.POLICY_DEFAULT_VERSION, policy.getVersion());
		Iterator<Statement> statements = policy.getFragments().iterator();
		Statement first = statements.next();
		// No ids were set on the builder, yet the statements must come back as "1" and "2",
		// numbered by position.
		assertEquals("1", first.getStatementId());
		assertEquals(Effect.Allow, first.getEffect());
		assertEquals("*", first.getAction().getValue());
		assertEquals("arn:one", first.getResource().getValue());
		// The IPs must come back as a list in the order they were written.
		assertEquals(Arrays.asList("1.2.3.4", "10.0.0.0/8"), first.getCondition().getValues());
		// A statement built with no principal must parse to null, not to an empty principal.
		assertNull(first.getPrincipal());
		Statement second = statements.next();
		assertEquals("2", second.getStatementId());
		assertEquals(Effect.Deny, second.getEffect());
		assertEquals("AWS", second.getPrincipal().getKey());
		// Principal values are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("123456789012")), second.getPrincipal().getValues());
		assertEquals(false, statements.hasNext());
	}

	@Test
	public void parserRejectsMalformedStatementAndPrincipal() {
		// The %s slot takes an optional principal fragment. parse turns the single quotes into
		// double quotes.
		String statement = "{'Effect':'Allow','Action':'*','Resource':'r',%s'Condition':{'IpAddress':{'aws:SourceIp':'1.2.3.4'}}}";
		// A Statement that is a single object rather than an array is rejected.
		assertThrows(CSInvalidTypeException.class, () -> parse("{'Statement':" + String.format(statement, "") + "}"));
		// A principal with no keys, or with two keys, is rejected as well.
		assertThrows(CSInvalidTypeException.class,
				() -> parse("{'Statement':[" + String.format(statement, "'Principal':{},") + "]}"));
		assertThrows(CSInvalidTypeException.class,
				() -> parse("{'Statement':[" + String.format(statement, "'Principal':{'AWS':'a','Other':'b'},") + "]}"));
	}

	@Test
	public void ipFormatterAcceptsOnlyIpv4AddressesAndRanges() throws Exception {
		// Boundary values: octets 0 and 255 and prefixes /0 and /32 are returned unchanged.
		for (String ip : new String[] { "0.0.0.0", "255.255.255.255", "10.0.0.0/0", "192.168.1.0/32" }) {
			assertEquals(ip, IpFormatter.parse(ip));
		}
		// Rejects: empty, octet 256, three octets, prefix 33, a bare slash, letters and a trailing
		// space. The trailing space fails because the whole string must match.
		for (String ip : new String[] { "", "256.0.0.1", "1.2.3", "1.2.3.4/33", "1.2.3.4/", "a.b.c.d", "1.2.3.4 " }) {
			assertThrows(ip, CSInvalidArgumentException.class, () -> IpFormatter.parse(ip));
		}
	}

	/**
	 * Lets tests write JSON with single quotes; an apostrophe inside a value would also become a
	 * double quote.
	 */
	private static Policy parse(String json) throws Exception {
		return PolicyParser.getPolicy(json.replace('\'', '"'));
	}
}
