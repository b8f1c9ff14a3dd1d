package com.zoho.wms.asyncweb.server.http2;

/**
 * One stream of an HTTP/2 connection. This server does not speak HTTP/2 (no h2 or h2c
 * upgrade); the type is here for the connection registry lookups of Http2ConnectionManager.
 */
public class Http2Stream {
}
