package com.zoho.wms.asyncweb.server;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.exception.AWSException;
import com.zoho.wms.asyncweb.server.exception.IllegalReqException;
import com.zoho.wms.asyncweb.server.http.HttpServlet;
import com.zoho.wms.asyncweb.server.http.WebSocket;
import com.zoho.wms.asyncweb.server.http.WebSocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * One accepted socket. The selector thread reads it: bytes are gathered until a whole HTTP/1.1
 * request (headers, then a Content-Length or chunked body) is in, which then goes to its
 * engine's servlet. A plain HTTP request is handed to the request processor with reading held
 * until its response ends; a GET that upgrades to a WebSocket servlet turns the socket over to a
 * WebSocketConnection, which gets every later read as it comes ("stream mode").
 * Writes are queued and go out from the writing thread, or from the selector thread when the
 * socket is full (or when writes are set to go through the queue only).
 */
public class AsyncWebClient {

	private static AsyncLogger logger = new AsyncLogger(AsyncWebClient.class.getName());
	private static AsyncLogger accessLogger = new AsyncLogger("com.zoho.wms.asyncweb.server.AccessLog");
	private static final AtomicLong ID_GENERATOR = new AtomicLong();

	private final String clientId;
	private final SocketChannel channel;
	private final SelectionKey key;
	private final int localPort;
	private final int socketPort;
	private final String ipAddress;
	private final String rawIPAddress;
	private final long inittime = System.currentTimeMillis();
	private long handshakeTime = -1;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	// Read side. readLock guards the request buffer and the parse state.
	private final Object readLock = new Object();
	private ByteBuffer readBuffer = null;
	private volatile int readLimit = ConfManager.getReadLimit();
	private volatile int maxDataPerWSRead = ConfManager.getMaxDataPerWSRead();
	private byte[] reqBuf = new byte[0];
	private int reqLen = 0;
	private volatile boolean onHold = false;
	private volatile boolean streamMode = false;
	private volatile ProtocolConnection conn = null;
	private byte[] pendingStreamData = null;
	private int zeroReadCount = 0;
	private int maxZeroReadCount = ConfManager.getMaxZeroReadCount();

	// The request being read or served.
	private boolean headerComplete = false;
	private int headerEnd = 0;
	private long contentLength = 0;
	private boolean chunkedBody = false;
	private String reqType = null;
	private String rawUrl = null;
	private String reqUrl = null;
	private String version = null;
	private String statsUrl = null;
	private final String engineName;
	private HashMap headerMap = new HashMap();
	private HashMap originalHeaderMap = new HashMap();
	private HashMap paramMap = new HashMap();
	private byte[] body = null;
	private volatile boolean newConnection = true;
	private volatile int requestState = 0;
	private long reqPayloadSize = 0;

	// Write side. writeLock guards the queue.
	private final Object writeLock = new Object();
	private final ArrayDeque<WriteEntry> writeQueue = new ArrayDeque<WriteEntry>();
	private long pendingWriteBytes = 0;
	private volatile int writeLimit = ConfManager.getWriteLimit();
	private volatile int maxDataPerWrite = ConfManager.getMaxDataPerWrite();
	private volatile int writeCapacity = ConfManager.getWriteCapacity();
	private final boolean writeInQueue = ConfManager.isWriteDataInQueueEnabled();
	private volatile boolean closeAfterWrite = false;
	private volatile boolean reinitSet = false;
	private volatile boolean wsMsgSuccessCallback = false;
	private volatile long outputDataSize = 0;
	private volatile boolean opDataSizeConfigured = false;

	// Keep-alive, time-outs and logs.
	private volatile boolean keepAliveEnabled = false;
	private volatile boolean reuseConnection = false;
	private volatile long keepAliveTimeout = ConfManager.getKeepAliveTimeout();
	private volatile boolean keepAliveIdle = false;
	private volatile boolean timeoutTracked = true;
	private volatile long timeoutStart = inittime;
	private volatile boolean heartBeatTracked = false;
	private volatile long lastHeartBeat = inittime;
	private volatile boolean endNotified = false;
	private final AtomicLong servletTimeTaken = new AtomicLong();
	private volatile String externalDomain = null;
	private volatile ZLMap endAccessLogs = null;
	private final LinkedHashMap<String, Object> timeLine = new LinkedHashMap<String, Object>();
	private final ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> timeLineInfo = new ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>();

