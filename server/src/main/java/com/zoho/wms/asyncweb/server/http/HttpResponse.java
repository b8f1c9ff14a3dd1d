package com.zoho.wms.asyncweb.server.http;

import com.zoho.wms.asyncweb.server.AsyncWebClient;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.exception.AWSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.Deflater;

/**
 * The response a servlet writes. Before a WebSocket upgrade it is an HTTP/1.1 response: status
 * line and headers go out on the first write (or commitResponseHeader), the body with a
 * Content-Length when one was set and in chunks otherwise, and close() ends it. After
 * upgradeToWebsocket every write is one WebSocket frame (server frames are never masked), and
 * close() sends a close frame.
 */
public class HttpResponse {

	private static AsyncLogger logger = new AsyncLogger(HttpResponse.class.getName());

	static final int OPCODE_TEXT = 1;
	static final int OPCODE_BINARY = 2;
	static final int OPCODE_PONG = 10;
	private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final Http1Connection conn;
	private final AsyncWebClient client;
	private final SelectionKey key;
	private final String remoteAddr;
	private final boolean chunkedAllowed;

	private int statusCode = 200;
	private String statusMessage = "OK";
	private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
	private final ArrayList<Cookie> cookies = new ArrayList<Cookie>();
	private long contentLength = -1;
	private boolean committed = false;
	private boolean chunkedBody = false;
	private boolean ended = false;
	private boolean wsUpgraded = false;
	private long reqQueueInsertTime = 0;
	private HttpRequest request = null;
	private long startTime = System.currentTimeMillis();

	/**
	 * The response of a protocol connection (a WebSocket); it writes through the connection's client.
	 */
	public HttpResponse(Http1Connection conn, SelectionKey key, String remoteAddr, boolean chunkedAllowed) {
		this.conn = conn;
		this.client = conn.getClient();
		this.key = key;
		this.remoteAddr = remoteAddr;
		this.chunkedAllowed = chunkedAllowed;
	}

	/**
	 * The response of a plain HTTP request.
	 */
	public HttpResponse(AsyncWebClient client, String remoteAddr, boolean chunkedAllowed) {
		this.conn = null;
		this.client = client;
		this.key = client.getSelectionKey();
		this.remoteAddr = remoteAddr;
		this.chunkedAllowed = chunkedAllowed;
	}

	public void startInstrumentation(HttpRequest request) {
		this.request = request;
		this.startTime = System.currentTimeMillis();
		client.startTimeLine("response");
	}

	private void ensureOpen() throws IOException {
		if (!client.isActive() || key == null || !key.isValid()) {
			throw new IOException("Connection to " + remoteAddr + " is closed");
		}
	}

