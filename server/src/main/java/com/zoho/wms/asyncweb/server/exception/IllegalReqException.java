package com.zoho.wms.asyncweb.server.exception;

/**
 * A request that breaks HTTP itself (malformed request line or headers).
 */
public class IllegalReqException extends AWSException {

	public IllegalReqException(String message) {
		super(message);
	}
}
