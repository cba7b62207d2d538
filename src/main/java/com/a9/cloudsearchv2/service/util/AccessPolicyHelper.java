package com.a9.cloudsearchv2.service.util;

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
import com.a9.cloudsearch.access.util.Resource;
import com.a9.cloudsearch.access.util.ResourceImpl;
import com.a9.cloudsearch.access.util.Statement;
import com.a9.cloudsearch.access.util.TagNames;
import com.a9.cloudsearch.exception.CSInvalidArgumentException;
import com.a9.cloudsearch.exception.CSInvalidTypeException;
import com.a9.cloudsearch.service.util.StatementWrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ContainerNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A class with utilities to manipulate access policies
 */
public class AccessPolicyHelper
{

    private static final Logger logger = Logger.getLogger(AccessPolicyHelper.class);

    /**
     * Enum constant names are lowercase because validateActionForAccessPolicies lowercases the
     * action before calling Enum.valueOf against them.
     */
    public enum Service
    {
        document, search
    }

    /**
     * Convenience method to generate a Policy from a policy document
     *
     * @param policyDocument
     * @return a Policy object
     * @throws CSInvalidTypeException
     */
    public static Policy toPolicy(String policyDocument) throws CSInvalidTypeException
    {
        // A null document throws NullPointerException here. An empty string gives an empty policy
        // without calling the parser.
        if (policyDocument.equals("")) {
            return new PolicyImpl();
        }
        // Any parser failure, checked or unchecked, is rethrown as CSInvalidTypeException, so
        // callers see one exception type.
        try {
            return PolicyParser.getPolicy(policyDocument);
        } catch (Exception e) {
            throw new CSInvalidTypeException("Could not parse policy document: " + e);
        }
    }

    /**
     * Validates an access policy
     *
     * @param policyDocument
     * @param region
     * @param clientId
     * @param domainName
     * @throws CSInvalidTypeException
     */
    public static void validate(String policyDocument, String region, String clientId, String domainName) throws CSInvalidTypeException
    {
        // Every statement must pass all checks; the first failure throws. An empty document has no
        // statements and passes.
        Policy policy = AccessPolicyHelper.toPolicy(policyDocument);
        for (Statement statement : policy.getFragments()) {
            String resource = statement.getResource().getValue();
            // isSpecificResource is true, so a bare "*" resource is rejected and the ARN must name
            // this region, client and domain.
            ArnHelper.validate(resource, region, clientId, domainName, true);
            String actionValue = statement.getAction().getValue();
            validateActionForAccessPolicies(actionValue);
            String conditionName = statement.getCondition().getConditionName();
            // Only the IpAddress condition with the aws:SourceIp key is accepted, and every value
            // must parse as an address or range.
            if (!conditionName.equals(TagNames.IpAddress.tagName())) {
                throw new CSInvalidTypeException("Invalid condition " + conditionName +
                        ". " + TagNames.IpAddress.tagName() + " is the only supported condition.");
            }
            String key = statement.getCondition().getKey();
            if (!key.equals(TagNames.AwsSrcIp.tagName())) {
                throw new CSInvalidTypeException("Invalid condition key " + key +
                        "." + TagNames.AwsSrcIp.tagName() + " is the only supported key.");
            }
            for (String conditionValue : statement.getCondition().getValues()) {
                try {
                    IpFormatter.parse(conditionValue);
                } catch (CSInvalidArgumentException e) {
                    throw new CSInvalidTypeException("Invalid condition value: " + conditionValue, e);
                }
            }
        }
    }

    /**
     * Permitted actions are the wildcard or "cloudsearch:" followed by the wildcard or a service name.
     * Validation needs to ensure the action is of this form.
     */
    private static void validateActionForAccessPolicies(String aspenActionName) throws CSInvalidTypeException
    {
        // Accepts the wildcard, or "cloudsearch:" followed by the wildcard or a Service name. Null
        // and empty are rejected.
        if (StringUtils.isEmpty(aspenActionName)) {
            throw new CSInvalidTypeException("Invalid action to be used with access policies.");
        }
        if (TagNames.WildCard.tagName().equals(aspenActionName)) {
            return;
        }
        // The (?i) flag and the lowercasing below make the check case-insensitive, so
        // "CloudSearch:Search" passes as search.
        Pattern p = Pattern.compile("(?i)cloudsearch:(.*)");
        Matcher m = p.matcher(aspenActionName);
        if (!m.matches()) {
            throw new CSInvalidTypeException("Invalid action '" + aspenActionName +
                    "' to be used with access policies.");
        }
        String action = m.group(1).toLowerCase();
        if (TagNames.WildCard.tagName().equals(action)) {
            return;
        }
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant; that is
        // how an unknown service is detected.
        try {
            Enum.valueOf(Service.class, action);
        } catch (IllegalArgumentException e) {
            throw new CSInvalidTypeException("Invalid action '" + aspenActionName +
                    "' to be used with access policies.");
        }
    }

