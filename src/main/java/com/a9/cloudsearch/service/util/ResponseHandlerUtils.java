package com.a9.cloudsearch.service.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns a reply of the document service into a line to log.
 */
public class ResponseHandlerUtils {

  /**
   * A JSON or XML reply (by content type) gives its status, adds and deletes counts and each error
   * and warning message. Any other reply, or one that does not parse, gives the HTTP message and
   * the body as they are. Never throws.
   */
  public static String getPrintableDocServiceResponse(String contentType, String body,
                                                      String httpResponseMessage, boolean success) {
    String prefix = success ? "" : "FAILED: ";
    try {
      if (contentType != null && contentType.contains("json")) {
        JsonNode root = new ObjectMapper().readTree(body);
        StringBuilder sb = summary(root.path("status").asText(), root.path("adds").asText(),
            root.path("deletes").asText());
        for (JsonNode error : root.path("errors")) {
          sb.append("\nError: ").append(error.path("message").asText());
        }
        for (JsonNode warning : root.path("warnings")) {
          sb.append("\nWarning: ").append(warning.path("message").asText());
        }
        return prefix + sb;
      }
      if (contentType != null && contentType.contains("xml")) {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        StringBuilder sb = summary(root.getAttribute("status"), root.getAttribute("adds"),
            root.getAttribute("deletes"));
        appendMessages(sb, "Error", root.getElementsByTagName("error"));
        appendMessages(sb, "Warning", root.getElementsByTagName("warning"));
        return prefix + sb;
      }
    } catch (Exception e) {
      // not a document service reply: printed as it is below
    }
    return prefix + httpResponseMessage + ": " + body;
  }

  private static StringBuilder summary(String status, String adds, String deletes) {
    if (status.isEmpty()) {
      throw new IllegalArgumentException("no status");
    }
    return new StringBuilder("Status: " + status + ", adds: " + adds + ", deletes: " + deletes);
  }

  private static void appendMessages(StringBuilder sb, String kind, NodeList messages) {
    for (int i = 0; i < messages.getLength(); i++) {
      sb.append("\n").append(kind).append(": ").append(messages.item(i).getTextContent());
    }
  }
}
