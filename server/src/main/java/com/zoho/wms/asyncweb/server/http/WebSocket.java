package com.zoho.wms.asyncweb.server.http;

import java.io.IOException;

/**
 * Base of a WebSocket servlet of a web engine. Each upgraded connection gets its own instance.
 * After the handshake, onConnect runs once; then each complete message arrives in handleRead (a
 * String for text, a byte[] for binary), one at a time unless the engine and server declare their
 * servlets thread safe. The servlet writes frames with getResponse().write(...) and closes with
 * getResponse().close(). handleClose runs once the connection is gone.
 */
public abstract class WebSocket {

	HttpRequest request = null;
	HttpResponse response = null;
	private volatile long wsPingTime = 0;

	/**
	 * Keeps the request and response of the connection, then hands over to onConnect.
	 */
	public final void service(HttpRequest request, HttpResponse response) throws IOException {
		this.request = request;
		this.response = response;
		onConnect(request, response);
	}

	/**
	 * Runs before the 101 answer to the upgrade goes out: headers the servlet adds with
	 * response.addHeader go out with that answer.
	 */
	public void onHandshake(HttpRequest request, HttpResponse response) throws IOException {
	}

	public abstract void onConnect(HttpRequest request, HttpResponse response) throws IOException;

	public abstract void handleRead(String message) throws IOException;

	public abstract void handleRead(byte[] message) throws IOException;

	public abstract void handleClose();

	/** A ping arrived. The pong goes out by itself unless pings are set to be discarded. */
	public void onPingMessage(byte[] data) throws IOException {
	}

	public void onPongMessage(byte[] data) throws IOException {
	}

	/** A message written with an index has left in full (when write callbacks are on). */
	public void onWriteAck(long index) throws IOException {
	}

	/** A write was refused because too much was waiting to go out to this client. */
	public void onWriteFailure(HttpRequest request, HttpResponse response) throws IOException {
	}

	/** Answers a ping with a pong that carries the same data. */
	public void doPong(byte[] data) throws IOException {
		response.writeFrame(HttpResponse.OPCODE_PONG, data, -1);
	}

	public void updateWSPingTime() {
		wsPingTime = System.currentTimeMillis();
	}

	/** When the last ping came from the client; 0 if none has. */
	public long getWSPingTime() {
		return wsPingTime;
	}

	public String getEngineName() {
		return request == null ? null : request.getEngineName();
	}

	public HttpRequest getRequest() {
		return request;
	}

	public HttpResponse getResponse() {
		return response;
	}
}
