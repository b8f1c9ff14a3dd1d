package com.zoho.wms.asyncweb.server.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Body of a request read as a stream. This server reads every request body whole before the
 * servlet runs (getRawBodyContent); a request with a body carries it here.
 */
public class HttpStream {

	private final byte[] body;

	public HttpStream(byte[] body) {
		this.body = body;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(body);
	}
}
