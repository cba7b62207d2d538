// Stand-in for the SDK's com.amazonaws.auth.AWSCredentials, which the library's caller
// implements. The SDK itself is not used.
package com.amazonaws.auth;

public interface AWSCredentials {

  String getAWSAccessKeyId();

  String getAWSSecretKey();
}
