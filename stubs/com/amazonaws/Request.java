// Stand-in for the SDK's com.amazonaws.Request: only the members that CSDataUploader and the
// stand-in AWS4Signer call. The SDK itself is not used.
package com.amazonaws;

import com.amazonaws.http.HttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * An HTTP request to be signed and then sent.
 */
public interface Request<T> {

  void addHeader(String name, String value);

  Map<String, String> getHeaders();

  void setHttpMethod(HttpMethodName httpMethod);

  HttpMethodName getHttpMethod();

  void setEndpoint(URI endpoint);

  URI getEndpoint();

  void setResourcePath(String resourcePath);

  String getResourcePath();

  void setContent(InputStream content);

  InputStream getContent();

  Map<String, String> getParameters();
}
