/*
 * Parses a WebSocket connection's frames on a shared executor pool instead of the caller's thread.
 * process queues only the connection id in an Event. The pool's FrameDispatcher later looks that
 * id up in ConnectionManager and runs doFrameProcess on it. The pool is built once in the static
 * initializer, before any event can be queued. Failures while queueing or processing are logged
 * and not thrown.
 */
package com.zoho.wms.asyncweb.server.asyncprocessor;

import com.adventnet.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.ConnectionManager;
import com.zoho.wms.asyncweb.server.ProtocolConnection;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.http.WebSocketConnection;
import com.zoho.wms.asyncweb.server.util.Util;

import java.io.Serializable;
import java.util.logging.Level;

/**
 * Parses WebSocket frames on the "AWS/AsyncFrameProcessor" pool (sized like the protocol data
 * processor), when asynchronous frame processing is on for the server and the engine.
 */
public class AsyncFrameProcessor {

	private static AsyncLogger logger = new AsyncLogger(AsyncFrameProcessor.class.getName());
	private static final String POOL = "AWS/AsyncFrameProcessor";

	static {
		int core = ConfManager.getProtocolDataProcessorCorePoolSize();
		int max = Util.getMaxThreadCount(ConfManager.getProtocolDataProcessorMaxPoolSize(), core);
		WMSTPExecutorFactory.createNewExecutor(POOL, core, max, 1000, new FrameDispatcher(),
				Util.getMaxThreadCreationLimit(ConfManager.getProtocolDataProcessorThreadCreationLimit(), max));
	}

	static class Event implements Serializable {
		final String connId;

		Event(String connId) {
			this.connId = connId;
		}
	}

	static class FrameDispatcher implements WmsTask {

		@Override
		public void handle(Object data) {
			// Only the id is queued, so the connection is looked up when the event runs. If the
			// lookup gives null or a non-WebSocket connection, the event is dropped.
			String connId = ((Event) data).connId;
			try {
				ProtocolConnection conn = ConnectionManager.getConnection(connId);
				if (conn instanceof WebSocketConnection) {
					((WebSocketConnection) conn).doFrameProcess();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Frame processing failed for " + connId, AsyncFrameProcessor.class.getName(), "process", ex);
			}
		}
	}

	public static void process(WebSocketConnection conn) {
		try {
			WMSTPExecutorFactory.execute(POOL, new Event(conn.getConnectionId()));
		} catch (Exception ex) {
			// The failure is not passed back, so the caller cannot tell that its frames were never
			// queued.
			logger.log(Level.SEVERE, "Unable to queue frames of " + conn.getConnectionId(), AsyncFrameProcessor.class.getName(), "process", ex);
		}
	}
}
