/*
 * Holds the document batch URL path and the document service name.
 */
package com.a9.cloudsearchv2.service.util;

public class CSDocServiceConstants
{

    public static final String URL_PATH = "/2013-01-01/documents/batch";
    public static final String CS_DOCUMENT_SERVICE_NAME = "CSDocumentService";
}
