/*
 * Reads 2011-style ARNs with a single regex, either to compare region, client id and domain with
 * expected values or to map the service part onto the Service enum. Both paths go through match,
 * which throws CSInvalidTypeException unless the whole string fits. Groups read after a match are
 * therefore never null, though they may be empty.
 */
package com.a9.cloudsearch.service.util;

import com.a9.cloudsearch.exception.CSInvalidTypeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks ARNs of the 2011 API, of the form arn:aws:cs:<region>:<client-id>:<service>/<domain>.
 */
public class ArnHelper {
  public enum Service {
    doc, search
  }

  public final static String vendorCode = "cs";
  /**
   * For "arn:aws:cs:us-east-1:123:doc/movies", group 1 is us-east-1, group 2 is 123, group 3 is
   * doc (no colon or slash) and group 4 is movies. Group 4 takes everything after the first slash,
   * slashes included.
   */
  private final static Pattern arnPattern = Pattern.compile("arn:aws:" + vendorCode + ":([^:]*):([^:]*):([^:/]*)/(.*)");

  public static void validate(String arn, String region, String clientId, String domainName)
      throws CSInvalidTypeException {
    // The service part is not compared here, so doc and search ARNs both pass.
    Matcher m = match(arn);
    validateArnSubstring(arn, "region", m.group(1), region);
    validateArnSubstring(arn, "client-id", m.group(2), clientId);
    validateArnSubstring(arn, "domain name", m.group(4), domainName);
  }

  /**
   * Returns the service that the ARN names.
   */
  public static Service getService(String arn) throws CSInvalidTypeException {
    String service = match(arn).group(3);
    try {
      // valueOf is case-sensitive, so only "doc" and "search" map and "Doc" is rejected.
      return Service.valueOf(service);
    } catch (IllegalArgumentException e) {
      throw new CSInvalidTypeException("Invalid service " + service + " in arn " + arn, e);
    }
  }

  private static Matcher match(String arn) throws CSInvalidTypeException {
    Matcher m = arnPattern.matcher(arn);
    if (!m.matches()) {
      throw new CSInvalidTypeException("The arn " + arn + " does not match regex " + arnPattern.pattern());
    }
    return m;
  }

  private static void validateArnSubstring(String arn, String substringType, String received, String expected)
      throws CSInvalidTypeException {
    // Exact, case-sensitive comparison.
    if (!received.equals(expected)) {
      throw new CSInvalidTypeException("Invalid " + substringType + " " + received + " in arn " + arn +
          ". Expected: " + expected);
    }
  }
}
