package com.zoho.wms.asyncweb.server.exception;

/**
 * A request or connection that the web server cannot go on with (bad frame, unsupported method,
 * limits exceeded).
 */
public class AWSException extends Exception {

	public AWSException(String message) {
		super(message);
	}
}
