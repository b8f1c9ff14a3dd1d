/*
 * Generates a load-test batch of messages or requests toward another data center and tracks its
 * progress in a status object shared by batch ID. The constructor stores the request parameters.
 * run parses them into count, payload size, duration, timeout and target, then dispatches on the
 * "operation" value to one of four send loops. The plain loops send count items with a fixed pause
 * between them, while the timed loops spread count over a random number of segments across the run
 * time. Each loop registers an IDBPayloadStatus under batchID in IDBLoadTest's map before sending,
 * and calls dataSent after each dispatch that did not throw.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTestProducer implements Runnable
{
 private static final Logger LOGGER = Logger.getLogger(IDBLoadTestProducer.class.getName());
 private String poolName;
 private String cluster;
 private String batchID;
 /**
  * Stays at -1 until run fills it from params; the send loops read it only after run has parsed
  * it.
  */
 private long count = -1;
 private long reqTimeout;
 private long sleepTime;
 private long plSize = -1;
 private int dataType;
 private int segments;
 /**
  * These hold the timed-mode schedule derived in run: the duration in minutes, the even share of
  * it per segment, the leftover milliseconds added to the penultimate segment's wait, and the even
  * share of count per segment.
  */
 private long timeInMin;
 private long timePerSegment;
 private long finalTimePerSegment;
 private long countPerSegment;
 /**
  * Set only when params contains dc_name; it selects the sendToDc and sendRequestToDc routes with
  * dcName instead of the DR routes.
  */
 private boolean sendToDC;
 private Hashtable params = null;
 private String dcName = null;
 /**
  * Shared with IDBLoadTestServlet and keyed by batchID, so a second producer with the same batchID
  * replaces the earlier status entry.
  */
 private Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();
 private Random random;
 
 public IDBLoadTestProducer(Hashtable params, int dataType,String poolName,String batchID)
    {
        this.poolName = poolName;
        this.params = params;
        this.dataType = dataType;
        this.batchID = batchID;
        this.random = new Random();
    }

	@Override
	public void run() 
	{
		// Missing parameters fall back to 1000 items, the 20-character payload (size -1), 10
		// minutes, the local cluster, a 30000 ms timeout and no pause. Present values must be
		// numeric strings, or parseLong throws.
		String opr = (String)params.get("operation");
        count = params.get("count")== null ?  1000 : Long.parseLong((String)params.get("count"));
        plSize = params.get("size")== null ?  -1 : Long.parseLong((String)params.get("size"));
        timeInMin = params.get("timetorun")== null ?  10 : Long.parseLong((String)params.get("timetorun"));
        // Picks between 1 and timeInMin*3 segments; for example, 10 minutes gives 1 to 30, and 0
        // minutes still gives exactly 1 because of the max.
        this.segments = random.nextInt(Math.max(1, (int)timeInMin*3))+1; 
        // Example: 10 minutes and 7 segments give 600000/7 = 85714 ms per segment and a remainder
        // of 600000 - 7*85714 = 2 ms. Likewise, 100 items over 7 segments give 14 each, with 2
        // left for the last segment.
        this.timePerSegment = (timeInMin*60*1000)/segments;
        this.finalTimePerSegment = (timeInMin*60*1000)-(timePerSegment*segments);
        this.countPerSegment= count/segments;
        cluster = params.get("cluster")==null ? DC.getCluster() : (String)params.get("cluster");
        reqTimeout = params.get("timeout")==null ? 30000 : Long.parseLong((String)params.get("timeout"));
        sleepTime = params.get("sleeptime")==null ? 0 : Long.parseLong((String)params.get("sleeptime"));
        // A present dc_name routes everything to that DC; if its value is null, the DR DC id
        // becomes the target, still over the DC routes.
        if(params.containsKey("dc_name")){
                if(params.get("dc_name")== null){
                    sendToDC = true;
                    dcName = DC.getDrDCId();}
                else {
                    sendToDC = true;
                    dcName= (String)params.get("dc_name");
                }
        }
        // status and any unlisted operation return without sending anything.
        switch (opr) {
            case "data":
                handleData();
                break;
            case "req":
                handleRequest();
                break;
            case "timeddata":
                handleDataTimed();
                break;
            case "timedreq":
                handleRequestTimed();
                break;
            case "status":
                break;
        }
    }
    
   /**
    * Sends count requests in segments over the configured run time. Each request carries the
    * headers IDBLoadTestServlet reads to register the batch, time the message and echo it back to
    * listener.
    */
   private void handleRequestTimed()
   {
       IDBLoadTestRequestListener listener = new IDBLoadTestRequestListener();
       String uri = "idbloadtestservlet";
       long originTime = System.currentTimeMillis();
       IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime,"Request");
       this.map.put(batchID, plStatus);
       plStatus.setCluster(cluster);
       String pl ;
       if(plSize > 0) {
    	   pl = getCustomData(plSize);
       } else {
    	   pl = "aaaaaaaaaaaaaaaaaaaa";
       }
       long slTime = 0;
       long lastRand=countPerSegment;
        for (int i = 0; i < segments; i++) {
            try {
                long toSend;
                if(segments==i+1){
                    // The last segment takes its own share, the previous segment's shortfall and
                    // the integer-division remainder, so the segment totals add up to count
                    // exactly.
                    toSend=(countPerSegment-lastRand)+countPerSegment+(count-(segments*countPerSegment));
                }
                else{
                    // Each earlier segment sends a random 0..countPerSegment-1 items plus whatever
                    // the previous one fell short of countPerSegment, and lastRand keeps only the
                    // random part. Trace: count 100, 3 segments, share 33, remainder 1. Draws of
                    // 20 then 30 give 0+20=20, then 13+30=43, then 3+33+1=37, totalling 100.
                    toSend=(countPerSegment-lastRand)+ThreadLocalRandom.current().nextLong(countPerSegment);
                    lastRand=toSend-(countPerSegment-lastRand);
                }
                long startTime=System.currentTimeMillis();
                for (int k = 0; k<toSend; k++){
                    WCPRequest req = new WCPRequest(uri);
                    req.addHeader("batchid", batchID);
                    req.addHeader("origin_dc", DC.getDCId());
                    req.addHeader("origintime", String.valueOf(originTime));
                    req.addHeader("msg_starttime", String.valueOf(System.currentTimeMillis()));
                    req.addHeader("batchcount", String.valueOf(count));
                    // The count header holds the segment index i, not a per-request sequence
                    // number.
                    req.addHeader("count", String.valueOf(i));
                    req.addHeader("payloadsize", String.valueOf(pl.length()));
                    req.addHeader("origin_cluster", DC.getCluster());
                    req.setTimeOutInMillis(reqTimeout);
                    req.setData(pl);
                    if (sendToDC){
                        req.addHeader("dc", dcName);
                        plStatus.setDC(dcName);
                        WCPDispatcher.sendRequestToDc(this.poolName, dcName, req, listener);
                        LOGGER.info("SH --> request sent "+ dcName +"-"+ i + "-IDB-Req-Res-TODC");
                    }
                    else
                    {
                        req.addHeader("dc", DC.getDrDCId());
                        plStatus.setDC(DC.getDrDCId());
                        WCPDispatcher.sendRequestToDR(this.poolName, req, listener, null, cluster);
                        LOGGER.info("SH --> request sent "+ i+ "-IDB-Req-Res-TODR" + " cl" + cluster);
                    }
                    plStatus.dataSent();
                }
                // The sleep fills the rest of the segment's time slot after the time spent
                // sending. The penultimate segment also absorbs the finalTimePerSegment remainder,
                // and no sleep follows the last segment, so the run ends once its sends finish.
                if(segments==i+2){
                    slTime=timePerSegment+finalTimePerSegment-(System.currentTimeMillis() -startTime);
                }
                else{
                    slTime =timePerSegment-(System.currentTimeMillis() -startTime);
                }
                if(slTime>0 && segments!=i+1) {
                    Thread.sleep(slTime);
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test REQ. opr = request; cluster = "+ cluster + "; dcname = "+ dcName +" count = " + count, e);
            }
            try {
                // sleepTime is added after every segment on top of the slot timing, so with a
                // nonzero value the run lasts longer than timetorun.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
               LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
               Thread.currentThread().interrupt();
               return;
            }
        }  
   }
   
   /**
    * Uses the same segment scheduling as handleRequestTimed, but each item is a one-way IDBPayload
    * string sent as data of dataType, and no extra sleepTime pause follows a segment.
    */
   private void handleDataTimed(){
       long originTime = System.currentTimeMillis();
       IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime,"data");
       this.map.put(batchID, plStatus);
       plStatus.setCluster(cluster);
       String pl ;
       if(plSize > 0) {
    	   pl = getCustomData(plSize);
       } else {
    	   pl = "aaaaaaaaaaaaaaaaaaaa";
       }
       long slTime = 0;
       long lastRand=countPerSegment;
        for (int i = 0; i < segments; i++) {
            try {
                long toSend;
                if(segments==i+1){
                    toSend=(countPerSegment-lastRand)+countPerSegment+(count-(segments*countPerSegment));
                }
                else{
                    toSend=(countPerSegment-lastRand)+ThreadLocalRandom.current().nextLong(countPerSegment);
                    lastRand=toSend-(countPerSegment-lastRand);
                }
                long startTime=System.currentTimeMillis();
                for (int k = 0; k<toSend; k++){
                    if (sendToDC) {
                        // The builder chain stamps origin time, per-message start time, batch
                        // size, segment index, target DC and payload; payload.toString() is what
                        // gets dispatched.
                        IDBPayload payload = new IDBPayload(batchID).setReqOriginTime(originTime)
                                .setStartTime().setBatchCount(count).setCount(i)
                                .setDC(dcName).setOriginDC().setPayload(pl).setPayloadSize(pl.length());
                        WCPDispatcher.sendDataToDc(this.poolName, dataType, payload.toString(), dcName, null, cluster);
                        plStatus.setDC(dcName);
                        LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODC");
                    } 
                    else {
                        IDBPayload payload = new IDBPayload(batchID).setReqOriginTime(originTime).setStartTime()
                                .setBatchCount(count).setCount(i).setDC(DC.getDrDCId())
                                .setOriginDC().setPayload(pl).setPayloadSize(pl.length());
                        WCPDispatcher.sendDataToDr(this.poolName, payload.toString(), null, cluster);
                        plStatus.setDC(DC.getDrDCId());
                        LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODR");
                    }
                    plStatus.dataSent();
                }
                if(segments==i+2){
                    slTime=timePerSegment+finalTimePerSegment-(System.currentTimeMillis() -startTime);
                }
                else{
                    slTime =timePerSegment-(System.currentTimeMillis() -startTime);
                }
                if(slTime>0 && segments!=i+1) {
                    Thread.sleep(slTime);
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test DATA. opr = data; cluster = "+ cluster + "; dcname = "+ dcName +" count = " + count, e);
            }
           
       }
   }
    
	/**
	 * Sends count one-way payloads in order, pausing sleepTime after each. A failed send is logged
	 * and skipped, so dataSent counts only sends that did not throw.
	 */
	private void handleData()
	{
		long originTime = System.currentTimeMillis();
		IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime,"data");
		this.map.put(batchID, plStatus);
		plStatus.setCluster(cluster);
		String pl ;
		
		if(plSize > 0) {
			pl = getCustomData(plSize);
		} else {
			pl = "aaaaaaaaaaaaaaaaaaaa";
		}

		for (int i = 0; i < count; i++) {
			try {
				if (sendToDC) {
					IDBPayload payload = new IDBPayload(batchID).setReqOriginTime(originTime)
								.setStartTime().setBatchCount(count).setCount(i)
								.setDC(dcName).setOriginDC().setPayload(pl).setPayloadSize(pl.length());
					WCPDispatcher.sendDataToDc(this.poolName, dataType, payload.toString(), dcName, null, cluster);
					plStatus.setDC(dcName);
					LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODC");
				} 
				else {
					IDBPayload payload = new IDBPayload(batchID).setReqOriginTime(originTime).setStartTime()
										.setBatchCount(count).setCount(i).setDC(DC.getDrDCId())
										.setOriginDC().setPayload(pl).setPayloadSize(pl.length());
					WCPDispatcher.sendDataToDr(this.poolName, payload.toString(), null, cluster);
					plStatus.setDC(DC.getDrDCId());
					LOGGER.info("SH --> data sent " + i + "-TEST-MSG-TODR");
				}
				plStatus.dataSent();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test DATA. opr = data; cluster = "+ cluster + "; dcname = "+ dcName +" count = " + count, e);
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Sends count requests one at a time with sleepTime between them, and responses arrive
	 * asynchronously at listener. Unlike the timed variant, the count header here is the request's
	 * sequence number.
	 */
	private void handleRequest()
	{
		IDBLoadTestRequestListener listener = new IDBLoadTestRequestListener();
		String uri = "idbloadtestservlet";
		long originTime = System.currentTimeMillis();
		IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID, count, originTime,"Request");
		this.map.put(batchID, plStatus);
		plStatus.setCluster(cluster);
		String pl ;
		if(plSize > 0) {
			pl = getCustomData(plSize);
		} else {
			pl = "aaaaaaaaaaaaaaaaaaaa";
		}
		
		for (int i = 0; i < count; i++) {
			try {
				WCPRequest req = new WCPRequest(uri);
				req.addHeader("batchid", batchID);
				req.addHeader("origin_dc", DC.getDCId());
				req.addHeader("origintime", String.valueOf(originTime));
				// msg_starttime is stamped per request so the servlet can compute the latency it
				// records in WCPStats.
				req.addHeader("msg_starttime", String.valueOf(System.currentTimeMillis()));
				req.addHeader("batchcount", String.valueOf(count));
				req.addHeader("count", String.valueOf(i));
				req.addHeader("payloadsize", String.valueOf(pl.length()));
				req.addHeader("origin_cluster", DC.getCluster());
				req.setTimeOutInMillis(reqTimeout);
				req.setData(pl);
				if (sendToDC){
					req.addHeader("dc", dcName);
					plStatus.setDC(dcName);
					WCPDispatcher.sendRequestToDc(this.poolName, dcName, req, listener);
					LOGGER.info("SH --> request sent "+ dcName+"-" + i + "-IDB-Req-Res-TODC");
				}
				else
				{
					req.addHeader("dc", DC.getDrDCId());
					plStatus.setDC(DC.getDrDCId());
					WCPDispatcher.sendRequestToDR(this.poolName, req, listener, null, cluster);
					LOGGER.info("SH --> request sent " + i + "-IDB-Req-Res-TODR" + " cl" + cluster);
				}
				plStatus.dataSent();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while sending IDB-Load-Test REQ. opr = request; cluster = "+ cluster + "; dcname = "+ dcName +" count = " + count, e);
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "SH --> InterruptedException", e);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Builds plSize kilobytes of 'a' characters; for example, size 2 gives a 2048-character
	 * payload.
	 */
	private String getCustomData(long plSize) {
		char[] plArr = new char[(int) plSize * 1024];
		Arrays.fill(plArr, 'a');
		return new String(plArr);
	}
}