	private void send(byte[] data, long index, boolean checkLimit) throws IOException {
		ensureOpen();
		try {
			client.writeData(ByteBuffer.wrap(data), index, checkLimit);
		} catch (AWSException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	public void setStatusLine(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		if (conn != null) {
			conn.setStatusLine(statusCode, statusMessage);
		}
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setContentType(String type) {
		headers.put("Content-Type", type);
	}

	public void setContentLength(long length) {
		this.contentLength = length;
	}

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	public boolean isCommitted() {
		return committed;
	}

	/**
	 * Sends the status line and headers. Without a Content-Length the body goes in chunks when the
	 * client speaks HTTP/1.1, else the connection closes after it.
	 */
	public synchronized void commitResponseHeader() throws IOException {
		if (committed) {
			return;
		}
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(statusCode).append(' ').append(statusMessage).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		for (Cookie cookie : cookies) {
			sb.append("Set-Cookie: ").append(cookie).append("\r\n");
		}
		if (contentLength >= 0) {
			sb.append("Content-Length: ").append(contentLength).append("\r\n");
		} else if (chunkedAllowed) {
			chunkedBody = true;
			sb.append("Transfer-Encoding: chunked\r\n");
		} else {
			client.setReuseConnection(false);
		}
		sb.append("Connection: ").append(client.isKeepAliveValid() ? "keep-alive" : "close").append("\r\n\r\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		send(head, -1, false);
		committed = true;
		client.setOutputDataSize(contentLength >= 0 ? head.length + contentLength : head.length);
	}

	/** HTTP: body text in UTF-8. WebSocket: one text frame. */
	public void write(String data) throws IOException {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		if (wsUpgraded) {
			writeFrame(OPCODE_TEXT, bytes, -1);
		} else {
			writeBody(bytes);
		}
	}

	/** HTTP: body bytes. WebSocket: one binary frame. */
	public void write(byte[] data) throws IOException {
		if (wsUpgraded) {
			writeFrame(OPCODE_BINARY, data, -1);
		} else {
			writeBody(data);
		}
	}

	/** WebSocket: one text frame of bytes sent as they are. */
	public void writeText(byte[] data) throws IOException {
		writeFrame(OPCODE_TEXT, data, -1);
	}

	/**
	 * WebSocket text frame whose index comes back to the servlet's onWriteAck once it has left,
	 * when the connection has write callbacks on (setWSMsgSuccessCallback).
	 */
	public void write(String data, long index) throws IOException {
		writeFrame(OPCODE_TEXT, data.getBytes(StandardCharsets.UTF_8), index);
	}

	private synchronized void writeBody(byte[] data) throws IOException {
		if (ended) {
			throw new IOException("Response already closed");
		}
		commitResponseHeader();
		if (chunkedBody) {
			if (data.length == 0) {
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
			out.write((Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
			out.write('\r');
			out.write('\n');
			data = out.toByteArray();
		}
		send(data, -1, true);
	}

	/**
	 * One unmasked frame. Text and binary frames are compressed (RSV1) when the connection agreed
	 * on permessage-deflate; the deflater keeps its window between messages unless the client
	 * asked for server_no_context_takeover.
	 */
	synchronized void writeFrame(int opcode, byte[] payload, long index) throws IOException {
		if (payload == null) {
			payload = new byte[0];
		}
		boolean compressed = false;
		if (opcode < 8 && conn instanceof WebSocketConnection && ((WebSocketConnection) conn).isPerMessageDeflate()) {
			payload = deflate(((WebSocketConnection) conn).getDeflater(), payload);
			compressed = true;
		}
		int len = payload.length;
		ByteBuffer frame = ByteBuffer.allocate(len + 10);
		frame.put((byte) (0x80 | (compressed ? 0x40 : 0) | opcode));
		if (len < 126) {
			frame.put((byte) len);
		} else if (len <= 0xFFFF) {
			frame.put((byte) 126);
			frame.putShort((short) len);
		} else {
			frame.put((byte) 127);
			frame.putLong(len);
		}
		frame.put(payload);
		byte[] bytes = new byte[frame.position()];
		frame.flip();
		frame.get(bytes);
		send(bytes, index, opcode < 8);
	}

	private byte[] deflate(Deflater deflater, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buf = new byte[8192];
		deflater.setInput(data);
		int n;
		do {
			n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			out.write(buf, 0, n);
		} while (n == buf.length);
		byte[] deflated = out.toByteArray();
		HashMap details = request != null ? request.getCompressionDetails() : null;
		if (details != null && details.containsKey("server_no_context_takeover")) {
			deflater.reset();
		}
		// The flush ends in an empty stored block 00 00 FF FF, which the message leaves out.
		int len = deflated.length;
		if (len >= 4 && deflated[len - 4] == 0 && deflated[len - 3] == 0 && deflated[len - 2] == (byte) 0xFF && deflated[len - 1] == (byte) 0xFF) {
			len -= 4;
		}
		byte[] payload = new byte[len];
		System.arraycopy(deflated, 0, payload, 0, len);
		return payload;
	}

	/**
	 * Sends the 101 answer to a WebSocket handshake; from here on writes are frames.
	 */
	public synchronized void upgradeToWebsocket(String wsKey, String wsVersion, String wsSupportedExtensions, String wsSupportedProtocols) throws IOException {
		String accept;
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			accept = Base64.getEncoder().encodeToString(sha.digest((wsKey + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception ex) {
			throw new IOException("Unable to compute the WebSocket accept key", ex);
		}
		StringBuilder sb = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n");
		sb.append("Sec-WebSocket-Accept: ").append(accept).append("\r\n");
		if (wsSupportedExtensions != null) {
			sb.append("Sec-WebSocket-Extensions: ").append(wsSupportedExtensions).append("\r\n");
		}
		if (wsSupportedProtocols != null) {
			sb.append("Sec-WebSocket-Protocol: ").append(wsSupportedProtocols).append("\r\n");
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		send(sb.toString().getBytes(StandardCharsets.ISO_8859_1), -1, false);
		statusCode = 101;
		statusMessage = "Switching Protocols";
		committed = true;
		wsUpgraded = true;
		logger.addDebugLog(Level.FINE, "WebSocket upgraded for {0} version {1}", HttpResponse.class.getName(), "doHandShake", new Object[]{remoteAddr, wsVersion});
	}

	/**
	 * A whole error answer with the message as text body, then the end of the response.
	 */
	public synchronized void sendError(int code, String message) throws IOException {
		if (committed) {
			throw new IOException("Response already committed, cannot send error " + code);
		}
		byte[] body = (code + " " + message).getBytes(StandardCharsets.UTF_8);
		setStatusLine(code, message);
		setContentType("text/plain; charset=UTF-8");
		setContentLength(body.length);
		writeBody(body);
		close();
	}

	/**
	 * HTTP: ends the response; the connection then reads the next request if it is kept alive,
	 * else closes once everything is written. WebSocket: sends a close frame and closes.
	 */
	public synchronized void close() throws IOException {
		if (ended) {
			return;
		}
		ended = true;
		if (wsUpgraded) {
			((WebSocketConnection) conn).sendCloseFrame();
			return;
		}
		if (!committed) {
			setContentLength(0);
			commitResponseHeader();
		} else if (chunkedBody) {
			send("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), -1, false);
		}
		client.endTimeLine("response");
		client.addServletTimeTaken(System.currentTimeMillis() - startTime);
		client.printAccessLog();
		if (client.isKeepAliveValid()) {
			client.reinit();
		} else {
			client.setCloseAfterWrite();
		}
		client.invokeWriteIfNeeded();
	}

	public boolean isWebSocket() {
		return wsUpgraded || (conn != null && conn.isWebSocket());
	}

	public boolean isNewConnection() {
		return client.isNewConnection();
	}

	public String getIPAddress() {
		return client.getIPAddress();
	}

	public String getIpWithPort() {
		return client.getRawIPAddress();
	}

	public long getInittime() {
		return client.getInittime();
	}

	public long getTimeTakenForHandshake() {
		return client.getTimeTakenForHandshake();
	}

	public void setReqQueueInsertTime(long time) {
		reqQueueInsertTime = time;
	}

	public long getReqQueueInsertTime() {
		return conn != null ? conn.getReqQueueInsertTime() : reqQueueInsertTime;
	}
}
