/*
 * Checks the line formatted from JSON and XML replies, and the raw fallback for plain text, HTML
 * labelled as XML, JSON without a status, and a null content type and body.
 */
package com.a9.cloudsearch.service.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseHandlerUtilsTest {

  @Test
  public void jsonReplyGivesStatusCountsAndMessages() {
    // adds is a JSON number yet prints as 1, since values are read as text.
    String body = "{\"status\":\"error\",\"adds\":1,\"deletes\":0,\"errors\":[{\"message\":\"missing id\"}],"
        + "\"warnings\":[{\"message\":\"slow\"}]}";
    assertEquals("FAILED: Status: error, adds: 1, deletes: 0\nError: missing id\nWarning: slow",
        ResponseHandlerUtils.getPrintableDocServiceResponse("application/json; charset=utf-8", body, "Bad Request", false));
  }

  @Test
  public void xmlReplyGivesStatusCountsAndMessages() {
    String body = "<response status=\"success\" adds=\"2\" deletes=\"1\"><warnings><warning>slow</warning></warnings></response>";
    assertEquals("Status: success, adds: 2, deletes: 1\nWarning: slow",
        ResponseHandlerUtils.getPrintableDocServiceResponse("application/xml", body, "OK", true));
  }

  @Test
  public void otherOrUnparsableReplyIsPrintedAsItIs() {
    assertEquals("OK: done", ResponseHandlerUtils.getPrintableDocServiceResponse("text/plain", "done", "OK", true));
    // The XML parse fails on the HTML, so the HTTP message and body are printed with the FAILED
    // prefix.
    assertEquals("FAILED: Bad Gateway: <html>", ResponseHandlerUtils.getPrintableDocServiceResponse("application/xml",
        "<html>", "Bad Gateway", false));
    // "{}" parses but has no status, so the summary is dropped and the raw body printed.
    assertEquals("OK: {}", ResponseHandlerUtils.getPrintableDocServiceResponse("application/json", "{}", "OK", true));
    // A null content type skips both parsers, and the null body prints as "null".
    assertEquals("OK: null", ResponseHandlerUtils.getPrintableDocServiceResponse(null, null, "OK", true));
  }
}