    /**
     * Convenience method to build a policy from a range of CIDRs given an
     * effect
     */
    public static String buildAccessPolicy(
            Service service, String res, Collection<String> ips, Effect effect)
            throws JsonProcessingException, IOException
    {
        Builder builder = new JSONBuilder();
        Resource resource = new ResourceImpl(res);
        Condition condition = new ConditionImpl(TagNames.IpAddress.tagName(), TagNames.AwsSrcIp.tagName(), ips);
        // The action is always the wildcard, so the statement covers every action on the resource.
        Action action = new ActionImpl(TagNames.WildCard.tagName());

        builder.newPolicy();
        builder.newStatement();
        builder.addStatementEffect(effect);
        builder.addStatementAction(action);
        builder.addStatementResource(resource);
        builder.addStatementCondition(condition);

        // The serialized policy passes through makeAllIpsCollections so a single IP is stored as
        // an array.
        return makeAllIpsCollections(builder.serialize());
    }

    /**
     * Convert a list of statement wrappers into a policy
     *
     * @param statements
     * @return JSON string for the policy
     * @throws JsonProcessingException
     * @throws IOException
     */
    public static String buildAccessPolicy(Collection<StatementWrapper> statements)
            throws JsonProcessingException, IOException
    {
        Builder builder = new JSONBuilder();
        builder.newPolicy();

        // Each wrapper becomes its own statement; wrappers sharing resource, action and effect are
        // not merged here.
        for (StatementWrapper s : statements) {
            Resource resource = new ResourceImpl(s.getResource());
            Condition condition = new ConditionImpl(TagNames.IpAddress.tagName(), TagNames.AwsSrcIp.tagName(), s.getIps());
            Action action = new ActionImpl(s.getAction());

            builder.newStatement();
            builder.addStatementResource(resource);
            builder.addStatementEffect(s.getEffect());
            builder.addStatementCondition(condition);
            builder.addStatementAction(action);
        }

        return makeAllIpsCollections(builder.serialize());
    }

    /**
     * Make sure all IpAddresses are persisted as arrays.
     *
     * @param policy
     * @throws JsonProcessingException
     * @throws IOException
     */
    private static String makeAllIpsCollections(String policy) throws JsonProcessingException, IOException
    {
        logger.debug("makeAllIpsCollections called with policy: " + policy);
        ObjectMapper mapper = new ObjectMapper();
        // Expects every statement to have Condition.IpAddress."aws:SourceIp". A missing node makes
        // get return null and the loop throws NullPointerException.
        JsonNode root = mapper.readTree(policy);
        JsonNode stmtArray = root.get("Statement");
        for (JsonNode stmtNode : stmtArray) {
            JsonNode condition = stmtNode.get("Condition");
            JsonNode ipAddress = condition.get("IpAddress");
            JsonNode awsIp = ipAddress.get("aws:SourceIp");
            if (awsIp.isTextual()) {
                //remove all children
                ((ContainerNode) ipAddress).removeAll();
                // awsIp was read before the removal, so its text can still be read from the
                // detached node.
                String ip = awsIp.getValueAsText();
                ArrayNode n = ((ObjectNode) ipAddress).putArray("aws:SourceIp");
                n.add(ip);
            }
        }
        StringWriter writer = new StringWriter();
        mapper.writeTree(new JsonFactory().createJsonGenerator(writer), root);
        String policyOut = writer.toString();
        logger.debug("makeAllIpsCollections return policy: " + policyOut);
        return policyOut;
    }

    /**
     * Tests if the two sets of statement wrapper have equivalent content.
     *
     * @param originalStatements
     * @param newStatements
     * @return whether or not the statements are equivalent
     */
    public static boolean isEquivalent(
            Set<StatementWrapper> originalStatements,
            Set<StatementWrapper> newStatements)
    {
        return hasIdenticalStatements(originalStatements, newStatements);
    }

