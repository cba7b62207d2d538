/*
 * Builds and checks CloudSearch domain ARNs of the form
 * arn:aws:cloudsearch:region:client:domain/name. getArn fills the shared format string, while
 * validate matches an ARN against the shared pattern and compares each captured part with its
 * expected value, throwing CSInvalidTypeException on the first mismatch.
 */
package com.a9.cloudsearchv2.service.util;

import com.a9.cloudsearch.exception.CSInvalidTypeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArnHelper
{
    public final static String vendorCode = "cloudsearch";
    private final static String arnFormat = "arn:aws:" + vendorCode + ":%s:%s:domain/%s";
    private final static Pattern arnPattern = Pattern.compile("arn:aws:" + vendorCode + ":(.*):(.*):domain/(.*)");

    public final static String getArn(String region, String clientId, String domainName)
    {
        return String.format(arnFormat, region, clientId, domainName);
    }

    public static void validate(String arn, String region, String clientId, String domainName)
            throws CSInvalidTypeException
    {
        validate(arn, region, clientId, domainName, false /*isSpecificResource*/);
    }

    public static void validate(
            String arn, String region, String clientId, String domainName,
            boolean isSpecificResource)
            throws CSInvalidTypeException
    {
        // A bare "*" passes only when isSpecificResource is false; AccessPolicyHelper.validate
        // passes true, so policy statements must name a full ARN.
        if (!isSpecificResource && arn.equals("*")) {
            return;
        }
        Matcher m = arnPattern.matcher(arn);
        if (!m.matches()) {
            throw new CSInvalidTypeException("The arn " + arn + " does not match regex " +
                    arnPattern.pattern());
        }
        // Parts are checked as region, then client-id, then domain name, and the first mismatch
        // throws.
        validateArnSubstring(arn, "region", m.group(1), region);
        validateArnSubstring(arn, "client-id", m.group(2), clientId);
        validateArnSubstring(arn, "domain name", m.group(3), domainName);
    }

    private static void validateArnSubstring(
            String arn,
            String substringType,
            String received,
            String expected)
            throws CSInvalidTypeException
    {
        // Exact, case-sensitive comparison.
        if (!received.equals(expected)) {
            throw new CSInvalidTypeException("Invalid " + substringType +
                    " " + received + " in arn " + arn +
                    ". Expected: " + expected);
        }
    }
}
