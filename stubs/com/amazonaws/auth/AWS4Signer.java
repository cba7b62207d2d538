// Stand-in for the SDK's com.amazonaws.auth.AWS4Signer. It signs for real with Signature
// Version 4, handing the computation on to uk.co.lucasweb:aws-v4-signer-java. The SDK itself
// is not used.
package com.amazonaws.auth;

import com.amazonaws.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;
import uk.co.lucasweb.aws.v4.signer.hash.Base16;

public class AWS4Signer {

  private String serviceName;
  private String regionName;

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void setRegionName(String regionName) {
    this.regionName = regionName;
  }

  /**
   * Adds the X-Amz-Date, X-Amz-Content-Sha256 and Authorization headers to the request. The
   * content is read to hash it and then reset, so it can still be sent.
   */
  public void sign(Request<?> request, AWSCredentials credentials) {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String amzDate = format.format(new Date());
    String payloadHash = hashContent(request.getContent());

    // the Host that HttpURLConnection sends: the port only when it is not the scheme's default
    URI endpoint = request.getEndpoint();
    int port = endpoint.getPort();
    boolean defaultPort = port == -1 || port == ("https".equals(endpoint.getScheme()) ? 443 : 80);
    String host = defaultPort ? endpoint.getHost() : endpoint.getHost() + ":" + port;

    Map<String, String> signed = new HashMap<String, String>(request.getHeaders());
    signed.put("Host", host);
    signed.put("X-Amz-Date", amzDate);
    signed.put("X-Amz-Content-Sha256", payloadHash);
    Signer.Builder builder = Signer.builder()
        .awsCredentials(new AwsCredentials(credentials.getAWSAccessKeyId(), credentials.getAWSSecretKey()))
        .region(regionName);
    for (Map.Entry<String, String> header : signed.entrySet()) {
      builder.header(header.getKey(), header.getValue());
    }
    HttpRequest httpRequest = new HttpRequest(request.getHttpMethod().name(),
        URI.create(endpoint + request.getResourcePath()));

    request.addHeader("X-Amz-Date", amzDate);
    request.addHeader("X-Amz-Content-Sha256", payloadHash);
    request.addHeader("Authorization", builder.build(httpRequest, serviceName, payloadHash).getSignature());
  }

  private static String hashContent(InputStream content) {
    try {
      content.mark(Integer.MAX_VALUE);
      byte[] bytes = IOUtils.toByteArray(content);
      content.reset();
      return Base16.encode(MessageDigest.getInstance("SHA-256").digest(bytes)).toLowerCase();
    } catch (IOException e) {
      throw new IllegalStateException("Could not read the request content to sign it", e);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
