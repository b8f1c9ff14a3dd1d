/*
 * Queues callback events on disk, one queue per PRD, and sends each one over WCP to the
 * "servicecb" target, with at most dispatchCount sends in flight per PRD. sendCBNotification adds
 * the event to its PRD's queue and, if a slot is free, starts a DispatchHandler on the shared
 * executor. The handler takes one event, lets the listener's preProcess veto it, records nfid to
 * PRD in sentMap and sends it. A response passes through updateResponse, which removes the sentMap
 * entry and then either starts the next handler for that PRD or frees the slot. It then routes the
 * event by response code to the listener, on the response executor when response threads are set,
 * otherwise inline.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.scn.als.CallBackListener;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This class is used to send the Notifications to Client Applications. This class holds the actual functionality of dispatching of Notifications.
 *
 */


public class NotificationEngine{

	   private static Logger logger = Logger.getLogger(NotificationEngine.class.getName());
	   private String category;
	   private String listenerName;
	   private int dispatchCount;
	   private int responseThreadsCount;
	   private String serverip;
	   private boolean isResponseEnabled = false;
	   private int timeoutInSecs;
	   private int maxRetryCount;
	   private String cluster;
	   private NotificationEngineTask task;
	   private ConcurrentHashMap<String, PRDManager> prdMap = new ConcurrentHashMap <String, PRDManager>();
	   /**
	    * Maps each in-flight nfid to its PRD; the map comes from the caller, so it can be shared
	    * beyond this engine.
	    */
	   private ConcurrentHashMap<String, String> sentMap ;//NFID - PRD
	   private BlockingQueue<Runnable> freePRDQueue = new LinkedBlockingQueue<Runnable> ();
	   /**
	    * Runs the DispatchHandlers for every PRD of this engine.
	    */
	   private ThreadPoolExecutor executor;//PRDDispatchHandling
	   private BufferedQueue responseQueue;
	   private WMSThreadPoolExecutor responseExecutor;
	   private CallBackWCPListener cblistener;

	   protected NotificationEngine(String category, String listenerName, int dispatchCount,int responseThreads, CallBackListener listener, int timeoutInSecs, int retryCount, ConcurrentHashMap<String, String> sentMap) throws Exception {
		   
		   this.category = category;
		   this.listenerName = listenerName;
		   this.timeoutInSecs = timeoutInSecs;
		   this.maxRetryCount = retryCount;
		   this.dispatchCount = dispatchCount;
		   this.responseThreadsCount = responseThreads;
		   // Stamped on each dispatched event as its source IP, next to the cluster below.
		   this.serverip = InetAddress.getLocalHost().getHostAddress();
		   this.cluster = DC.getCluster();
			
		   // A positive responseThreads turns on response mode: dispatched events get
		   // enableResponse, and responses are buffered on disk before they are handled.
		   if(responseThreads > 0) {
			   isResponseEnabled = true;
			   StringBuffer strBuffer = new StringBuffer();
			   strBuffer.append(category).append("-").append(listenerName);
				// The on-disk queue path is namespaced by category-listener, so two engines never
				// share files; 1000 is passed to the buffered queue as a size setting.
				responseQueue = new BufferedQueue(ServerUtil.dataHome+"newbqueue"+File.separator+"nfe_api"+File.separator+category+"-"+listenerName+File.separator+"response_tmp","response",1000, true, "SCN", strBuffer.toString());
				responseExecutor = new WMSThreadPoolExecutor("SCB/"+category+"-"+listenerName+"-ResponseHandler", 1, responseThreadsCount, 30, TimeUnit.SECONDS, responseQueue, new ResponseTask());
		   }
			// Receives the results of the WCP sends made in dispatch; it is given the response
			// flag.
			cblistener = new CallBackWCPListener(isResponseEnabled);
						
			this.sentMap = sentMap;
		   // The core size equals dispatchCount, so the pool can run that many threads even with
		   // an unbounded LinkedBlockingQueue; idle core threads time out after 30 seconds.
		   executor = new ThreadPoolExecutor(dispatchCount, dispatchCount, 30, TimeUnit.SECONDS, freePRDQueue, new NotificationThreadFactory("SCB/"+category+"-"+listenerName));
		   executor.allowCoreThreadTimeOut(true);
		   task = new NFETask(listener);
		   logger.info("Nfe --> new NotificationEngine started engine = "+listenerName+" manager = "+category);
	   }	   
	   

