/*
 * Queues request events on one named executor pool and runs them on its threads through
 * RequestDispatcher. Each public entry point builds an Event from an id plus a state, a write
 * index or an HTTP servlet. The dispatcher sends servlet events to handleHttp. For all other
 * events it looks the id up in ConnectionManager and branches first on writeAck, then on the
 * state. The pool is created in the static initializer, which the JVM runs before the first
 * entry-point call, so every event finds the pool in place.
 */
package com.zoho.wms.asyncweb.server;

import com.adventnet.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpStream;
import com.zoho.wms.asyncweb.server.http.HttpServlet;
import com.zoho.wms.asyncweb.server.http.WebSocket;
import com.zoho.wms.asyncweb.server.http.WebSocketConnection;
import com.zoho.wms.asyncweb.server.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Runs servlets on the "AWS/AsyncRequestProcessor" pool. For a WebSocket connection it gets the
 * connection's states by id:
 * 12 the upgrade request is in: answer the handshake, run the servlet's onConnect, resume reading;
 * -1 messages are queued: hand them to the servlet, one thread at a time unless it is thread safe;
 * 20 ping, 21 pong, 15 a write was refused, 13/14 the connection ended: tell the servlet and forget
 * the connection; and write acknowledgements. Plain HTTP requests come with their servlet.
 */
public class AsyncRequestProcessor {

	private static AsyncLogger logger = new AsyncLogger(AsyncRequestProcessor.class.getName());
	private static final String POOL = "AWS/AsyncRequestProcessor";

	static {
		// Util derives the maximum from the configured maximum and the core size, and the thread
		// creation limit from its setting and that maximum.
		int core = ConfManager.getAsyncRequestProcessorCorePoolSize();
		int max = Util.getMaxThreadCount(ConfManager.getAsyncRequestProcessorMaxPoolSize(), core);
		WMSTPExecutorFactory.createNewExecutor(POOL, core, max, 1000, new RequestDispatcher(),
				Util.getMaxThreadCreationLimit(ConfManager.getAsyncRequestProcessorThreadCreationLimit(), max));
	}

	/**
	 * queueTime is fixed when the event is created, before queuing, and is later handed on as the
	 * time the request entered the queue. servlet is transient, so a serialized copy would lose it
	 * and be routed as a WebSocket event.
	 */
	static class Event implements Serializable {
		final String id;
		final int state;
		final long index;
		final boolean writeAck;
		final transient HttpServlet servlet;
		final long queueTime = System.currentTimeMillis();

		Event(String id, int state, long index, boolean writeAck, HttpServlet servlet) {
			this.id = id;
			this.state = state;
			this.index = index;
			this.writeAck = writeAck;
			this.servlet = servlet;
		}
	}

	public static void process(String connId, int state) {
		execute(new Event(connId, state, -1, false, null));
	}

	/**
	 * The state 0 here is never read, because the dispatcher returns on writeAck before the
	 * switch.
	 */
	public static void processWSWriteAck(String connId, long index) {
		execute(new Event(connId, 0, index, true, null));
	}

	/**
	 * Setting the servlet sends the event down the HTTP path before any connection lookup; the id
	 * is the client id that handleHttp resolves.
	 */
	public static void processHttp(AsyncWebClient client, HttpServlet servlet) {
		execute(new Event(client.getClientId(), 0, -1, false, servlet));
	}

	/**
	 * A failure to queue is only logged; the event is dropped and the caller sees no exception.
	 */
	private static void execute(Event event) {
		try {
			WMSTPExecutorFactory.execute(POOL, event);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unable to queue request event of " + event.id, AsyncRequestProcessor.class.getName(), "process", ex);
		}
	}

	static class RequestDispatcher implements WmsTask {

		@Override
		public void handle(Object data) {
			// An object that is not an Event throws ClassCastException here, outside the try, so
			// it reaches the pool instead of the log below.
			Event event = (Event) data;
			try {
				if (event.servlet != null) {
					handleHttp(event);
					return;
				}
				ProtocolConnection pc = ConnectionManager.getConnection(event.id);
				if (!(pc instanceof WebSocketConnection)) {
					logger.log(Level.FINE, "No WebSocket connection " + event.id + " for state " + event.state, AsyncRequestProcessor.class.getName(), "handle");
					return;
				}
				WebSocketConnection conn = (WebSocketConnection) pc;
				if (event.writeAck) {
					conn.handleWSWriteAck(event.index);
					return;
				}
				switch (event.state) {
					case 12:
						doHandShake(conn, event);
						break;
					case -1:
						dispatchWSData(conn);
						break;
					case 20:
						conn.handlePing();
						break;
					case 21:
						conn.handlePong();
						break;
					case 15:
						conn.handleWSWriteFailure();
						break;
					case 13:
					case 14:
						// The connection leaves ConnectionManager before clearWebSocket, so later
						// events for its id stop at the lookup check above.
						ConnectionManager.removeConnection(event.id);
						conn.clearWebSocket();
						break;
					default:
						logger.log(Level.FINE, "State " + event.state + " of " + event.id + " needs nothing", AsyncRequestProcessor.class.getName(), "handle");
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception for " + event.id + " state " + event.state, AsyncRequestProcessor.class.getName(), "handle", ex);
			}
		}
	}