    /**
     * Tests if the two policy documents have equivalent content.
     *
     * @param originalPolicyDocument
     * @param newPolicyDocument
     * @return whether or not the statements are basically the same
     */
    public static boolean isEquivalent(
            String originalPolicyDocument,
            String newPolicyDocument)
            throws CSInvalidTypeException
    {
        Set<StatementWrapper> originalPolicyStatements =
                getStatementsForPolicy(toPolicy(originalPolicyDocument));
        Set<StatementWrapper> newPolicyStatements =
                getStatementsForPolicy(toPolicy(newPolicyDocument));

        return isEquivalent(originalPolicyStatements, newPolicyStatements);
    }

    /**
     * Check if two groups of statements describe the same statements.
     * They might be in a different order, or they might use distinct statements to allow different CIDR ranges
     * to hit the service with the same resource/action/effect. But the statements are the same.
     *
     * @param originalStatements
     * @param newStatements
     * @return true if both groups of statements describe the same use cases.
     */
    private static boolean hasIdenticalStatements(Collection<StatementWrapper> originalStatements, 
            Collection<StatementWrapper> newStatements) {

        Map<String, SortedSet<String>> originalStatementsMap = getStatementMap(originalStatements);
        Map<String, SortedSet<String>> newStatementsMap = getStatementMap(newStatements);

        // Both maps are TreeMaps of TreeSets, so statement order, IP order and duplicate IPs do
        // not affect the result.
        return originalStatementsMap.equals(newStatementsMap);
    }

    /**
     * Put a set of statements into a map keyed by a string with resource-action-effect identifying them.
     * The list of allowed ip ranges are merged for each identifier key.
     *
     * @param statements
     * @return a map of all the statements.
     */
    private static Map<String, SortedSet<String>> getStatementMap(Collection<StatementWrapper> statements) {

        // Example: two statements with the same resource, action and effect, with IPs {b} and {a},
        // merge into one key mapped to {a, b}. Empty input gives an empty map.
        Map<String, SortedSet<String>> statementMap = new TreeMap<String, SortedSet<String>>();

        for (StatementWrapper statement : statements) {

            String statementId = getStatementIdentifier(statement);
            SortedSet<String> existing = statementMap.get(statementId);
            if (existing == null) {
                existing = new TreeSet<String>();
                statementMap.put(statementId, existing);
            }
            existing.addAll(statement.getIps());
        }
        return statementMap;
    }

    /**
     * A string built off some statements fields to identify the statement.
     * All statements with the same identifier can be merged.
     * @param statement
     */
    private static String getStatementIdentifier(StatementWrapper statement) {

        // The key has the form resource::action::effect. The IPs are left out so they can be
        // merged under one key.
        StringBuilder sb = new StringBuilder();
        sb.append(statement.getResource());
        sb.append("::");
        sb.append(statement.getAction());
        sb.append("::");
        sb.append(statement.getEffect());
        return sb.toString();
    }

    /**
     * Look in this collection of statements for one equivalently to the one passed in.
     *
     * @param statements statements to search
     * @param toFind statement to match
     * @return the matching statement, or null if none matches
     */
    public static StatementWrapper findEquivalentStatement(
            Collection<StatementWrapper> statements, StatementWrapper toFind)
    {
        // Returns the first match in iteration order, ignoring IPs. Returns null for an empty
        // collection.
        Iterator<StatementWrapper> it = statements.iterator();
        while (it.hasNext()) {
            StatementWrapper entry = it.next();
            if (entry.equalsIgnoreIps(toFind)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns a StatementWrapper of the statements in a policy
     *
     * @param policy
     * @return a StatementWrapper of the statements in a policy
     */
    public static Set<StatementWrapper> getStatementsForPolicy(Policy policy)
    {
        // A HashSet keeps only one of any statements that are equal under StatementWrapper.equals.
        Set<StatementWrapper> statementWrappers = new HashSet<StatementWrapper>();
        for (Statement statement : policy.getFragments()) {
            statementWrappers.add(new StatementWrapper(statement));
        }
        return statementWrappers;
    }

    /**
     * Return the service list.
     *
     * @return the hardcoded service list
     */
    public final static List<String> getServices()
    {
        // Returns a new list on each call, in enum declaration order: document, search.
        List<String> services = new LinkedList<String>();
        for (Service service : Service.values()) {
            services.add(service.toString());
        }
        return services;
    }
}