	private static class WriteEntry {
		final ByteBuffer data;
		final long index;

		WriteEntry(ByteBuffer data, long index) {
			this.data = data;
			this.index = index;
		}
	}

	/** A request that gets an HTTP error answer instead of a servlet. */
	private static class RequestError extends AWSException {
		final int code;

		RequestError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Registers the accepted channel for reads with the selector. Call on the selector thread.
	 */
	public AsyncWebClient(SocketChannel channel, Selector selector) throws IOException {
		this.clientId = "aws-" + ID_GENERATOR.incrementAndGet();
		this.channel = channel;
		channel.configureBlocking(false);
		channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
		if (writeCapacity > 0) {
			channel.setOption(StandardSocketOptions.SO_SNDBUF, writeCapacity);
		}
		InetSocketAddress remote = (InetSocketAddress) channel.getRemoteAddress();
		this.ipAddress = remote.getAddress().getHostAddress();
		this.socketPort = remote.getPort();
		this.rawIPAddress = ipAddress + ":" + socketPort;
		this.localPort = ((InetSocketAddress) channel.getLocalAddress()).getPort();
		AbstractWebEngine engine = WebEngine.getEngineByPort(localPort);
		this.engineName = engine != null ? engine.getAppName() : null;
		this.key = channel.register(selector, SelectionKey.OP_READ, this);
	}

	public String getClientId() {
		return clientId;
	}

	public SelectionKey getSelectionKey() {
		return key;
	}

	public boolean isActive() {
		return !closed.get() && channel.isOpen();
	}

	// ---------------------------------------------------------------- reading

	/**
	 * Selector thread: the socket has bytes.
	 */
	void handleRead() {
		synchronized (readLock) {
			if (onHold || closed.get()) {
				return;
			}
			if (readBuffer == null || readBuffer.capacity() != readLimit) {
				readBuffer = ByteBuffer.allocate(readLimit);
			}
			int n;
			try {
				n = channel.read(readBuffer);
			} catch (IOException ex) {
				close("Read failed: " + ex.getMessage());
				return;
			}
			if (n < 0) {
				close("Connection closed by peer");
				return;
			}
			if (n == 0) {
				if (++zeroReadCount >= maxZeroReadCount) {
					close("No data in " + zeroReadCount + " reads");
				}
				return;
			}
			zeroReadCount = 0;
			long now = System.currentTimeMillis();
			if (handshakeTime < 0) {
				handshakeTime = now - inittime;
			}
			updateRequestHeartBeat();
			if (streamMode) {
				// The connection copies the bytes (it flips the buffer itself).
				startTimeLine("read time");
				conn.addData(readBuffer);
				readBuffer.clear();
				return;
			}
			readBuffer.flip();
			append(readBuffer);
			readBuffer.clear();
			if (keepAliveIdle) {
				keepAliveIdle = false;
				timeoutStart = now;
			}
			processRequestData();
		}
	}

	private void append(ByteBuffer data) {
		int n = data.remaining();
		if (reqLen + n > reqBuf.length) {
			reqBuf = Arrays.copyOf(reqBuf, Math.max(reqLen + n, reqBuf.length * 2));
		}
		data.get(reqBuf, reqLen, n);
		reqLen += n;
	}

