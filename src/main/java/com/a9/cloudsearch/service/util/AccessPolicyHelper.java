/*
 * Converts access-policy JSON to and from Policy objects, validates it, and compares two policies
 * for equivalence. toPolicy feeds both validate and the string form of isEquivalent. Both
 * buildAccessPolicy variants assemble statements through a JSONBuilder and pass the serialized
 * text through makeAllIpsCollections, which rewrites each lone source IP into a one-element array.
 * Equivalence goes from a Policy to a set of StatementWrapper objects, then to a map keyed by
 * resource, action and effect whose values are the merged, sorted IP sets. The class keeps no
 * state besides its logger, so its calls can be made in any order.
 */
package com.a9.cloudsearch.service.util;

import com.a9.cloudsearch.access.util.Action;
import com.a9.cloudsearch.access.util.ActionImpl;
import com.a9.cloudsearch.access.util.Builder;
import com.a9.cloudsearch.access.util.Condition;
import com.a9.cloudsearch.access.util.ConditionImpl;
import com.a9.cloudsearch.access.util.Effect;
import com.a9.cloudsearch.access.util.IpFormatter;
import com.a9.cloudsearch.access.util.JSONBuilder;
import com.a9.cloudsearch.access.util.Policy;
import com.a9.cloudsearch.access.util.PolicyImpl;
import com.a9.cloudsearch.access.util.PolicyParser;
import com.a9.cloudsearch.access.util.Principal;
import com.a9.cloudsearch.access.util.PrincipalImpl;
import com.a9.cloudsearch.access.util.Resource;
import com.a9.cloudsearch.access.util.ResourceImpl;
import com.a9.cloudsearch.access.util.Statement;
import com.a9.cloudsearch.access.util.TagNames;
import com.a9.cloudsearch.exception.CSInvalidArgumentException;
import com.a9.cloudsearch.exception.CSInvalidTypeException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ContainerNode;
import org.codehaus.jackson.node.ObjectNode;

public class AccessPolicyHelper {
  private static final Logger logger = Logger.getLogger(AccessPolicyHelper.class);

  /**
   * Converts a policy document string (output from CloudSearch) into a Policy object
   * @param policyDocument - the doc from CloudSearch to convert
   * @return converted policy
   * @throws CSInvalidTypeException if there is a parse error
   */
  public static Policy toPolicy(String policyDocument) throws CSInvalidTypeException {
    // CS service returns empty string when there are no policies
    if (policyDocument.equals("")) {
      // An empty document yields an empty PolicyImpl rather than a parse error; a null document is
      // not handled here and throws NullPointerException from equals.
      return new PolicyImpl();
    }
    
    try {
      return PolicyParser.getPolicy(policyDocument);
    } catch (CSInvalidTypeException e) {
      // Already the declared type, so it is rethrown unchanged instead of being wrapped a second
      // time.
      throw e;
    } catch (Exception e) {
      // Any other parser failure, checked or runtime, becomes a CSInvalidTypeException whose
      // message carries the original exception's text; the cause itself is not attached.
      throw new CSInvalidTypeException("Could not parse policy document: " + e);
    }
  }

  /**
   * Validates a policy document
   * @param policyDocument JSON policy document
   * @param region Current region (ex: JUNIT)
   * @param clientId The client's CS client id
   * @param domainName The CS domain
   * @throws CSInvalidTypeException if there is a parse error
   */
  public static void validate(String policyDocument, String region, String clientId, String domainName)
      throws CSInvalidTypeException {
    Policy policy = toPolicy(policyDocument);
    // Each statement must pass every check below, and the first failure aborts with an exception;
    // a policy with zero statements passes.
    for (Statement statement : policy.getFragments()) {
      // Ensure the statements refer to valid resources
      String resource = statement.getResource().getValue();

      ArnHelper.validate(resource, region, clientId, domainName);
      ArnHelper.getService(resource);

      // Ensure the actions are valid
      String actionValue = statement.getAction().getValue();
      // Only the wildcard action is accepted, so any specific action is rejected.
      if (!actionValue.equals(TagNames.WildCard.tagName())) {
        throw new CSInvalidTypeException("Invalid action " + actionValue + ". " +
                                             "Should be " + TagNames.WildCard.tagName());
      }

      // Ensure the condition is valid
      String conditionName = statement.getCondition().getConditionName();
      if (!conditionName.equals(TagNames.IpAddress.tagName())) {
        throw new CSInvalidTypeException("Invalid condition " + conditionName + ". " +
                                             TagNames.IpAddress.tagName() + " is the only supported condition.");
      }

      // Ensure key is valid
      String key = statement.getCondition().getKey();
      // Together with the condition-name check above, a statement passes only if its condition is
      // exactly IpAddress on aws:SourceIp.
      if (!key.equals(TagNames.AwsSrcIp.tagName())) {
        throw new CSInvalidTypeException("Invalid condition key " + key + "." +
                                             TagNames.AwsSrcIp.tagName() + " is the only supported key.");
      }

      // Make sure the IPs are valid (will throw CSInvalidArgumentEx if not)
      for (String conditionValue : statement.getCondition().getValues()) {
        try {
          // Each value is parsed only to prove it is a well-formed IP; the parsed result is
          // discarded, and the parser's exception is rethrown as the type this method declares,
          // with the cause kept.
          IpFormatter.parse(conditionValue);
        } catch (CSInvalidArgumentException e) {
          throw new CSInvalidTypeException("Invalid condition value: " + conditionValue, e);
        }
      }
    }
  }

