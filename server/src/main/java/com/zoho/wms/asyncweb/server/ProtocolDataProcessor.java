/*
 * Moves connection data processing onto a named thread pool. When the class loads, its static
 * block creates the "AWS/ProtocolDataProcessor" executor with ProtocolDataDispatcher as its task.
 * process(reqId) wraps the id in an Event and submits it to that executor. On a worker thread, the
 * dispatcher unwraps the id, finds the connection through ConnectionManager and calls processData.
 * Every step catches and logs its own exceptions, so nothing is thrown back to the caller or out
 * of the worker.
 */
package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.adventnet.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.adventnet.wms.servercommon.components.executor.WmsTask;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public class ProtocolDataProcessor {

	private static AsyncLogger logger = new AsyncLogger(
			ProtocolDataProcessor.class.getName());

	static {
		// This runs once, on the first use of the class, so the pool is created before process can
		// submit to it. If creation fails, the failure is only logged and the class still loads.
		initialize();
	}

	private static void initialize() {
		try {
			WMSTPExecutorFactory.createNewExecutor("AWS/ProtocolDataProcessor",
					ConfManager.getProtocolDataProcessorCorePoolSize(),
					ConfManager.getProtocolDataProcessorMaxPoolSize(),
					1000,
					new ProtocolDataDispatcher(),
					ConfManager.getProtocolDataProcessorThreadCreationLimit(),
					new LinkedBlockingQueue<>());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in ProtocolDataProcessor Initialisation :: ", ex);
		}
	}

	 /**
	  * This is the only payload submitted to the pool. It carries just the request id, not the
	  * connection itself.
	  */
	 static class Event implements Serializable {

	 	private String reqId;

	 	public Event(String reqId) {
		 	this.reqId = reqId;
	 	}

	 	public String getReqId() {
		 	return reqId;
	 	}
	}


	static class ProtocolDataDispatcher implements WmsTask {
		
		@Override
		public void handle(Object data) {
			try {
				// The cast assumes that every item on this executor was made by process. Any other
				// type raises ClassCastException, which is logged below.
				Event event = (Event) data;
				handleProcess(event.getReqId());
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in ProtocolDataDispatcherEvent :: ", e);
			}
		}
	}

	private static void handleProcess(String reqId) {
		try {			
			// The connection is looked up when the task runs, not when it is queued. A connection
			// removed in between gives null and a warning instead of a call.
			ProtocolConnection conn = getConnectionById(reqId);						
			if (conn != null) {
				conn.processData();
			} else {
				logger.log(Level.WARNING, "Connection not found for processing: " + reqId);
			}			
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in ProtocolDataProcessor - handleProcess :: reqId:" + reqId, ex);
		}
	}

	private static ProtocolConnection getConnectionById(String reqId) {
		try {			
			return ConnectionManager.getConnection(reqId);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception getting connection: " + reqId, ex);
		}
		
		// This null is reached only when ConnectionManager threw. handleProcess then logs it as
		// "not found" as well.
		return null;
	}

	/**
	 * The method returns as soon as the Event is handed to the executor, and processData runs
	 * later on a pool thread. A failure to submit is logged, not thrown, so the caller cannot tell
	 * whether the work was queued.
	 */
	public static void process(String reqId) {
		try {
			WMSTPExecutorFactory
					.execute("AWS/ProtocolDataProcessor", new Event(reqId));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in ProtocolDataProcessor :: reqId:" + reqId, ex);
		}
	}
}
