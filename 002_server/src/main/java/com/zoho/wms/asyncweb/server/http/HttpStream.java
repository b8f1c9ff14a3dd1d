package com.zoho.wms.asyncweb.server.http;

/**
 * Body of a request read as a stream. This server reads every request body whole before the
 * servlet runs (getRawBodyContent), so no request carries one and HttpRequest gets null here.
 */
public class HttpStream {
}
