// Stand-in for the SDK's com.amazonaws.DefaultRequest: a plain holder of the request's parts.
// The SDK itself is not used.
package com.amazonaws;

import com.amazonaws.http.HttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a request's parts in plain fields and insertion-ordered maps.
 */
public class DefaultRequest<T> implements Request<T> {

  // kept as given: the stand-in signer takes its service name from setServiceName
  private final String serviceName;
  private final Map<String, String> headers = new LinkedHashMap<String, String>();
  private final Map<String, String> parameters = new LinkedHashMap<String, String>();
  /**
   * Null until set, unlike the SDK's DefaultRequest, which starts at POST.
   */
  private HttpMethodName httpMethod;
  private URI endpoint;
  private String resourcePath;
  private InputStream content;

  public DefaultRequest(String serviceName) {
    this.serviceName = serviceName;
  }

  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHttpMethod(HttpMethodName httpMethod) {
    this.httpMethod = httpMethod;
  }

  public HttpMethodName getHttpMethod() {
    return httpMethod;
  }

  public void setEndpoint(URI endpoint) {
    this.endpoint = endpoint;
  }

  public URI getEndpoint() {
    return endpoint;
  }

  public void setResourcePath(String resourcePath) {
    this.resourcePath = resourcePath;
  }

  public String getResourcePath() {
    return resourcePath;
  }

  public void setContent(InputStream content) {
    this.content = content;
  }

  public InputStream getContent() {
    return content;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }
}
