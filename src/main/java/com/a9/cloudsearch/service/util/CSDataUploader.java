/*
 * Posts a document batch over HTTP to a CloudSearch document endpoint and returns the response
 * body, retrying on connection failures. The sendWithRetry overloads fill in a default read
 * timeout and no overall time limit, buffer any input stream into a byte array, and reach the core
 * loop, which replays those bytes through sendData on each attempt. sendData opens either a plain
 * connection or, when credentials were given at construction, one signed with AWS Signature
 * Version 4, then writes the body. It ends in a retryable exception, a plain IOException, or a
 * returned body. The only state is the credentials, fixed once an instance is built.
 */
package com.a9.cloudsearch.service.util;

import com.a9.cloudsearch.exception.CSConnectionException;
import com.a9.cloudsearch.exception.CSRetryableConnectionException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class CSDataUploader {

  private Logger log = Logger.getLogger(CSDataUploader.class);
  /**
   * Size in bytes, 51200, of the buffer around the connection's output stream, so the
   * byte-at-a-time copy in sendData does not reach the socket per byte.
   */
  private int OUTPUT_STREAM_BUFFER_SIZE = 50 * 1024;
  /**
   * Default read timeout in milliseconds, 180000 or three minutes, used by the overloads that take
   * no readTimeout.
   */
  private int INPUT_STREAM_READ_TIMEOUT = 180000;
  /**
   * When null, requests are sent unsigned; otherwise each request is signed with these
   * credentials.
   */
  private AWSCredentials creds = null;

  public CSDataUploader() {

  }
  
  public CSDataUploader(AWSCredentials creds) {
    this.creds = creds;
  }

  public String sendWithRetry(String endpointUrl, InputStream streamData, String format, int retryAttempts,
                              int baseSleep, int readTimeout, String userAgent, long repeatedPublishToCSTimeout)
      throws IOException, InterruptedException {

    // The whole stream is read into memory so every retry can resend the same bytes; the stream is
    // read to its end but not closed here.
    byte[] inputStreamByteArray = getByteArrayFromInputStream(streamData);
    return sendWithRetry(endpointUrl, inputStreamByteArray, format, retryAttempts, baseSleep, readTimeout, userAgent,
        repeatedPublishToCSTimeout);

  }


  public String sendWithRetry(String endpointUrl, byte[] streamByteArray, String format, int retryAttempts,
                              int baseSleep, int readTimeout, String userAgent, long repeatedPublishToCSTimeout)
      throws InterruptedException {
    log.debug("End point URL: " + endpointUrl);

    // retryAttempts counts retries after the first try, so up to retryAttempts + 1 sends happen
    // unless the overall timeout ends the loop sooner.
    int retries = 0;
    int curSleepMillis = baseSleep;
    long startTime = System.currentTimeMillis();
    while (true) {
      try {
        // A fresh ByteArrayInputStream per attempt restarts the body from its first byte.
        return sendData(endpointUrl, new ByteArrayInputStream(streamByteArray), format, readTimeout, userAgent);
      } catch (Throwable e) {
        // Only the types accepted by isRetryable lead to another attempt; anything else, including
        // a plain IOException from writing the body, is wrapped and thrown at once.
        if (!isRetryable(e)) {
          throw new RuntimeException("Failed uploading data", e);
        }

        // stop retrying once the overall publish timeout (if any) has elapsed
        if (repeatedPublishToCSTimeout != 0
            &&  (System.currentTimeMillis() - startTime) >= repeatedPublishToCSTimeout)
          throw new RuntimeException("Sending data failed after " + retries +
              " retry attempts for a duration of " + repeatedPublishToCSTimeout/1000 + " seconds.", e);


        else if (retries >= retryAttempts) {
          // A zero repeatedPublishToCSTimeout means only this count stops retries; the time limit
          // is checked after a failure and before the sleep, so an attempt can still start after
          // it has passed.
          throw new RuntimeException("Failed after " + retryAttempts +
                                         " retries", e);
        }

        retries++;
        // The delay is baseSleep raised to the retry count: baseSleep 2 gives 2, 4, 8 ms, and
        // baseSleep 100 gives 100, 10000, 1000000 ms. The int cast saturates at Integer.MAX_VALUE,
        // and a baseSleep of 0 or 1 keeps every delay at 0 or 1 ms.
        curSleepMillis = (int)Math.pow(baseSleep, retries);
        // Logs retries 1 to 4 and then every fifth, such as 5, 10, 15, to limit log volume on long
        // retry runs.
        if (retries < 5 || retries % 5 == 0) {
          log.info("Attempt " + retries + " failed with error: " + e.getMessage() +
              "\nSleeping " + curSleepMillis + "ms and retrying.");
        }

        Thread.sleep(curSleepMillis);
      }
    }
  }

  /**
   * A SocketTimeoutException raised while sendData reads the response body is not wrapped there,
   * so it reaches this check directly and is retried.
   */
  private boolean isRetryable(Throwable e) {
    if (e instanceof CSRetryableConnectionException || e instanceof CSConnectionException
        || e instanceof SocketTimeoutException) {
      return true;
    }
    return false;
  }

  private byte[] getByteArrayFromInputStream(InputStream in) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    byte[] buffer = new byte[1024];
    int len;
    // read returns -1 only at end of stream; a zero-length read just loops again.
    while ((len = in.read(buffer)) > -1) {
      outputStream.write(buffer, 0, len);
    }

    outputStream.flush();

    return outputStream.toByteArray();
  }


  public String sendWithRetry(String endpointUrl, InputStream streamData, String format,
                              int retryAttempts, int baseSleep, String userAgent)
      throws IOException, InterruptedException {
    // A zero repeatedPublishToCSTimeout means no overall time limit.
    return sendWithRetry(endpointUrl, streamData, format, retryAttempts, baseSleep,
        INPUT_STREAM_READ_TIMEOUT, userAgent, 0);
  }

  public String sendWithRetry(String endpointUrl, InputStream streamData, String format,
                              int retryAttempts, int baseSleep, int readTimeout, String userAgent)
      throws IOException, InterruptedException {
    return sendWithRetry(endpointUrl, streamData, format, retryAttempts, baseSleep,
        readTimeout, userAgent, 0);
  }

  public String sendWithRetry(String endpointUrl, byte[] streamByteArray, String format, int retryAttempts,
                              int baseSleep, String userAgent, long repeatedPublishToCSTimeout)
      throws IOException, InterruptedException {
    return sendWithRetry(endpointUrl, streamByteArray, format, retryAttempts, baseSleep,
        INPUT_STREAM_READ_TIMEOUT, userAgent, repeatedPublishToCSTimeout);
  }

  /**
   * Makes one attempt without retrying. It returns the body for status 200, and also, without
   * throwing, the error body for any other status below 500, so callers must inspect the text; 5xx
   * and failures while connecting or reading the status become retryable exceptions.
   */
  public String sendData(String endpointUrl, InputStream streamData, String format, int readTimeout,
      String userAgent) throws CSRetryableConnectionException, CSConnectionException, IOException, URISyntaxException {

    HttpURLConnection conn = null;
    DataOutputStream wr = null;

    try {

      if (creds == null) {
        // use no aws sig
        conn = getConnection(endpointUrl, format, userAgent);
      } else {
        conn = getV4SignedConnection(endpointUrl, streamData, format, userAgent, creds);
      }
      conn.setRequestMethod("POST");

      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setReadTimeout(readTimeout);

      // Any IOException while opening the connection or its output stream, timeouts included, is
      // mapped below to CSRetryableConnectionException.
      conn.connect(); // opens connection and throws IOException

      wr = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream(), OUTPUT_STREAM_BUFFER_SIZE));

    } catch (SocketTimeoutException e) {
      throw new CSRetryableConnectionException(e);
    } catch (IOException e) {
      throw new CSRetryableConnectionException(e);
    }

    int readByte;
    InputStream is;
    boolean success;
    try {
      // Copies the body one byte at a time into the buffered stream; close flushes the buffer and
      // completes the request body.
      while ((readByte = streamData.read()) > -1) {
        wr.write(readByte);
      }
      wr.close();
      is = null;
      success = true;
    } catch (SocketTimeoutException e) {
      // A timeout while sending the body is retryable. Other IO errors here propagate as plain
      // IOException. Either way the connection is closed first.
      conn.disconnect();
      throw new CSConnectionException(e);
    } catch (IOException e) {
      conn.disconnect();
      throw e;
    }

    // get response
    try {
      int code = conn.getResponseCode();
      // Only 200 counts as success; any other 2xx, 3xx or 4xx falls to the error branch and is not
      // retried.
      if (code == 200) {
        is = conn.getInputStream();
      } else {
        if (code >= 500) {
          throw new CSConnectionException(code + " " + conn.getResponseMessage());
        }

        // anything else is an error that should not be retried.
        success = false;
        is = conn.getErrorStream();
      }
    } catch (IOException e) {
      throw new CSConnectionException(e);
    }


    String responseString = "";
    // getErrorStream can return null when the server sent no error body, which leaves the response
    // as the empty string.
    if (is != null) {
      responseString = IOUtils.toString(is,  "UTF-8");
      is.close();
    }


    String contentType = conn.getContentType();
    String httpResponseMessage;
    try {
      httpResponseMessage = conn.getResponseMessage();
    } catch (IOException e) {
      throw new CSConnectionException(e);
    }

    // The printable form built from content type, body, status message and success flag is only
    // logged; the raw body is what gets returned.
    String printableResponse = ResponseHandlerUtils.getPrintableDocServiceResponse(
        contentType, responseString, httpResponseMessage, success);

    log.info(printableResponse);

    return responseString;
  }

  public String sendData(String endpointUrl, InputStream streamData, String format)
    throws CSRetryableConnectionException, IOException, CSConnectionException, URISyntaxException {
    // Uses the default read timeout and sends no User-Agent header.
    return sendData(endpointUrl, streamData, format, INPUT_STREAM_READ_TIMEOUT, null);
  }
  
  private HttpURLConnection getConnection(String endpointUrl, String format, String userAgent) throws IOException {
    log.debug("Connecting to: " + endpointUrl);
    URL docServiceUrl = new URL(endpointUrl);
    HttpURLConnection conn = (HttpURLConnection)docServiceUrl.openConnection();
    if (userAgent != null) {
      conn.setRequestProperty("User-Agent", userAgent);
    }
    // format becomes the media subtype, so xml yields Content-Type application/xml.
    conn.setRequestProperty("Content-Type", "application/" + format);
    return conn;
  }
  
  private HttpURLConnection getV4SignedConnection(String endpointUrl, InputStream content, String format, String userAgent, AWSCredentials credentials) throws IOException, URISyntaxException {
    Request<?> request = new DefaultRequest<Object>("cloudsearch");
    if (userAgent != null) {
      request.addHeader("User-Agent", userAgent);
    }
    request.addHeader("Content-Type", "application/" + format);
    request.setHttpMethod(HttpMethodName.POST);
    // The regex keeps only scheme and host: for an http or https URL whose host is followed by
    // /a/b, the endpoint is scheme plus host and the resource path set below is /a/b. The two dots
    // match the double slash, and a URL with no path after the host does not match and is kept
    // whole.
    request.setEndpoint(new URI(endpointUrl.replaceFirst("(https?:..[^/]+)/.*", "$1")));
    request.setResourcePath(new URI(endpointUrl).getPath());
    request.setContent(content);

    AWS4Signer aws4Signer = new AWS4Signer();
    aws4Signer.setServiceName("cloudsearch");
    // Service name and region together form the signing scope.
    aws4Signer.setRegionName(getRegion(endpointUrl));
    aws4Signer.sign(request, credentials);
    // Any query parameters on the signed request are appended to the URL so the connection
    // requests what was signed.
    String urlToConnect = getUrlWithQueryParameters(endpointUrl, request.getParameters());
    log.debug("Connecting to: " + urlToConnect);
    URL query = new URL(urlToConnect);
    HttpURLConnection connection = (HttpURLConnection) query.openConnection();
    // Every header on the signed request, including those the signer added, is copied onto the
    // connection, since the signature covers them.
    for (Map.Entry<String,String> header : request.getHeaders().entrySet()) {
      // header values may carry signatures or session tokens, so only the name is logged
      log.debug("Setting header: " + header.getKey());
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    return connection;
  }

  private String getUrlWithQueryParameters(String endpoint, Map<String, String> parameters) 
      throws UnsupportedEncodingException {
    // With no parameters the endpoint is returned untouched, without a trailing question mark.
    if (parameters == null || parameters.size() == 0) {
      return endpoint;
    } else {
      StringBuilder url = new StringBuilder(endpoint + "?");

      Iterator<Map.Entry<String, String>> paramsIter = parameters.entrySet().iterator();
      while (paramsIter.hasNext()) {
        Map.Entry<String, String> param = paramsIter.next();

        url.append(param.getKey());
        url.append("=");
        // Keys are appended as they are; values are form-encoded and then have + replaced by %20,
        // so a space in a value becomes %20. Parameters appear in the map's iteration order.
        url.append(URLEncoder.encode(param.getValue(), "UTF-8").replace("+", "%20"));

        if (paramsIter.hasNext()) {
          url.append("&");
        }
      }

      return url.toString();
    }
  }

  private String getRegion(String endpoint) {
    // The CS_REGION environment variable takes precedence over anything found in the endpoint.
    String region = System.getenv("CS_REGION");
    if (region == null) {
      // try to get region from endpoint
      Pattern REGION_PATTERN = Pattern.compile("((us-east-1)|(us-west-1)|(us-west-2)|(eu-west-1)|(ap-southeast-1)|(ap-southeast-2)|(ap-northeast-1)|(sa-east-1)|(eu-central-1))");
      // find takes the first listed region name that occurs anywhere in the endpoint; a region
      // missing from this list is not recognized, and the default below applies.
      Matcher regionMatcher = REGION_PATTERN.matcher(endpoint);
      if (regionMatcher.find()) {
        region = regionMatcher.group(1);
      }
    }
    if (region == null) {
      //use the default: us-east-1
      region = "us-east-1";
    }
    log.debug("Using region: " + region);
    return region;
  }
}
