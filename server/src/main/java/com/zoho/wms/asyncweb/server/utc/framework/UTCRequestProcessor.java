/*
 * Runs UTC servlet requests and UTC client data events on two named thread pools, so the calling
 * thread only queues work. processRequest wraps a servlet, request and response in a RequestEvent
 * for the request pool. There, RequestProcessor runs the engine's UTC filter, then the servlet's
 * service method, and sends the WCP response in a finally block. processData wraps an event type
 * and its Hashtable in a DataEvent for the data pool. There, DataProcessor finds the servlet for
 * the event's utcid through UTCClientManager and calls the callback that matches the type. The
 * pools are created in the static initializer, and the pool names used there must match the names
 * used when work is queued.
 */
package com.zoho.wms.asyncweb.server.utc.framework;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.zoho.wms.asyncweb.server.AbstractWebEngine;
import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.WebEngine;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.utc.constants.UTCConstants;
import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;
import com.zoho.wms.asyncweb.server.utc.servlets.UTCAbstractServlet;
import com.zoho.wms.asyncweb.server.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Process the Servlet Request(doGet, doPost, etc.), Data Event(onMessage) and Close Event
 */
public class UTCRequestProcessor {
	private static AsyncLogger logger = new AsyncLogger(UTCRequestProcessor.class.getName());
	
	static {
		// Runs once when the class loads, so both pools exist before processRequest or processData
		// can queue work; an exception thrown here stops the class from loading.
		initialize();
	}
	
	/**
	 * Create the request and data handler thread pools
	 */
	public static void initialize() {
		try {
			// The maximum pool size and the limit on thread creation are both derived through Util
			// from the configured counts, with the configured processor count used as the core
			// size.
			int maxthread = Util.getMaxThreadCount(ConfManager.getUTCReqMaxProcessorCount(), ConfManager.getUTCReqProcessorCount());
			int maxThreadCreationLimit = Util.getMaxThreadCreationLimit(ConfManager.getUTCReqProcessorMaxThreadCreationLimit(), maxthread);
			// The name given here is the key that processRequest uses to reach this pool, and the
			// RequestProcessor passed in handles every object queued on it.
			WMSTPExecutorFactory.createNewExecutor("AWS/UTC/RequestHandler", ConfManager.getUTCReqProcessorCount(), maxthread, 100, new RequestProcessor(), maxThreadCreationLimit);
			logger.log(Level.INFO,"UTCRequestProcessor -> Request dispatcher threadpool Initialized");
			
			// Reuses the same two variables to size the data pool from its own configured counts.
			maxthread = Util.getMaxThreadCount(ConfManager.getUTCDataMaxProcessorCount(), ConfManager.getUTCDataProcessorCount());
			maxThreadCreationLimit = Util.getMaxThreadCreationLimit(ConfManager.getUTCDataProcessorMaxThreadCreationLimit(), maxthread);
			WMSTPExecutorFactory.createNewExecutor("AWS/UTC/DataHandler", ConfManager.getUTCDataProcessorCount(), maxthread, 100, new DataProcessor(), maxThreadCreationLimit);
			logger.log(Level.INFO,"UTCRequestProcessor -> Data dispatcher threadpool Initialized");
		} catch (Exception ex) {
			logger.log(Level.INFO,"Exception during UTCRequestDispatcher init ",ex);
			// Rethrown after logging so that a failed setup is not hidden from the class
			// initialisation.
			throw ex;
		}
	}
	
	/**
	 * Called for each UTC Session's Servlet Request(doGet, doPost, etc.)
	 * @param obj the UTC Servlet extend class
	 * @param utcreq the UTC Request
	 * @param utcres the UTC Response
	 */
	public static void processRequest(UTCAbstractServlet obj, UTCRequest utcreq, UTCResponse utcres) {
		try {
			
			// Returns once the event is queued, without waiting for it to run; if queuing fails,
			// the error is only logged and no response is sent from here.
			WMSTPExecutorFactory.execute("AWS/UTC/RequestHandler", new RequestEvent(obj, utcreq, utcres));
		} catch (Exception ex) {
			logger.log(Level.INFO,"[Exception][UTCRequestProcessor - processRequest]["+ex.getMessage()+"]",ex);
		}
	}
	