  /**
   * @param res -
  *            Resource
   * @param ips -
  *            IP addresses to limit access to
   * @param effect -
   *            Effect to apply to this statement
   * @return - JSON Formatted String representing the policy
   * @throws IOException 
   * @throws JsonProcessingException 
   */
  public static String buildAccessPolicy(ArnHelper.Service service, String res, Collection<String> ips, Effect effect) throws JsonProcessingException, IOException {
    Builder builder = new JSONBuilder();
    Resource resource = new ResourceImpl(res);
    // The single statement always restricts access by source IP, using the given collection as its
    // list of values.
    Condition condition = new ConditionImpl(TagNames.IpAddress.tagName(),
        TagNames.AwsSrcIp.tagName(), ips);
    Action action = new ActionImpl(TagNames.WildCard.tagName());

    builder.newPolicy();
    builder.newStatement();
    builder.addStatementEffect(effect);
    builder.addStatementAction(action);
    builder.addStatementResource(resource);
    builder.addStatementCondition(condition);
    // A lone IP may come out of the builder as a plain string, so the output is normalized to
    // arrays before it is returned.
    return makeAllIpsCollections(builder.serialize());
  }
  
  /**
   * Builds one statement per wrapper, in the collection's iteration order; a wrapper with null
   * principals gives the builder a null principal, while every statement gets an
   * IpAddress/aws:SourceIp condition.
   */
  public static String buildAccessPolicy(Collection<StatementWrapper> statements) throws JsonProcessingException, IOException {
    Builder builder = new JSONBuilder();

    builder.newPolicy();
    for (StatementWrapper s : statements) {
      Resource resource = new ResourceImpl(s.getResource());
      Principal principal = s.getPrincipals() == null ? null : new PrincipalImpl(TagNames.PrincipalTypeAWS.tagName(),
          s.getPrincipals());
      Condition condition = new ConditionImpl(TagNames.IpAddress.tagName(),
          TagNames.AwsSrcIp.tagName(), s.getIps());
      Action action = new ActionImpl(s.getAction());
      builder.newStatement();
      builder.addStatementResource(resource);
      builder.addStatementPrincipal(principal);
      builder.addStatementEffect(s.getEffect());
      builder.addStatementCondition(condition);
      builder.addStatementAction(action);
    }
    return makeAllIpsCollections(builder.serialize());
  }
  
  private static String makeAllIpsCollections(String policy) throws JsonProcessingException, IOException {
    logger.debug("makeAllIpsCollections called with policy: " + policy);
    //parse policy into node tree
    ObjectMapper mapper = new ObjectMapper();
    JsonNode root = mapper.readTree(policy);
    JsonNode stmtArray = root.get("Statement");
    // loop over all statements
    for (JsonNode stmtNode : stmtArray) {
      JsonNode condition = stmtNode.get("Condition");
      JsonNode ipAddress = condition.get("IpAddress");
      JsonNode awsIp = ipAddress.get("aws:SourceIp");
      //if they aren't already in an array
      if (awsIp.isTextual()) {
        //remove the text item
        ((ContainerNode) ipAddress).removeAll();
        // awsIp was fetched before removeAll, so its text is still readable here; removeAll clears
        // every field of the IpAddress object, so only aws:SourceIp remains once the array is put
        // back.
        String ip = awsIp.getValueAsText();
        //and replace it with an array node
        ArrayNode n = ((ObjectNode) ipAddress).putArray("aws:SourceIp");
        //add in the ip
        n.add(ip);
      }
    }
    //serialize the policy back out to a string
    StringWriter writer = new StringWriter();
    // The modified tree is written with a fresh generator, so the result is compact JSON whose
    // spacing may differ from the builder's output.
    mapper.writeTree(new JsonFactory().createJsonGenerator(writer), root);
    String policyOut = writer.toString();
    logger.debug("makeAllIpsCollections return policy: " + policyOut);
    return policyOut;
  }

