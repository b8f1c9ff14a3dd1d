/*
 * Receives load-test requests sent by IDBLoadTestProducer, counts them against the batch status in
 * the shared IDBLoadTest map, and echoes each one back. The first request seen for a batch ID
 * creates the status entry from its headers, so the receiving side tracks batches it did not
 * start.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTestServlet implements WCPServlet{
	private static Logger logger = Logger.getLogger(IDBLoadTestServlet.class.getName());
	private static Hashtable<String,IDBPayloadStatus> map =IDBLoadTest.getMap();
    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
    	try {
    		if(WCPConfManager.getEnableIDBLoadtestLog()){
    			logger.log(Level.INFO, "SH --> arrived request={0}", req.getReqAsData());
    		}
    		// The check runs once without the lock and again inside it, so that concurrent first
    		// requests for a new batch create only one status entry.
    		if( !map.containsKey(req.getHeader("batchid")) ){
    			synchronized(map){
        			if( !map.containsKey(req.getHeader("batchid")) ){
        				IDBPayloadStatus st = new IDBPayloadStatus(req.getHeader("batchid"),Long.parseLong(req.getHeader("batchcount")),Long.parseLong(req.getHeader("origintime")),"req");
        				map.put(req.getHeader("batchid"), st);
        				st.setDC(req.getHeader("origin_dc"));
        				st.setCluster(req.getHeader("origin_cluster"));
        			}
    			}
    		}
    		map.get(req.getHeader("batchid")).dataRecieved();
          	// Echoes the payload and all headers back with the success code. It then records
          	// latency as now minus the sender's msg_starttime, together with the payload size,
          	// before marking the response sent.
          	res.setResponseData(req.getData());
            res.setHeaders(req.getHeaders());
            res.setResponseCode(WCPConstants.SUCCESS_RESPONSE_CODE);
            res.sendResponse();
            WCPStats.addIDBLoadTestStats("req", req.getHeader("dc"),req.getHeader("origin_dc"),req.getHeader("batchid"),(System.currentTimeMillis()-Long.parseLong(req.getHeader("msg_starttime"))),0L,Long.parseLong(req.getHeader("payloadsize")));
            map.get(req.getHeader("batchid")).responseSent();
    	}
    	catch (Exception e) {
			logger.log(Level.SEVERE,"SH --> ERROR IN REQ LISTENER map = "+map+" :::::::::::::::::: req="+req.getHeaders(),e );
		}
    	
    }

}