	/**
	 * Called for each Data Event
	 * @param type the Event type
	 * @param ht the Data Event details
	 */
	public static void processData(int type, Hashtable ht) {
		try {
			// Queued on the data pool, so these events run apart from the servlet requests on the
			// request pool.
			WMSTPExecutorFactory.execute("AWS/UTC/DataHandler", new DataEvent(type, ht));
		} catch (Exception ex) {
			logger.log(Level.INFO,"[Exception][UTCRequestProcessor - processRequest]["+ex.getMessage()+"]",ex);
		}
	}

	/**
	 * Used to pass the required objects between the threads
	 */
	static class RequestEvent {
		/**
		 * References handed from the queuing thread to the pool thread that reads them through the
		 * getters.
		 */
		private UTCAbstractServlet obj = null;
		private UTCRequest utcreq = null;
		private UTCResponse utcres = null;

		RequestEvent(UTCAbstractServlet obj, UTCRequest utcreq, UTCResponse utcres) {
			this.obj = obj;
			this.utcreq = utcreq;
			this.utcres = utcres;
		}

		public UTCAbstractServlet getObj() {
			return obj;
		}

		public UTCRequest getRequest() {
			return utcreq;
		}

		public UTCResponse getResponse() {
			return utcres;
		}
	}
	
	/**
	 * Used to pass the required objects between the threads
	 */
	static class DataEvent {
		/**
		 * Set by the constructor and used by DataProcessor to choose the switch case.
		 */
		private int type = -1;
		private Hashtable ht = null;

		DataEvent(int type, Hashtable ht) {
			this.type = type;
			this.ht = ht;
		}

		public int getType() {
			return type;
		}

		public Hashtable getDataTable() {
			return ht;
		}
	}
	
	/**
	 * Process the Servlet Request(doGet, doPost, etc.)
	 */
	public static class RequestProcessor implements WmsTask {
		/**
		 * Process the Servlet Request(doGet, doPost, etc.) -> doFilter, and Call UTCAbstractServlet's service method
		 */
		public void handle(Object obj) {
			// The cast holds because this task is registered only on the RequestHandler pool,
			// which receives only RequestEvent objects.
			RequestEvent reqevent = (RequestEvent) obj;
			UTCRequest utcreq = reqevent.getRequest();
			UTCResponse utcres = reqevent.getResponse();
			UTCAbstractServlet utcobj = reqevent.getObj();
			
			try {
				// The filter is chosen by the request's engine name; if it rejects the request, a
				// 500 error is sent and service is skipped.
				if (!doFilter(utcreq, utcres, utcreq.getEngineName())) {
					logger.log(Level.INFO,"RequestProcessor -> UTC doFilter Failed  url: {0}", new Object[]{utcreq.getRequestURL()});
					utcres.sendError(500, "InternalServerError");
					// Returning here still runs the finally block, so the WCP response is sent on
					// this path too.
					return;
				}
				utcobj.service(utcreq, utcres);
			} catch (Exception e) {
				// Exceptions from service are logged, and the front node's WCP request is answered
				// with 500, so that the front node fails its client at once.
				logger.log(Level.INFO,"RequestProcessor -> UTC doFilter Exception ",e);
				utcres.setWcpResponseCode(500);
			} finally {
				// The front node's WCP request is answered once the servlet has run.
				utcres.sendWcpResponse();
			}
		}

		/**
		 * Called before each UTC Servlet's service method
		 * @param utcreq the UTC Request
		 * @param utcres the UTC Response
		 * @param securitycontextpath the app name
		 * @return false if the engine's UTC filter fails, else true
		 */
		private boolean doFilter(UTCRequest utcreq, UTCResponse utcres, String securitycontextpath) {
			// If no engine matches the name, the call below throws, and the catch turns that into
			// a failed filter.
			AbstractWebEngine engine = WebEngine.getEngineByAppName(securitycontextpath);
			boolean result;

			try {
				// Any exception from the filter counts as a rejection rather than being passed on
				// to handle.
				result = engine.doUTCFilter(utcreq, utcres);
			} catch (Exception e) {
				logger.log(Level.INFO,"UTCRequestProcessor -> Exception in UTC doFilter ", e);
				result = false;
			}

			return result;
		}
	}