	   protected void sendCBNotification(WMSServiceCBEvent event) {

			String prd = event.getPrd();
			
			// putIfAbsent keeps the first PRDManager stored for a new prd, so concurrent callers
			// share the same manager and queue object.
			if(!prdMap.containsKey(prd)){
				prdMap.putIfAbsent(prd, new PRDManager(prd));
			}
			
			// Every incoming event is counted here, including 408 retries that ResponseTask sends
			// back through this method.
			prdMap.get(prd).add(event);
			StatsDB.addData("nfe_in_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(),1);
	   }

	   /**
	    * Frees or hands on the PRD's dispatch slot for this nfid without running any response-code
	    * handling.
	    */
	   protected void updateResponse(String nfid) {

			// Removing the entry makes the slot release happen at most once per send: a later call
			// with the same nfid gets null and does nothing.
			String prd = sentMap.remove(nfid);
			if(prd != null){
				if(!prdMap.containsKey(prd)){
					prdMap.put(prd, new PRDManager(prd));
				}
				prdMap.get(prd).updateResponse();
			}
		}	
	   
	   protected void updateResponse(WMSServiceCBEvent event) {

			String nfid = event.getNfid();
			String prd = sentMap.remove(nfid);
			if(prd != null){
				if(!prdMap.containsKey(prd)){
					prdMap.put(prd, new PRDManager(prd));
				}
				prdMap.get(prd).updateResponse();
			}
			// Response handling goes to responseExecutor, which exists only when
			// responseThreads > 0; with zero response threads the response is handled here.
			if(responseExecutor != null){
				responseExecutor.execute(event);
			} else {
				new ResponseTask().handle(event);
			}
		 }

	   /**
	    * Only the dispatch executor is shut down here; handlers already queued still run, and the
	    * response executor is left as is.
	    */
	   protected void close() {

			executor.shutdown();
	   } 


	 //private class which manages queuing and dispatching of messages as per the count assigned for PRD
		private class PRDManager{
			
			private String prd;
			/**
			 * Slots in use for this PRD, kept between 0 and dispatchCount. A slot is taken in add
			 * and held through the send until updateResponse either passes it to a new handler or
			 * gives it back. For example, with dispatchCount 2 and three quick adds, two handlers
			 * start and the third event waits in the queue until a response arrives.
			 */
			private AtomicInteger dispatchedCount = new AtomicInteger();
		 	private BufferedQueue prdDispatchQueue;

		 	PRDManager(String prd) {
		 		this.prd = prd;
		 		StringBuffer strBuffer = new StringBuffer();
		 		strBuffer.append(category).append("-").append(listenerName);
		 		// The PRD's events sit in their own directory under the engine's directory, named
		 		// after the PRD.
		 		prdDispatchQueue = new BufferedQueue(ServerUtil.dataHome+"newbqueue"+File.separator+"nfe_api"+File.separator+category+"-"+listenerName+File.separator+prd+"_tmp",prd,1000, true, "SCN", strBuffer.toString());
		 	}
		 	
		 	void add(WMSServiceCBEvent event) {
		 		prdDispatchQueue.add(event);
		 		int current = dispatchedCount.get();
		 		while(current < dispatchCount){
		 			// Each PRD runs at most dispatchCount handlers at once; the slot is claimed
		 			// with compareAndSet before the handler is scheduled, so two threads adding
		 			// together cannot overshoot the limit.
		 			if(dispatchedCount.compareAndSet(current, current + 1)){
		 				executor.execute(new DispatchHandler(prd));
		 				break;
		 			}
		 			current = dispatchedCount.get();
		 		}		 		
		 	}
			
			/**
			 * If events are still waiting, the slot goes straight to a new handler and the count
			 * stays the same; otherwise the slot is given back.
			 */
			void updateResponse() {
				if (!prdDispatchQueue.isEmpty()) {
		 			executor.execute(new DispatchHandler(prd));
				} else {
					dispatchedCount.decrementAndGet();
				}
			}
			
			WMSServiceCBEvent getEvent() {
				WMSServiceCBEvent event = (WMSServiceCBEvent)prdDispatchQueue.get(5);
				if (event == null   ) {//no queued event available; release or reschedule the dispatch slot.
					updateResponse();
				}
				return event;
			}
		}

	 //private class which is invoked when the events are put into PRDManager
		private class DispatchHandler implements Runnable{
			private String prd;
			
			DispatchHandler(String prd){
				this.prd = prd;
			}
			
	 		/**
	 		 * Each handler sends at most one event; the next send for this PRD is started from the
	 		 * response path, not from a loop here.
	 		 */
	 		public void run() {
				try{
					PRDManager prdManager = prdMap.get(prd);
					WMSServiceCBEvent event = prdManager.getEvent();
		 			if(event != null){
						// The event is recorded in sentMap before dispatch, so the nfid-to-PRD
						// lookup in updateResponse finds it; the timeout is registered only while
						// the entry is still present. If handle returns false, the event is
						// counted as sent with a 412 response and never dispatched. Its slot is
						// released on that path.
						if(task.handle(event)){
			 			   sentMap.put(event.getNfid(), prd);
						   dispatch(event);
						   if(sentMap.containsKey(event.getNfid())){
			 			       NotificationTimeOutListener.add(event);
						   }
						}
						else{
						   prdManager.updateResponse();
					       StatsDB.addData("nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
						   StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "412", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
						}
		 			}
				}
				catch (Exception e) {
			  		logger.log(Level.SEVERE,"NFE_ERR --> Exception in NFE Dispatcher prd = "+prd+" engine = "+listenerName+" manager = "+category,e);
				}
	 		}
	 	}
	 
	 
		/**
		 * Names threads prefix-0, prefix-1 and so on, in the order they are created.
		 */
		private class NotificationThreadFactory implements ThreadFactory{
		  
		  private int counter=0;
		  private String prefix="";
		  
		  public NotificationThreadFactory(String prefix){
			  this.prefix=prefix;
		  }
		  
		  public Thread newThread(Runnable r) {
			return new Thread(r, prefix+"-"+counter++);
		  }
		  
	  }
	  
	  /**
	   * Adapts a CallBackListener to NotificationEngineTask. With a null listener, handle returns
	   * true, so every event is sent, and the outcome callbacks do nothing.
	   */
	  private class NFETask implements NotificationEngineTask{

		  private CallBackListener listener;
		  
		  public NFETask(CallBackListener listener){
			  this.listener = listener;
		  }
		  	  
		public boolean handle(WMSServiceCBEvent event) {
			if(listener != null){
				return listener.preProcess(event);
			}
			return true;
		}
		
		public void handleSuccess(WMSServiceCBEvent event) {
			if(listener != null){
				listener.onSuccess(event,event.getResponseData());
			}
		}
		
		public void handleFailure(WMSServiceCBEvent event) {
			if(listener != null){
				listener.onFailure(event);
			}
		}
		
		public void handleTimeOut(WMSServiceCBEvent event) {
			if(listener != null){
				listener.onTimeout(event);
			}
		}
		
		public void handleNoRegisteration(WMSServiceCBEvent event) {
			if(listener != null){
				listener.onCBNotRegistered(event);
			}
		}

		@Override
		public void handleonEventExpired(WMSServiceCBEvent event) {
			if(listener != null) {
				listener.onEventExpired(event);
			}
			
		}
		


	}

		 

	    private class ResponseTask implements WmsTask{
	    
	      /**
	       * Chooses the listener callback from the response code: 200 is success, 408 is retried
	       * or timed out, 501 is not registered, 412 is expired, and any other code, including the
	       * 400 set in dispatch, is failure.
	       */
	      public void handle(Object object) {
	    	  
	    	  WMSServiceCBEvent event = (WMSServiceCBEvent)object;
	    	  
	    	  String responseCode = event.getResponseCode();
	    	  switch(responseCode){
	    	     
	    	  	case "200":
	    	  		task.handleSuccess(event);
	    	  		break;
	    	  		
	    	  	case "408":
	    	  		// dispatch increases the retry count before each send, so a first send carries
	    	  		// "1". With maxRetryCount 3, a 408 at count "3" is sent again, and at "4" it
	    	  		// times out.
	    	  		int retrycount = Integer.parseInt(event.getRetryCount());
	    	  		if(retrycount > maxRetryCount){
	    	  			task.handleTimeOut(event);
	    	  		}
	    	  		else{
	    	  			// The event goes back into its PRD's queue, and its retry count goes up by
	    	  			// one when it is sent again.
	    	  			sendCBNotification(event);
	    	  		}
	    	  		break;
	    	  	case "501":
					((NFETask)task).handleNoRegisteration(event);
	    	  		break;
	    	  	case "412": 
					task.handleonEventExpired(event); 
	    	  		break;
	    	  	default:
	    	  		task.handleFailure(event);
	    	  		break;
    		  }
	    	    
		    }
	    }
	    
		/**
		 * Increments the retry count, stamps the source and sends the event asynchronously, with
		 * results going to cblistener. If the send throws, the event is marked 400 and run through
		 * updateResponse, which frees the slot and reports a failure.
		 */
		private void dispatch(WMSServiceCBEvent event) {
			
			// A null count becomes "1"; a count of "2" becomes "3".
			if(event.getRetryCount() != null) {
				event.setRetryCount(Integer.toString(Integer.parseInt(event.getRetryCount())+1));
			}
			else {
				event.setRetryCount("1");
			}
			event.setSourceIP(serverip);
			event.setSourceCluster(cluster);
		    if(isResponseEnabled){
		  	  event.enableResponse();
		    }

		    WCPRequest wcpRequest = new WCPRequest("scn/sendcbtoals");
		    wcpRequest.setTimeOut(timeoutInSecs);
		    wcpRequest.addHeader("nfid", event.getNfid());
		    wcpRequest.addHeader("category", category);
		    wcpRequest.addHeader("listener", listenerName);
		    wcpRequest.setData(HttpDataWraper.getString(event));
		    try {
				WCPDispatcher.sendRequest("servicecb",wcpRequest,cblistener);
				StatsDB.addData("nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
			} catch (Exception e) {
		  		logger.log(Level.SEVERE,"NFE_ERR --> Exception in NFE Dispatcher prd = "+event.getPrd()+" engine = "+listenerName+" manager = "+category,e);
			   StatsDB.addData("nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
			   StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "400", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
			   event.setResponseCode("400");
			   updateResponse(event);
			}
		}

		/**
		 * Returns a fresh random UUID string to use as an nfid.
		 */
		protected static String geNfid() {
			return UUID.randomUUID().toString();
		}
}
