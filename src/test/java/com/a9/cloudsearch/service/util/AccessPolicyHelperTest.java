/*
 * Tests the 2011 AccessPolicyHelper against one fixed doc-service policy for us-east-1, client id
 * 123456789012 and domain movies. Each broken case changes one piece of that policy by text
 * replacement and expects validate to throw CSInvalidTypeException. Other tests build policies
 * from parts, rebuild them from StatementWrapper sets, compare them with isEquivalent and look up
 * statements without regard to their IPs.
 */
package com.a9.cloudsearch.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.a9.cloudsearch.access.util.Effect;
import com.a9.cloudsearch.exception.CSInvalidTypeException;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

public class AccessPolicyHelperTest {
  private static final String ARN = "arn:aws:cs:us-east-1:123456789012:doc/movies";
  /**
   * The first slot takes an optional principal fragment, the second the quoted IP list.
   */
  private static final String STATEMENT = "{'Effect':'Allow','Action':'*','Resource':'" + ARN + "',%s"
      + "'Condition':{'IpAddress':{'aws:SourceIp':[%s]}}}";
  private static final String POLICY = json("{'Statement':[" + String.format(STATEMENT, "", "'1.2.3.4','10.0.0.0/8'") + "]}");

  @Test
  public void toPolicyReadsEmptyAndRejectsBrokenDocuments() throws Exception {
    // An empty string reads as a policy with no statements, while a truncated document throws.
    assertTrue(AccessPolicyHelper.toPolicy("").getFragments().isEmpty());
    assertEquals(1, AccessPolicyHelper.toPolicy(POLICY).getFragments().size());
    assertThrows(CSInvalidTypeException.class, () -> AccessPolicyHelper.toPolicy("{\"Statement\":"));
  }

  @Test
  public void validateChecksEveryRule() throws Exception {
    AccessPolicyHelper.validate(POLICY, "us-east-1", "123456789012", "movies");
    // Each pair is the text to find and its replacement: wrong region, blob service, a cs:search
    // action, NotIpAddress, a UserAgent key and a /40 prefix. The found text must occur in POLICY,
    // or nothing is replaced, the policy stays valid and assertThrows fails.
    String[][] broken = { { "us-east-1", "eu-west-1" }, { ":doc/", ":blob/" }, { "'Action':'*'", "'Action':'cs:search'" },
        { "IpAddress", "NotIpAddress" }, { "aws:SourceIp", "aws:UserAgent" }, { "10.0.0.0/8", "10.0.0.0/40" } };
    for (String[] change : broken) {
      // Both sides go through json so that their quotes match the policy text.
      String policy = POLICY.replace(json(change[0]), json(change[1]));
      assertThrows(change[1], CSInvalidTypeException.class,
          () -> AccessPolicyHelper.validate(policy, "us-east-1", "123456789012", "movies"));
    }
  }

  @Test
  public void buildAccessPolicyInBothForms() throws Exception {
    // The IPs are in the opposite order from POLICY, so the equivalence check below shows that
    // order does not matter.
    String built = AccessPolicyHelper.buildAccessPolicy(ArnHelper.Service.doc, ARN, Arrays.asList("10.0.0.0/8", "1.2.3.4"),
        Effect.Allow);
    AccessPolicyHelper.validate(built, "us-east-1", "123456789012", "movies");
    assertTrue(AccessPolicyHelper.isEquivalent(POLICY, built));

    String withPrincipal = json("{'Statement':[" + String.format(STATEMENT, "'Principal':{'AWS':['111','222']},", "'1.2.3.4'")
        + "," + String.format(STATEMENT, "", "'5.6.7.8'").replace("Allow", "Deny") + "]}");
    Set<StatementWrapper> statements = AccessPolicyHelper.getStatementsForPolicy(AccessPolicyHelper.toPolicy(withPrincipal));
    String rebuilt = AccessPolicyHelper.buildAccessPolicy(statements);
    // Rebuilding from the wrappers and reading the result back must give an equal set, principals
    // included.
    assertEquals(statements, AccessPolicyHelper.getStatementsForPolicy(AccessPolicyHelper.toPolicy(rebuilt)));
  }

  @Test
  public void isEquivalentMergesStatementsAndComparesIps() throws Exception {
    // The two IPs split across two otherwise equal statements must still be equivalent to POLICY.
    String split = json("{'Statement':[" + String.format(STATEMENT, "", "'10.0.0.0/8'") + ","
        + String.format(STATEMENT, "", "'1.2.3.4'") + "]}");
    assertTrue(AccessPolicyHelper.isEquivalent(POLICY, split));
    // Changing one of the IPs breaks the equivalence.
    assertFalse(AccessPolicyHelper.isEquivalent(POLICY, split.replace("1.2.3.4", "1.2.3.5")));
    // A policy is not equivalent to an empty one.
    assertFalse(AccessPolicyHelper.isEquivalent(POLICY, ""));
  }

  @Test
  public void findEquivalentStatementIgnoresIps() throws Exception {
    Set<StatementWrapper> statements = AccessPolicyHelper.getStatementsForPolicy(AccessPolicyHelper.toPolicy(POLICY));
    StatementWrapper otherIps = AccessPolicyHelper.getStatementsForPolicy(
        AccessPolicyHelper.toPolicy(POLICY.replace("1.2.3.4", "9.9.9.9"))).iterator().next();
    // The very wrapper from the set is returned, matched on everything but the IPs.
    assertSame(statements.iterator().next(), AccessPolicyHelper.findEquivalentStatement(statements, otherIps));
    StatementWrapper denied = AccessPolicyHelper.getStatementsForPolicy(
        AccessPolicyHelper.toPolicy(POLICY.replace("Allow", "Deny"))).iterator().next();
    // A different effect means no match, so the result is null.
    assertNull(AccessPolicyHelper.findEquivalentStatement(statements, denied));
  }

  private static String json(String s) {
    return s.replace('\'', '"');
  }
}