	/**
	 * Process the UTC Client Data Event
	 */
	public static class DataProcessor implements WmsTask {
		/**
		 * Process the various UTC Data Events like message, close, write failure, write complete, ack data and write ack
		 */
		public void handle(Object obj) {
			// Holds because this task is registered only on the DataHandler pool, which receives
			// only DataEvent objects.
			DataEvent dataevent = (DataEvent) obj;

			int type = dataevent.getType();
			Hashtable ht = dataevent.getDataTable();

			try {
				UTCAbstractServlet utcobj = null;
				// Each case has its own try and catch, so a bad event is logged and only that
				// event is dropped; the outer catch covers the default branch.
				switch (type) {
					case UTCConstants.ON_MESSAGE: // onMessage
						String data = null;
						String utcid = null;
						try {
							utcid = "" + ht.get("utcid");
							data = "" + ht.get("data");
							// The null test comes before the string conversion, so an absent
							// psproctime stays null and leaves the sentinel value at -1.
							String psproctime = ht.get("psproctime") == null ? null : "" + ht.get("psproctime");
							long psproctym = -1L;
							if(psproctime != null) {
								// For example, "1700" becomes 1700L and selects the two-argument
								// onMessage; text that is not a number throws, so the catch logs
								// it and no callback runs.
								psproctym = Long.parseLong(psproctime);
							}
							if (utcid == null) {
								throw new Exception("UTCId is null -> onMessage");
							}
							// An unknown utcid makes handle return at once, with nothing logged.
							utcobj = UTCClientManager.getSevlet(utcid);
							
							if(utcobj == null) {
								return;
							}
							// The sentinel -1 means no processing time was given, so the
							// one-argument overload is called.
							if(psproctym != -1L) {
								utcobj.onMessage(data, psproctym);
							}
							else {
								utcobj.onMessage(data);
							}
						} catch (Exception e) {
							logger.log(Level.INFO,"[UTCNListener - onMessage][Exception]",e);
						}
						break;

					case UTCConstants.ON_CLOSE: // onClose
						utcid = null;
						try {
							utcid = "" + ht.get("utcid");
							data = "" + ht.get("data");
							if (utcid == null) {
								throw new Exception(
									"UTCId is null -> onClose");
							}
							utcobj = UTCClientManager.getSevlet(utcid);
							if(utcobj != null) {
								// The servlet's own stored request and response are passed in, and
								// the close is logged only when a servlet was found.
								utcobj.onClose(utcobj.getRequest(), utcobj.getResponse());
								logger.log(Level.INFO,"[UTCNListener - onClose][ {0} ][ {1} ]",new Object[]{utcid,Integer.valueOf(type)});
							}
							
						} catch (Exception e) {
							logger.log(Level.INFO,"[UTCNListener - onClose][Exception]",e);
						}
						break;

					case UTCConstants.ON_WRITE_FAILURE: // onWriteFailure
						utcid = null;
						try {
							utcid = "" + ht.get("utcid");
							if (utcid == null) {
								throw new Exception(
									"UTCId is null -> onWriteFailure");
							}
							utcobj = UTCClientManager.getSevlet(utcid);

							// The whole event table is handed to the servlet, so it can read any
							// failure details it carries.
							utcobj.onWriteFailure(utcobj.getRequest(), utcobj.getResponse(), ht);
							
							logger.log(Level.INFO,"[UTCNListener - onWriteFailure][ {0} ][ {1} ]",new Object[]{utcid,Integer.valueOf(type)});
						} catch (Exception e) {
							logger.log(Level.INFO,"[UTCNListener - onWriteFailure][Exception]",e);
						}
						break;

					case UTCConstants.ON_WRITECOMPLETE: // onWriteComplete
						utcid = null;
						try {
							utcid = "" + ht.get("utcid");
							data = "" + ht.get("data");
							if (utcid == null) {
								throw new Exception(
									"UTCId is null -> onWriteComplete");
							}
							utcobj = UTCClientManager.getSevlet(utcid);
							utcobj.onWriteComplete(utcobj.getRequest(), utcobj.getResponse());
							
							logger.log(Level.INFO,"[UTCNListener - onWriteComplete][ {0} ][ {1} ]",new Object[]{utcid,Integer.valueOf(type)});
						} catch (Exception e) {
							logger.log(Level.INFO,"[UTCNListener - ON_WRITECOMPLETE][Exception]",e);
						}
						break;
					// Each key in the table is a time in text form that maps to an ArrayList of
					// encoded entries. Hashtable order is not fixed, so the keys are sorted first,
					// for example "30", "5", "120" becomes 5, 30, 120. Keys that are not numbers
					// are skipped without a log.
					case UTCConstants.ACKDATA: // ack data, delivered in ascending time order
						try {
							SortedSet<Long> set = new TreeSet<Long>();
							Iterator itr = ht.keySet().iterator();
							while(itr.hasNext()) {
								String timeKey = (String) itr.next();
								try {
									set.add(Long.parseLong(timeKey));
								}
								catch(Exception e) {}
							}
							
							Iterator<Long> sortedItr = set.iterator();
							while(sortedItr.hasNext()) {
								long ackTime = sortedItr.next();
								// The key is rebuilt from the parsed long, so a time key must be
								// in plain decimal form to be found again; for example, "05"
								// parses to 5, but the lookup then uses "5".
								ArrayList ackList = (ArrayList) ht.get(ackTime+"");
								for(int i = 0;i < ackList.size(); i++) {
									try {
										String ackDataStr = (String) ackList.get(i);
										// Each entry is a string that HttpDataWraper decodes into
										// a Hashtable; an error in one entry is logged with its
										// time and index, and the other entries still run.
										Hashtable ackData = (Hashtable) HttpDataWraper.getObject(ackDataStr);
										
										utcid = (String) ackData.get("utcid");
										data = (String) ackData.get("data");
										long psproctym = -1L;
										try {
											// A psproctime that is missing or not a number keeps
											// -1, which leads to the one-argument onMessage.
											psproctym = Long.parseLong((String) ackData.get("psproctime"));
										}
										catch(Exception e) {}
										// An entry with no utcid is logged and skipped, while an
										// entry whose utcid matches no servlet is skipped without
										// a log.
										if(utcid != null) {
											utcobj = UTCClientManager.getSevlet(utcid);
											if(utcobj != null) {
												if(psproctym != -1L) {
													utcobj.onMessage(data, psproctym);
												}
												else {
													utcobj.onMessage(data);
												}
											}
										}
										else {
											logger.log(Level.INFO,"[UTCNListener - AckData][utcid null][ackTime:"+ackTime+"]");
										}
									}
									catch(Exception e) {
										logger.log(Level.INFO,"[UTCNListener - AckData][Exception in entry][ackTime:"+ackTime+"][index:"+i+"]",e);
									}
								}
							}
						}
						catch(Exception e) {
							logger.log(Level.INFO,"[UTCNListener - AckData][Exception]",e);
						}
						break;
					case UTCConstants.ON_WRITEACK: // onWriteAck
						try {
							 utcid = "" + ht.get("utcid");
							 data = "" + ht.get("data");
							// The flag is true unless the value is exactly "false", so a missing
							// key counts as a websocket.
							boolean isWebsocket = !("" + ht.get("isWebsocket")).equals("false");
							if (utcid == null) {
								throw new Exception("UTCId is null -> ON_WRITEACK");
							}
							if(isWebsocket) {
								utcobj = UTCClientManager.getSevlet(utcid);
								// The data value must parse as a long, which becomes the argument
								// to onWriteAck; text that is not a number is logged by the catch
								// below.
								utcobj.onWriteAck(Long.parseLong(data));
								logger.log(Level.INFO,"[UTCNListener - ON_WRITEACK][ {0} ][ {1} ]",new Object[]{utcid,Integer.valueOf(type)});
							}
						}
						catch(Exception e) {
							logger.log(Level.INFO,"[UTCNListener - WriteAck][Exception]",e);
						}
						break;
					// Unknown event types are logged with their utcid and nothing else is done.
					default:
						utcid = "" + ht.get("utcid");
						logger.log(Level.INFO,"[UTCNListener][default][ {0} ][ {1} ]",new Object[]{utcid,Integer.valueOf(type)});
						break;
				}
			} catch (Exception ex) {
				logger.log(Level.INFO," Exception in DataProcessor -> handle: ", ex);
			}
		}
	}
}
