/*
 * Checks that getArn builds arn:aws:cloudsearch:<region>:<client-id>:domain/<domain>, and that
 * validate accepts a matching ARN. It also checks that the four-argument validate accepts "*",
 * while passing true as a fifth argument makes "*" throw.
 */
package com.a9.cloudsearchv2.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.a9.cloudsearch.exception.CSInvalidTypeException;

import org.junit.Test;

public class ArnHelperTest {

  @Test
  public void getArnBuildsADomainArn() {
    assertEquals("arn:aws:cloudsearch:us-east-1:123456789012:domain/movies",
        ArnHelper.getArn("us-east-1", "123456789012", "movies"));
  }

  @Test
  public void validateChecksFormAndParts() throws Exception {
    String arn = ArnHelper.getArn("us-east-1", "123456789012", "movies");
    ArnHelper.validate(arn, "us-east-1", "123456789012", "movies");
    ArnHelper.validate(arn, "us-east-1", "123456789012", "movies", true);
    ArnHelper.validate("*", "us-east-1", "123456789012", "movies");
    assertThrows(CSInvalidTypeException.class, () -> ArnHelper.validate("*", "us-east-1", "123456789012", "movies", true));
    // A region differing from the one in the ARN is rejected.
    assertThrows(CSInvalidTypeException.class, () -> ArnHelper.validate(arn, "eu-west-1", "123456789012", "movies"));
    // Domain comparison is case-sensitive, so Movies does not match movies.
    assertThrows(CSInvalidTypeException.class, () -> ArnHelper.validate(arn, "us-east-1", "123456789012", "Movies"));
    // A 2011-style ARN, with vendor cs and service doc, fails the 2013 check.
    assertThrows(CSInvalidTypeException.class,
        () -> ArnHelper.validate("arn:aws:cs:us-east-1:123456789012:doc/movies", "us-east-1", "123456789012", "movies"));
  }
}
