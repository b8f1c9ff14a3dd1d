package com.zoho.wms.asyncweb.server.http;

/**
 * A cookie a response sets. Its text form is the value of a Set-Cookie header.
 */
public class Cookie {

	private final String name;
	private final String value;
	private final String path;
	private final long maxAge;

	/**
	 * maxAge in seconds; a negative one makes a session cookie.
	 */
	public Cookie(String name, String value, String path, long maxAge) {
		this.name = name;
		this.value = value;
		this.path = path;
		this.maxAge = maxAge;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('=').append(value);
		if (path != null) {
			sb.append("; Path=").append(path);
		}
		if (maxAge >= 0) {
			sb.append("; Max-Age=").append(maxAge);
		}
		return sb.toString();
	}
}
