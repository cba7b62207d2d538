// Stand-in for the SDK's com.amazonaws.http.HttpMethodName. The SDK itself is not used.
package com.amazonaws.http;

public enum HttpMethodName {
  POST
}