	/**
	 * Refuses with 404 when there is no servlet, or with 400 when the key is missing or the
	 * version is not "13", and marks the connection not reusable. For example, version "8" gets
	 * 400 plus Sec-WebSocket-Version: 13, while a missing version gets 400 without that header.
	 */
	private static void doHandShake(WebSocketConnection conn, Event event) throws Exception {
		HttpRequest request = conn.getRequest();
		HttpResponse response = conn.getResponse();
		WebSocket servlet = conn.getWSServlet();
		conn.setReqQueueInsertTime(event.queueTime);
		String wsKey = request.getHeader("sec-websocket-key");
		String wsVersion = request.getHeader("sec-websocket-version");
		if (servlet == null || wsKey == null || !"13".equals(wsVersion)) {
			conn.setReuseConnection(false);
			if (wsVersion != null && !"13".equals(wsVersion)) {
				response.addHeader("Sec-WebSocket-Version", "13");
			}
			response.sendError(servlet == null ? 404 : 400, servlet == null ? "Not Found" : "Bad WebSocket Handshake");
			return;
		}
		// onHandshake runs before the upgrade, then service runs as onConnect; if onConnect fails,
		// the connection is closed and enable is skipped, so reading never resumes.
		servlet.onHandshake(request, response);
		response.upgradeToWebsocket(wsKey, wsVersion, getExtensions(request), null);
		conn.enableHearBeatTracker();
		long start = System.currentTimeMillis();
		try {
			servlet.service(request, response);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "onConnect failed for " + request.getRequestURL(), AsyncRequestProcessor.class.getName(), "doHandShake", ex);
			conn.close("onConnect failed");
			return;
		}
		conn.addServletTimeTaken(System.currentTimeMillis() - start);
		conn.enable();
	}

	/** The Sec-WebSocket-Extensions answer to the client's deflate offer, or null without one. */
	private static String getExtensions(HttpRequest request) {
		// An offer with both context-takeover parameters gives "permessage-deflate;
		// server_no_context_takeover; client_no_context_takeover"; other offered parameters are
		// not echoed back.
		if (!request.isCompressionEnabled()) {
			return null;
		}
		StringBuilder sb = new StringBuilder("permessage-deflate");
		HashMap details = request.getCompressionDetails();
		if (details.containsKey("server_no_context_takeover")) {
			sb.append("; server_no_context_takeover");
		}
		if (details.containsKey("client_no_context_takeover")) {
			sb.append("; client_no_context_takeover");
		}
		return sb.toString();
	}

	/**
	 * Hands the queued messages to the servlet. When the peer has closed (or sent a bad frame),
	 * the server's close frame follows and the socket closes after it.
	 */
	private static void dispatchWSData(WebSocketConnection conn) {
		// When the servlet is not thread safe, a thread that cannot take the lock returns at once
		// and leaves the queue to the thread that holds it.
		boolean locked = false;
		if (!conn.isWSServletThreadSafe()) {
			if (!conn.acquireWSProcessorLock()) {
				return;
			}
			locked = true;
		}
		try {
			Object payload;
			// Drains until the queue is empty; a message that fails is logged at INFO and the loop
			// goes on to the next one.
			while ((payload = conn.pollWSPayload()) != null) {
				long start = System.currentTimeMillis();
				try {
					if (payload instanceof String) {
						conn.handleWSRead((String) payload);
					} else {
						conn.handleWSRead((byte[]) payload);
					}
				} catch (Exception ex) {
					logger.log(Level.INFO, "Servlet failed on a message of " + conn.getConnectionId(), AsyncRequestProcessor.class.getName(), "dispatchWSData", ex);
				}
				if (conn.isActive()) {
					conn.addServletTimeTaken(System.currentTimeMillis() - start);
				}
			}
			// The close frame goes out only after every queued message has reached the servlet.
			if (conn.isWSClosed() && conn.isActive()) {
				conn.sendCloseFrame();
			}
		} finally {
			// The lock is released only if this call took it, and the finally ensures an exception
			// cannot leave it held.
			if (locked) {
				conn.releaseWSProcessorLock();
			}
		}
	}

	private static void handleHttp(Event event) {
		AsyncWebClient client = ClientManager.getClient(event.id);
		if (client == null) {
			return;
		}
		// An empty or missing body gives the request a null stream.
		HttpRequest request = new HttpRequest(client.getClientId(), client.getRequestType(), client.getRequestURL(), client.getRawRequestURL(), client.getRequestVersion(), client.getIPAddress(), client.getRequestHeaders(), client.getOriginalHeaderMap(), client.getParamMap(), client.getRawBodyContent() == null || client.getRawBodyContent().length == 0 ? null : new HttpStream(client.getRawBodyContent()), client.getLocalPort(), client.getScheme(), client.getWebEngineName(), client.getStatsRequestURL());
		HttpResponse response = new HttpResponse(client, request.getRemoteAddr(), client.isChunked());
		response.setReqQueueInsertTime(event.queueTime);
		// The response counts the servlet's time up to its close (which may come later).
		response.startInstrumentation(request);
		try {
			event.servlet.service(request, response);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Servlet failed on " + request.getRequestURL(), AsyncRequestProcessor.class.getName(), "handleServletDispatcher", ex);
			// An uncommitted response can still carry a 500; once committed, its status is already
			// sent, so the client is closed instead, as it is when sending the 500 fails.
			try {
				if (!response.isCommitted()) {
					response.sendError(500, "Internal Server Error");
				} else {
					client.close("Servlet failed");
				}
			} catch (Exception e) {
				client.close("Servlet failed");
			}
		}
	}
}
