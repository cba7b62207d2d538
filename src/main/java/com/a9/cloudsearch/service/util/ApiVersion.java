package com.a9.cloudsearch.service.util;

/**
 * Enum for CloudSearch API versions.
 */
public enum ApiVersion {
  /**
   * Constant order sets ordinal() and compareTo results; append new versions last.
   */
  V2011, V2013;
}