	private int indexOf(byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= reqLen - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (reqBuf[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static final byte[] CRLF = {'\r', '\n'};
	private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

	/**
	 * Holding readLock: goes as far as the gathered bytes allow, and serves the request once it
	 * is whole.
	 */
	private void processRequestData() {
		try {
			if (!headerComplete) {
				int end = indexOf(HEADER_END, 0);
				if (end < 0) {
					if (reqLen > ConfManager.getMaxHeaderSize()) {
						throw new RequestError(431, "Request Header Fields Too Large");
					}
					return;
				}
				if (end + 4 > ConfManager.getMaxHeaderSize()) {
					throw new RequestError(431, "Request Header Fields Too Large");
				}
				processCompletedHeader(end);
				if ("100-continue".equalsIgnoreCase((String) headerMap.get("expect")) && getRequestEnd() < 0) {
					// The client waits for this before it sends the body.
					writeData(ByteBuffer.wrap("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)), -1, false);
				}
			}
			int reqEnd = getRequestEnd();
			if (reqEnd >= 0) {
				dispatchRequest(reqEnd);
			}
		} catch (RequestError ex) {
			sendError(ex.code, ex.getMessage());
		} catch (AWSException ex) {
			sendError(400, ex.getMessage());
		} catch (IOException ex) {
			close("Write failed: " + ex.getMessage());
		}
	}

	private void processCompletedHeader(int end) throws AWSException {
		startTimeLine("request");
		String[] lines = new String(reqBuf, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/1.")) {
			throw new IllegalReqException("Bad Request Line");
		}
		reqType = requestLine[0];
		rawUrl = requestLine[1];
		version = requestLine[2];
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon <= 0) {
				throw new IllegalReqException("Bad Header Line");
			}
			String name = lines[i].substring(0, colon).trim();
			String value = lines[i].substring(colon + 1).trim();
			Object old = originalHeaderMap.get(name);
			originalHeaderMap.put(name, old == null ? value : old + ", " + value);
			old = headerMap.get(name.toLowerCase());
			headerMap.put(name.toLowerCase(), old == null ? value : old + ", " + value);
		}
		int q = rawUrl.indexOf('?');
		reqUrl = decode((q < 0 ? rawUrl : rawUrl.substring(0, q)).replace("+", "%2B"));
		if (q >= 0) {
			updateParamMap(rawUrl.substring(q + 1));
		}
		String connection = lower((String) headerMap.get("connection"));
		boolean keepAlive = "HTTP/1.1".equals(version) ? !connection.contains("close") : connection.contains("keep-alive");
		if (keepAlive) {
			enableKeepAlive();
		} else {
			keepAliveEnabled = false;
			reuseConnection = false;
		}
		chunkedBody = lower((String) headerMap.get("transfer-encoding")).contains("chunked");
		String length = (String) headerMap.get("content-length");
		contentLength = 0;
		if (!chunkedBody && length != null) {
			try {
				contentLength = Long.parseLong(length.trim());
			} catch (NumberFormatException ex) {
				throw new IllegalReqException("Bad Content-Length");
			}
			if (contentLength < 0) {
				throw new IllegalReqException("Bad Content-Length");
			}
		}
		if (contentLength > ConfManager.getMaxBodySize()) {
			throw new RequestError(413, "Payload Too Large");
		}
		setReqPayloadSize(contentLength);
		headerEnd = end + 4;
		headerComplete = true;
	}

	private static String lower(String value) {
		return value == null ? "" : value.toLowerCase();
	}

	private static String decode(String value) throws IllegalReqException {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception ex) {
			throw new IllegalReqException("Bad URL encoding");
		}
	}

	/** Query or form fields; the first value of a repeated name is kept. */
	private void updateParamMap(String paramString) throws IllegalReqException {
		for (String pair : paramString.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			paramMap.putIfAbsent(name, value);
		}
	}

	/**
	 * Where the request ends in the buffer once its body is in, or -1 while it is not. Sets body.
	 */
	private int getRequestEnd() throws AWSException {
		if (!chunkedBody) {
			if (reqLen - headerEnd < contentLength) {
				return -1;
			}
			body = Arrays.copyOfRange(reqBuf, headerEnd, headerEnd + (int) contentLength);
			return headerEnd + (int) contentLength;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = headerEnd;
		while (true) {
			int lineEnd = indexOf(CRLF, pos);
			if (lineEnd < 0) {
				return -1;
			}
			int size;
			try {
				size = Integer.parseInt(new String(reqBuf, pos, lineEnd - pos, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
			} catch (NumberFormatException ex) {
				throw new IllegalReqException("Bad chunk size");
			}
			pos = lineEnd + 2;
			if (size == 0) {
				// Trailer lines up to an empty one.
				while (true) {
					int trailerEnd = indexOf(CRLF, pos);
					if (trailerEnd < 0) {
						return -1;
					}
					if (trailerEnd == pos) {
						body = out.toByteArray();
						setReqPayloadSize(body.length);
						return trailerEnd + 2;
					}
					pos = trailerEnd + 2;
				}
			}
			if (size < 0 || out.size() + (long) size > ConfManager.getMaxBodySize()) {
				throw new RequestError(413, "Payload Too Large");
			}
			if (reqLen < pos + size + 2) {
				return -1;
			}
			out.write(reqBuf, pos, size);
			pos += size + 2;
		}
	}

	/**
	 * Holding readLock: the request up to reqEnd is whole. Bytes after it stay for the next
	 * request (or, on a WebSocket, for the connection once it is enabled).
	 */
	private void dispatchRequest(int reqEnd) throws AWSException {
		removeFromTimeoutTracker();
		endTimeLine("request");
		if (lower((String) headerMap.get("content-type")).startsWith("application/x-www-form-urlencoded") && body != null && body.length > 0) {
			updateParamMap(new String(body, StandardCharsets.ISO_8859_1));
		}
		byte[] headerBytes = Arrays.copyOf(reqBuf, headerEnd);
		reqBuf = Arrays.copyOfRange(reqBuf, reqEnd, reqLen);
		reqLen = reqBuf.length;

		AbstractWebEngine engine = WebEngine.getEngineByAppName(engineName);
		Object servlet = engine != null ? engine.getServlet(reqUrl) : null;
		// Unmapped URLs share one stats key, so any URL a client makes up does not add one.
		statsUrl = servlet != null ? reqUrl : "/unmapped";
		boolean upgrade = "websocket".equalsIgnoreCase((String) headerMap.get("upgrade")) && lower((String) headerMap.get("connection")).contains("upgrade");
		if (servlet instanceof WebSocket && upgrade && "GET".equals(reqType)) {
			startWebSocket(headerBytes);
		} else if (servlet instanceof HttpServlet) {
			holdRead();
			AsyncRequestProcessor.processHttp(this, (HttpServlet) servlet);
		} else if (servlet == null) {
			throw new RequestError(404, "Not Found");
		} else {
			throw new RequestError(400, "WebSocket Upgrade Expected");
		}
	}

	/**
	 * Hands the socket to a WebSocketConnection. It gets the header bytes first (which make its
	 * handshake run) and the bytes read past them when the handshake enables reading again.
	 */
	private void startWebSocket(byte[] headerBytes) {
		holdRead();
		streamMode = true;
		pendingStreamData = reqLen > 0 ? reqBuf : null;
		reqBuf = new byte[0];
		reqLen = 0;
		try {
			WebSocketConnection wsConn = new WebSocketConnection(clientId, clientId);
			conn = wsConn;
			ByteBuffer header = ByteBuffer.allocate(headerBytes.length);
			header.put(headerBytes);
			wsConn.addData(header);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unable to start WebSocket for " + this, AsyncWebClient.class.getName(), "setWebSocket", ex);
			close("WebSocket setup failed");
		}
	}

	private void resetRequestData() {
		headerComplete = false;
		headerEnd = 0;
		contentLength = 0;
		chunkedBody = false;
		reqType = null;
		rawUrl = null;
		reqUrl = null;
		version = null;
		statsUrl = null;
		headerMap = new HashMap();
		originalHeaderMap = new HashMap();
		paramMap = new HashMap();
		body = null;
		reqPayloadSize = 0;
		outputDataSize = 0;
		servletTimeTaken.set(0);
		synchronized (timeLine) {
			timeLine.clear();
		}
		timeLineInfo.clear();
	}

	/**
	 * The response to the last request has gone out: read the next one on this connection (it
	 * may already be in the buffer).
	 */
	public void readNextRequest() {
		synchronized (readLock) {
			resetRequestData();
			newConnection = false;
			keepAliveIdle = true;
			timeoutStart = System.currentTimeMillis();
			timeoutTracked = true;
			onHold = false;
			if (reqLen > 0) {
				keepAliveIdle = false;
				processRequestData();
			}
		}
		setReadOrWriteOps();
	}

	public void holdRead() {
		onHold = true;
		setReadOrWriteOps();
	}

	public boolean isOnHold() {
		return onHold;
	}

	/**
	 * Reading goes on. On a WebSocket, bytes that came with the handshake go to the connection
	 * before any new read.
	 */
	public void enable() throws IOException {
		synchronized (readLock) {
			onHold = false;
			if (streamMode && pendingStreamData != null && conn != null) {
				ByteBuffer pending = ByteBuffer.allocate(pendingStreamData.length);
				pending.put(pendingStreamData);
				pendingStreamData = null;
				conn.addData(pending);
			}
		}
		setReadOrWriteOps();
	}

	/**
	 * Sets the selector interest from the state: read unless held, write while bytes wait.
	 */
	public void setReadOrWriteOps() {
		if (closed.get() || !key.isValid()) {
			return;
		}
		int ops = onHold ? 0 : SelectionKey.OP_READ;
		synchronized (writeLock) {
			if (!writeQueue.isEmpty()) {
				ops |= SelectionKey.OP_WRITE;
			}
		}
		try {
			if (key.interestOps() != ops) {
				key.interestOps(ops);
				key.selector().wakeup();
			}
		} catch (CancelledKeyException ex) {
			// Closed meanwhile: nothing to watch.
		}
	}

	// ---------------------------------------------------------------- writing

	public void writeData(ByteBuffer data) throws IOException, AWSException {
		writeData(data, -1, true);
	}

	public void writeData(ByteBuffer data, long index) throws IOException, AWSException {
		writeData(data, index, true);
	}

	/**
	 * Queues the readable bytes of data (copied) and sends what the socket takes. index >= 0 is
	 * reported back to a WebSocket once the bytes have gone, if write callbacks are on. With
	 * checkLimit, a write that would leave more than the write limit waiting is refused (and a
	 * WebSocket's servlet is told).
	 */
	public void writeData(ByteBuffer data, long index, boolean checkLimit) throws IOException, AWSException {
		if (closed.get()) {
			throw new IOException("Client " + clientId + " is closed");
		}
		int size = data.remaining();
		boolean refused = false;
		synchronized (writeLock) {
			if (checkLimit && writeLimit > 0 && pendingWriteBytes + size > writeLimit) {
				refused = true;
			} else {
				ByteBuffer copy = ByteBuffer.allocate(size);
				copy.put(data);
				copy.flip();
				writeQueue.add(new WriteEntry(copy, index));
				pendingWriteBytes += size;
				if (!opDataSizeConfigured) {
					outputDataSize += size;
				}
			}
		}
		if (refused) {
			if (conn instanceof WebSocketConnection) {
				((WebSocketConnection) conn).notifyWSWriteFailure();
			}
			throw new AWSException("Write limit " + writeLimit + " reached for " + this);
		}
		if (writeInQueue) {
			setReadOrWriteOps();
		} else {
			flush();
		}
	}

	/** Selector thread: the socket takes bytes again. */
	void handleWrite() {
		flush();
	}

	private void flush() {
		ArrayList<Long> written = null;
		boolean drained;
		try {
			synchronized (writeLock) {
				while (!writeQueue.isEmpty() && !closed.get()) {
					WriteEntry entry = writeQueue.peek();
					ByteBuffer data = entry.data;
					int limit = data.limit();
					if (data.remaining() > maxDataPerWrite) {
						data.limit(data.position() + maxDataPerWrite);
					}
					int n;
					try {
						n = channel.write(data);
					} finally {
						data.limit(limit);
					}
					pendingWriteBytes -= n;
					if (data.hasRemaining()) {
						if (n == 0) {
							break;
						}
						continue;
					}
					writeQueue.poll();
					if (entry.index >= 0 && wsMsgSuccessCallback) {
						if (written == null) {
							written = new ArrayList<Long>();
						}
						written.add(entry.index);
					}
				}
				drained = writeQueue.isEmpty();
			}
		} catch (IOException ex) {
			close("Write failed: " + ex.getMessage());
			return;
		}
		if (written != null && conn instanceof WebSocketConnection) {
			for (Long index : written) {
				((WebSocketConnection) conn).notifyWSWriteAck(index);
			}
		}
		if (drained) {
			if (closeAfterWrite) {
				close("Closed after write");
				return;
			}
			if (reinitSet) {
				reinitSet = false;
				readNextRequest();
				return;
			}
		}
		setReadOrWriteOps();
	}

	/** Sends what waits, or finishes a close or reinit that waited for it. */
	public void invokeWriteIfNeeded() {
		if (writeInQueue && isWriteInitiated()) {
			setReadOrWriteOps();
		} else {
			flush();
		}
	}

	public boolean isWriteInitiated() {
		synchronized (writeLock) {
			return !writeQueue.isEmpty();
		}
	}

	public int getPendingWriteBufferSize() {
		synchronized (writeLock) {
			return (int) pendingWriteBytes;
		}
	}

	public boolean isWriteDataInQueueEnabled() {
		return writeInQueue;
	}

	public void setCloseAfterWrite() {
		closeAfterWrite = true;
	}

	public boolean isCloseBooleanSet() {
		return closeAfterWrite;
	}

	/** Read the next request once everything written so far has gone out. */
	public void reinit() {
		reinitSet = true;
	}

	public boolean isReinitSet() {
		return reinitSet;
	}

	public void setWSMsgSuccessCallback(boolean status) {
		wsMsgSuccessCallback = status;
	}

	/**
	 * Adds to the output size of the access log when the writer counts its output itself
	 * (setOPDataSizeConfigured(true)); otherwise every queued byte is counted.
	 */
	public void setOutputDataSize(long size) {
		if (opDataSizeConfigured) {
			outputDataSize += size;
		}
	}

	public void setOPDataSizeConfigured(boolean status) {
		opDataSizeConfigured = status;
	}

	public boolean isOPDataSizeConfigured() {
		return opDataSizeConfigured;
	}

	public void setReqPayloadSize(long size) {
		reqPayloadSize = size;
	}

	/** An error answer for a request no servlet gets; the connection closes after it. */
	private void sendError(int code, String message) {
		onHold = true;
		String text = code + " " + message;
		String answer = "HTTP/1.1 " + text + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + text.length() + "\r\nConnection: close\r\n\r\n" + text;
		logger.log(Level.INFO, "Error " + text + " for " + this + " " + reqType + " " + rawUrl, AsyncWebClient.class.getName(), "sendError");
		try {
			setCloseAfterWrite();
			writeData(ByteBuffer.wrap(answer.getBytes(StandardCharsets.ISO_8859_1)), -1, false);
		} catch (Exception ex) {
			close("Error answer failed: " + ex.getMessage());
		}
	}

	// ---------------------------------------------------------------- closing and time-outs

	/**
	 * Closes the socket once. A protocol connection that has not yet been told of its end gets
	 * state 14.
	 */
	public void close(String reason) {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		logger.log(Level.FINE, "Closing " + this + " : " + reason, AsyncWebClient.class.getName(), "close");
		key.cancel();
		try {
			channel.close();
		} catch (IOException ex) {
			logger.log(Level.FINE, "Close failed for " + this, AsyncWebClient.class.getName(), "close", ex);
		}
		ClientManager.removeClient(clientId);
		synchronized (writeLock) {
			writeQueue.clear();
			pendingWriteBytes = 0;
		}
		ProtocolConnection c = conn;
		if (c != null && !endNotified) {
			c.notifyProcessor(14);
		}
	}

	/**
	 * Selector thread, about once a second: closes a client whose request is late, whose
	 * kept-alive wait is over, or whose WebSocket has been silent too long.
	 */
	void checkTimeouts(long now) {
		if (timeoutTracked) {
			long limit = keepAliveIdle ? keepAliveTimeout : ConfManager.getRequestTimeout();
			if (now - timeoutStart > limit) {
				close(keepAliveIdle ? "Keep-alive timeout" : "Request timeout");
			}
		} else if (heartBeatTracked) {
			long limit = ConfManager.getWSHeartBeatTimeout();
			if (limit > 0 && now - lastHeartBeat > limit) {
				close("No data within " + limit + " ms");
			}
		}
	}

	public void removeFromTimeoutTracker() {
		timeoutTracked = false;
	}

	public void updateRequestHeartBeat() {
		lastHeartBeat = System.currentTimeMillis();
	}

	public void enableHearBeatTracker() {
		lastHeartBeat = System.currentTimeMillis();
		heartBeatTracked = true;
	}

	public void disableAndRemoveFromRequestHeartBeatTracker() {
		heartBeatTracked = false;
	}

	public void enableKeepAlive() {
		keepAliveEnabled = true;
		reuseConnection = true;
	}

	public boolean isKeepAliveEnabled() {
		return keepAliveEnabled;
	}

	public void setKeepAliveTimeout(long timeout) {
		keepAliveTimeout = timeout;
	}

	/** Whether the connection is to serve another request. */
	public boolean isKeepAliveValid() {
		if (!keepAliveEnabled || !reuseConnection || closed.get()) {
			return false;
		}
		return !keepAliveIdle || System.currentTimeMillis() - timeoutStart <= keepAliveTimeout;
	}

	public void setReuseConnection() {
		reuseConnection = true;
	}

	public void setReuseConnection(boolean reuse) {
		reuseConnection = reuse;
	}

	public void setEndNotified(boolean notified) {
		endNotified = notified;
	}

	public boolean getEndNotified() {
		return endNotified;
	}

	// ---------------------------------------------------------------- time line and access log

	public Object updateTimeLine(String type, Object time) {
		synchronized (timeLine) {
			return timeLine.put(type, time);
		}
	}

	public void startTimeLine(String type) {
		ConcurrentHashMap<String, Long> info = new ConcurrentHashMap<String, Long>();
		info.put("start", System.currentTimeMillis());
		timeLineInfo.put(type, info);
	}

	/** Puts the time since startTimeLine(type) in the time line; nothing if it was not started. */
	public void endTimeLine(String type) {
		ConcurrentHashMap<String, Long> info = timeLineInfo.get(type);
		if (info == null || info.putIfAbsent("end", System.currentTimeMillis()) != null) {
			return;
		}
		updateTimeLine(type, info.get("end") - info.get("start"));
	}

	public ConcurrentHashMap getTimeLineInfo(String type) {
		return timeLineInfo.get(type);
	}

	public ConcurrentHashMap removeTimeLineInfo(String type) {
		return timeLineInfo.remove(type);
	}

	public LinkedHashMap getTimeLine() {
		synchronized (timeLine) {
			return new LinkedHashMap<String, Object>(timeLine);
		}
	}

	public void addServletTimeTaken(long timeTaken) {
		servletTimeTaken.addAndGet(timeTaken);
	}

	public void updateExternalHit(String domain) {
		externalDomain = domain;
	}

	public void setEndAccessLogs(ZLMap logs) {
		endAccessLogs = logs;
	}

	public void printAccessLog() {
		StringBuilder sb = new StringBuilder();
		sb.append(ipAddress).append(' ').append(socketPort).append(" \"").append(reqType).append(' ').append(rawUrl).append(' ').append(version).append("\" ");
		sb.append(engineName).append(" in=").append(reqPayloadSize).append(" out=").append(outputDataSize);
		sb.append(" servlet=").append(servletTimeTaken.get()).append("ms new=").append(newConnection);
		sb.append(" timeline=").append(getTimeLine());
		if (externalDomain != null) {
			sb.append(" external=").append(externalDomain);
		}
		if (endAccessLogs != null) {
			sb.append(' ').append(endAccessLogs);
		}
		accessLogger.log(Level.INFO, sb.toString());
	}

	// ---------------------------------------------------------------- request data and settings

	public String getRequestType() {
		return reqType;
	}

	public String getRequestVersion() {
		return version;
	}

	public String getRequestURL() {
		return reqUrl;
	}

	public String getRawRequestURL() {
		return rawUrl;
	}

	public String getStatsRequestURL() {
		return statsUrl;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	/** The peer as ip:port. */
	public String getRawIPAddress() {
		return rawIPAddress;
	}

	public String getScheme() {
		return ConfManager.isSSLPort(localPort) ? "https" : "http";
	}

	public String getWebEngineName() {
		return engineName;
	}

	public HashMap getRequestHeaders() {
		return headerMap;
	}

	public HashMap getOriginalHeaderMap() {
		return originalHeaderMap;
	}

	public HashMap getParamMap() {
		return paramMap;
	}

	public byte[] getRawBodyContent() {
		return body;
	}

	public int getLocalPort() {
		return localPort;
	}

	public int getSocketPort() {
		return socketPort;
	}

	/** Whether chunked transfer coding may be used with this client (it speaks HTTP/1.1). */
	public boolean isChunked() {
		return "HTTP/1.1".equals(version);
	}

	public boolean isNewConnection() {
		return newConnection;
	}

	/** Over TLS here, or (as a front proxy says) over TLS up to it. */
	public boolean isSecuredAccess() {
		return ConfManager.isSSLPort(localPort) || "https".equalsIgnoreCase((String) headerMap.get("x-forwarded-proto"));
	}

	/** Whether reads go straight to a protocol connection (after a WebSocket upgrade). */
	public boolean isStreamModeEnabled() {
		return streamMode;
	}

	public long getInittime() {
		return inittime;
	}

	/** Time from accept to the first bytes of the client. */
	public long getTimeTakenForHandshake() {
		return Math.max(0, handshakeTime);
	}

	public void setRequestState(int state) {
		requestState = state;
	}

	public void setReadLimit(int limit) {
		if (limit > 0) {
			readLimit = limit;
		}
	}

	public int getReadLimit() {
		return readLimit;
	}

	public void setWriteLimit(int limit) {
		writeLimit = limit;
	}

	public long getWriteLimit() {
		return writeLimit;
	}

	public void setMaxDataPerWSRead(int limit) {
		if (limit > 0) {
			maxDataPerWSRead = limit;
		}
	}

	public int getMaxDataPerWSRead() {
		return maxDataPerWSRead;
	}

	public void setMaxDataPerWrite(int limit) {
		if (limit > 0) {
			maxDataPerWrite = limit;
		}
	}

	public int getMaxDataPerWrite() {
		return maxDataPerWrite;
	}

	/** Sets the socket's send buffer. */
	public void setWriteCapacity(int capacity) {
		try {
			channel.setOption(StandardSocketOptions.SO_SNDBUF, capacity);
			writeCapacity = capacity;
		} catch (IOException ex) {
			logger.log(Level.INFO, "Unable to set send buffer of " + this + " to " + capacity, AsyncWebClient.class.getName(), "setWriteCapacity", ex);
		}
	}

	public int getWriteCapacity() {
		return writeCapacity;
	}

	public void setMaxZeroReadCount(int count) {
		maxZeroReadCount = count;
	}

	public int getZeroReadCount() {
		return zeroReadCount;
	}

	public int getMaxZeroReadCount() {
		return maxZeroReadCount;
	}

	@Override
	public String toString() {
		return "AsyncWebClient[" + clientId + " " + rawIPAddress + " port " + localPort + " state " + requestState + "]";
	}
}