  /**
   * Equivalence ignores how IPs are split across statements: IPs {a} and {b} in two statements
   * that share resource, action and effect equal one such statement with {a, b}.
   */
  public static boolean isEquivalent(Set<StatementWrapper> originalStatements, Set<StatementWrapper> newStatements) {
    return hasIdenticalStatements(originalStatements, newStatements);    
  }
  
  /**
   * Both documents go through toPolicy, so two empty strings compare equal and a malformed
   * document throws CSInvalidTypeException.
   */
  public static boolean isEquivalent(String originalPolicyDocument, String newPolicyDocument) throws CSInvalidTypeException {
    Set<StatementWrapper> originalPolicyStatements = getStatementsForPolicy(toPolicy(originalPolicyDocument));
    Set<StatementWrapper> newPolicyStatements = getStatementsForPolicy(toPolicy(newPolicyDocument));
    
    return isEquivalent(originalPolicyStatements, newPolicyStatements);
  }
  
  private static boolean hasIdenticalStatements(Collection<StatementWrapper> originalStatements, Collection<StatementWrapper> newStatements) {
    Map<String,SortedSet<String>> originalStatementsMap = getStatementMap(originalStatements);
    Map<String,SortedSet<String>> newStatementsMap = getStatementMap(newStatements);
    
    // Map and set equality compare contents only, so neither statement order nor IP order affects
    // the result.
    return originalStatementsMap.equals(newStatementsMap);
  }
  
  private static Map<String, SortedSet<String>> getStatementMap(Collection<StatementWrapper> statements) {
    Map<String,SortedSet<String>> statementMap = new TreeMap<String, SortedSet<String>>();
    for (StatementWrapper statement : statements) {
      // Principals and condition names are not part of this key, so statements that differ only in
      // those are merged.
      String statementId = getStatementIdentifier(statement);
      SortedSet<String> existing = statementMap.get(statementId);
      if (existing == null) {
        existing = new TreeSet<String>();
        statementMap.put(statementId, existing);
      }
      
      // All IP lists under one key merge into a single sorted set, so an IP repeated within or
      // across statements counts once.
      existing.addAll(statement.getIps());      
    }
    
    return statementMap;
  }
  
  private static String getStatementIdentifier(StatementWrapper statement) {
    StringBuilder sb = new StringBuilder();
    sb.append(statement.getResource());
    sb.append("::");
    sb.append(statement.getAction());
    sb.append("::");
    // String.valueOf turns a null effect into the text null instead of throwing, and StringBuilder
    // does the same for a null resource or action.
    sb.append(String.valueOf(statement.getEffect()));
    
    return sb.toString();
  }
  
  /**
   * Returns the first entry, in the collection's iteration order, that equalsIgnoreIps the target,
   * or null when none matches.
   */
  public static StatementWrapper findEquivalentStatement(Collection<StatementWrapper> statements, StatementWrapper toFind) {
    for (Iterator<StatementWrapper> it = statements.iterator(); it.hasNext();) {
      StatementWrapper entry = it.next();
      if (entry.equalsIgnoreIps(toFind)) {
        return entry;
      }
    }
    
    return null;
  }
  
  public static Set<StatementWrapper> getStatementsForPolicy(Policy policy) {
    // Because this is a HashSet, statements whose wrappers are equal under StatementWrapper's
    // equals and hashCode collapse into one entry.
    Set<StatementWrapper> statementWrappers = new HashSet<StatementWrapper>();
    for (Statement statement : policy.getFragments()) {
      statementWrappers.add(new StatementWrapper(statement));
    }
    
    return statementWrappers;
  }
}
