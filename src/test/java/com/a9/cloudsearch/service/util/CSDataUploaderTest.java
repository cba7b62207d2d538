/*
 * Runs CSDataUploader against an in-process HTTP server on a free loopback port, started before
 * each test and stopped after it. The handler records each request's body, Content-Type and
 * Authorization header, then answers with the next queued status, or 200 once the queue is empty,
 * and a JSON body holding that status. Tests can therefore script failures and afterwards inspect
 * exactly what was sent and how often.
 */
package com.a9.cloudsearch.service.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSCredentials;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CSDataUploaderTest {
  private static final String PATH = "/2013-01-01/documents/batch";
  /**
   * One delete operation. The bytes the server receives are compared with these exactly.
   */
  private static final byte[] BATCH = "[{\"type\":\"delete\",\"id\":\"tt1\"}]".getBytes(StandardCharsets.UTF_8);
  /**
   * Scripted statuses; each request consumes one from the front.
   */
  private final Deque<Integer> statuses = new ArrayDeque<Integer>();
  private final List<byte[]> bodies = new ArrayList<byte[]>();
  private final List<String> contentTypes = new ArrayList<String>();
  private final List<String> authorizations = new ArrayList<String>();
  private HttpServer server;
  private String endpoint;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port, and the real port is read back into endpoint.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(PATH, exchange -> {
      bodies.add(IOUtils.toByteArray(exchange.getRequestBody()));
      contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
      authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
      // With nothing queued every request succeeds, so tests queue only the failures they need.
      int status = statuses.isEmpty() ? 200 : statuses.poll();
      byte[] reply = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The reply length is known before the body is written, so the response carries a fixed
      // Content-Length.
      exchange.sendResponseHeaders(status, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void unsignedUploadPostsTheBatchAndReturnsTheReply() throws Exception {
    // The uploader is built with no credentials, so no Authorization header may arrive, and the
    // reply body comes back verbatim.
    String reply = new CSDataUploader().sendWithRetry(endpoint, BATCH, "json", 0, 1, "test", 0);
    assertEquals("{\"status\":\"200\"}", reply);
    assertArrayEquals(BATCH, bodies.get(0));
    assertEquals("application/json", contentTypes.get(0));
    assertEquals(null, authorizations.get(0));
  }

  @Test
  public void signedUploadCarriesAnAuthorizationHeader() throws Exception {
    AWSCredentials credentials = new AWSCredentials() {
      public String getAWSAccessKeyId() {
        return "AKIDEXAMPLE";
      }

      public String getAWSSecretKey() {
        return "secret";
      }
    };
    new CSDataUploader(credentials).sendWithRetry(endpoint, BATCH, "xml", 0, 1, "test", 0);
    // The header must name the key, an eight-digit date, us-east-1 and the cloudsearch service,
    // and end in a 64-character signature. The header itself serves as the failure message.
    assertTrue(authorizations.get(0), authorizations.get(0)
        .matches("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/\\d{8}/us-east-1/cloudsearch/aws4_request, .*Signature=\\w{64}"));
    assertArrayEquals(BATCH, bodies.get(0));
    // Format "xml" gives application/xml, just as "json" gives application/json.
    assertEquals("application/xml", contentTypes.get(0));
  }

  @Test
  public void serverErrorIsRetried() throws Exception {
    // A single 503 followed by the default 200, so the same body must have been sent twice.
    statuses.add(503);
    assertEquals("{\"status\":\"200\"}", new CSDataUploader().sendWithRetry(endpoint, BATCH, "json", 2, 1, "test", 0));
    assertEquals(2, bodies.size());
    assertArrayEquals(BATCH, bodies.get(1));
  }

  @Test
  public void clientErrorIsReturnedWithoutRetry() throws Exception {
    statuses.add(400);
    // The 400 reply is returned after a single request, so a client error is not retried.
    assertEquals("{\"status\":\"400\"}", new CSDataUploader().sendWithRetry(endpoint, BATCH, "json", 2, 1, "test", 0));
    assertEquals(1, bodies.size());
  }

  @Test
  public void refusedConnectionGivesUpAfterRetryAttempts() throws Exception {
    int port;
    // Opening and then closing a socket yields a port with no listener, so connections to it are
    // refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    RuntimeException e = assertThrows(RuntimeException.class, () -> new CSDataUploader()
        .sendWithRetry("http://127.0.0.1:" + port + PATH, BATCH, "json", 2, 1, "test", 0));
    // The message gives the retry count that was passed in.
    assertEquals("Failed after 2 retries", e.getMessage());
  }
}
