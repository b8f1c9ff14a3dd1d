/*
 * Exposes a load-test command for the file transfer service through getInfo: the "operation"
 * parameter chooses between reporting status, checking a generated test file, or starting a put or
 * get transfer on a new thread. Before any operation, init lazily starts FTS with logging
 * listeners and creates the shared loadTestStatus map. FTSLoadTestProducer fills that map under a
 * random request id, and status queries read it. Status replies join that map with the FTS status
 * map by matching the request id against each FTS request's process channel.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.fts.FTGetListener;
import com.adventnet.wms.servercommon.components.fts.FTPutListener;
import com.adventnet.wms.servercommon.components.fts.FTS;
import com.adventnet.wms.servercommon.components.fts.FTSConstants;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSLoadTest extends WmsRuntime {
	
	private static final Logger LOGGER = Logger.getLogger(FTSLoadTest.class.getName());
	
	/**
	 * Maps request id to load-test entry; null until init succeeds, then shared with every
	 * producer thread through getMap.
	 */
	private static Hashtable<String,FTSLoadTestStatus> loadTestStatus = null;
	/**
	 * Operation names, checked case-sensitively in getInfo; only "put" and "get" can still reach
	 * that check, since "status" and "verify" are matched earlier ignoring case.
	 */
	private static HashSet<String> oprVal = null;
	/**
	 * Set once init finishes; while false, every getInfo call retries init.
	 */
	private static boolean isInit = false;
	
	/**
	 * oprVal stays null until the first instance is built; getInfo is an instance method, so it
	 * always runs after this.
	 */
	public FTSLoadTest(){
		oprVal = new HashSet<String>();
		oprVal.add("status");
		oprVal.add("put");
		oprVal.add("get");
		oprVal.add("verify");
	}
	
	/**
	 * Initializes only when both the WCP dispatcher and session manager are up; otherwise it logs
	 * a warning and returns false without changing state. FTS is started only if it is not already
	 * running. Any exception leaves isInit false, so the next call tries again.
	 */
	private static boolean init(){
		if(!isInit){
			if(WCPDispatcher.isInitialised() && WCPSessionManager.isInitialised()){
				try{
					if(!FTS.isInitialised()){
						FTPutListener putListener = new FTSPutListenerImpl();
						FTGetListener getListener = new FTSGetListenerImpl();
						FTS.initialize(true, true, getListener, putListener);
						LOGGER.log(Level.SEVERE, "SH --> fts loadtest FTS.isInitialised");
					}
					// Created only on the first successful init, so entries added later by
					// producers survive across calls.
					loadTestStatus = new Hashtable<String, FTSLoadTestStatus>();
					File dir = new File(FTSConstants.LOADTEST_FILE_PATH);
					// Makes the directory where producers write, and verify reads, the
					// TestFile<N>MB.txt files.
					dir.mkdirs();
					LOGGER.log(Level.SEVERE, "SH --> fts loadtest dir created, dir={0}",dir.getAbsolutePath());
					isInit = true;
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE, "SH --> Exception in initializing listener",e);
				}
			}
			else{
				LOGGER.warning("SH --> WCPDispatcher and WCPSessionManager not initialized");
			}
		}
		return isInit;
	}
	
	@Override
	public Hashtable getInfo(Hashtable params) {
		// Every branch answers through this map of label to value or nested map; an exception
		// anywhere is logged, and whatever was put so far is returned.
		Hashtable<String,Object> resultMap = new Hashtable<String,Object>();
		try{
		String opr = (String)params.get("operation");
		
		// Runs before any operation, so a producer started below always finds loadTestStatus
		// already created.
		if(!init()){
			resultMap.put("Not able to initialize", "check if WCPDispatcher and WCPSessionManager are initialized");
			return resultMap;
		}
		
		if("status".equalsIgnoreCase(opr)){
			if(params.containsKey("reqid") && !CommonUtil.isEmpty((String)params.get("reqid"))){
				String reqId = (String)params.get("reqid");
				// reqid "all" lists every transfer FTS currently tracks, not only those started by
				// this load test.
				if(reqId.equalsIgnoreCase("all")){
					Hashtable<String,String> reqDetails = new Hashtable<String,String>();
					FTS.ConcurrentFixedMap<String, FTStatus> statusMap = com.adventnet.wms.servercommon.components.fts.FTS.getStatusMap();
					for(String key:statusMap.keySet()){
						reqDetails = new Hashtable<String, String>();
						FTStatus status = statusMap.get(key);
						reqDetails.put("Stream Mode", FTSConstants.STREAM_MODE.getName(status.getFTRequest().getMode()));
						// Integer division into whole megabytes: 5,242,880 bytes gives 5MB, while
						// 1,000,000 bytes gives 0MB.
						reqDetails.put("File Size", (status.getFTRequest().getFileSize()/1048576) + "MB");
						reqDetails.put("Progress % ", status.getProgressPercentage() + "% completed");
						reqDetails.put("Stream ID", key);
						reqDetails.put("Start Time",WMSUtil.HumanReadable.getTime(status.getStartTime()));
						reqDetails.put("Destination DC", status.getFTRequest().getRemoteFile().getDcName());
						reqDetails.put("Destination Cluster", status.getFTRequest().getRemoteFile().getCluster());
						reqDetails.put("File Path", status.getFTRequest().getRemoteFile().getFilePath());
						
						reqDetails.put("FTStatus Code", String.valueOf(status.getStatusCode()));
						
						// A time taken of -1 means the transfer has not finished; otherwise
						// milliseconds are shown in whole seconds, so 2500 gives 2sec.
						if(status.getTimeTaken() == -1){
							reqDetails.put("Request is ", "in progress");
						}
						else{
							reqDetails.put("Total time taken", (status.getTimeTaken()/1000) + "sec");
						}
						resultMap.put(status.getStreamId(), reqDetails);
					}
					// Only this placeholder entry is returned when FTS tracks no transfers.
					if(resultMap.size() == 0){
						resultMap.put("No request created yet", "_Try making a request with opr data");
					}
				}
				else{    
					// A specific id is first looked up among load-test entries; ids not found
					// there are matched against the process channel of each FTS request, so
					// transfers started elsewhere can be queried too.
					FTSLoadTestStatus st = loadTestStatus.get(reqId);
					if(st == null){
						FTS.ConcurrentFixedMap<String, FTStatus> statusMap = com.adventnet.wms.servercommon.components.fts.FTS.getStatusMap();
						for(String key:statusMap.keySet()){
							FTStatus status = statusMap.get(key);
							if(reqId.equals(status.getFTRequest().getProcccessChannel())){
								// A temporary entry built with this server's own DC and cluster
								// just to carry the status; it is not stored in loadTestStatus.
								st = new FTSLoadTestStatus(DC.getDCId(), DC.getCluster());
								st.setStatus(status);
								break;
							}
						}
						if(st != null){
							Hashtable<String,String> reqDetails = new Hashtable<String,String>();
							reqDetails.put("Stream Mode", FTSConstants.STREAM_MODE.getName(st.getStatus().getFTRequest().getMode()));
							reqDetails.put("File Size", (st.getStatus().getFTRequest().getFileSize()/1048576)+"MB");
							reqDetails.put("Progress % ", st.getStatus().getProgressPercentage() + "% completed");
							reqDetails.put("File Path", st.getStatus().getFilePath());
							reqDetails.put("Stream ID", st.getStatus().getStreamId());
							resultMap.put(reqId, reqDetails);
							return resultMap;
						}
						else{
							// Neither map knows the id; this includes ids whose producer failed
							// before storing its entry.
							resultMap.put("Invalid ", "_Req ID");
							return resultMap;
						}
					 }
					// The producer stores its entry before the transfer call returns, so the
					// status may still be null. The FTS status map is then searched by process
					// channel, and any status found is kept on the entry.
					if(st.getStatus() == null){
						FTS.ConcurrentFixedMap<String, FTStatus> statusMap = com.adventnet.wms.servercommon.components.fts.FTS.getStatusMap();
						for(String key:statusMap.keySet()){
							FTStatus status = statusMap.get(key);
							if(reqId.equals(status.getFTRequest().getProcccessChannel())){
								st.setStatus(status);
								break;
							}
						}	
					}
					Hashtable<String,String> reqDetails = new Hashtable<String,String>();
					if(st.getStatus() == null){
						reqDetails.put("Request is ", "in progress");
						resultMap.put(reqId, reqDetails);
						return resultMap;
					}
					if(st.getTimeTaken() == -1){
						reqDetails.put("Request is ", "in progress");
					}
					else{
						reqDetails.put("Total time taken", (st.getTimeTaken()/1000) + "sec");
						reqDetails.put("Status Code", String.valueOf(st.getStatus().getStatusCode()));
					}
					// 3001 is the code the producer sets on a status it builds itself when the
					// transfer call throws; that status has no real stream details, so only its
					// message is shown.
					if(st.getStatus().getStatusCode() != 3001){
						reqDetails.put("Stream Mode", FTSConstants.STREAM_MODE.getName(st.getStatus().getFTRequest().getMode()));
						reqDetails.put("File Size", (st.getStatus().getFTRequest().getFileSize()/1048576)+"MB");
						reqDetails.put("Progress % ", st.getStatus().getProgressPercentage() + "% completed");
						reqDetails.put("Stream ID", st.getStatus().getStreamId());
						reqDetails.put("Start Time",WMSUtil.HumanReadable.getTime(st.getStartTime()));
						reqDetails.put("Destination DC", st.getDc());
						reqDetails.put("Destination Cluster", st.getCluster());
						reqDetails.put("File Path", st.getStatus().getFilePath());
					}
					else{
						reqDetails.put("Exception in FTS", st.getStatus().getStatus());
					}
					resultMap.put(reqId, reqDetails);
				}
			}
			else{
				
				// Without reqid, every load-test entry is listed in a shorter form, attaching FTS
				// statuses the same way as for a single id.
				for(String reqId:loadTestStatus.keySet()){
					FTSLoadTestStatus st = loadTestStatus.get(reqId);
					if(st.getStatus() == null){
						FTS.ConcurrentFixedMap<String, FTStatus> statusMap = com.adventnet.wms.servercommon.components.fts.FTS.getStatusMap();
						for(String key:statusMap.keySet()){
							FTStatus status = statusMap.get(key);
							if(reqId.equals(status.getFTRequest().getProcccessChannel())){
								st.setStatus(status);
								break;

							}
						}
					}
					Hashtable<String,String> reqDetails = new Hashtable<String,String>();
					if(st.getStatus() == null){
						reqDetails.put("Request is ", "_in progress");
						resultMap.put(reqId, reqDetails);
						continue;
					}
					reqDetails.put("Stream Mode", FTSConstants.STREAM_MODE.getName(st.getStatus().getFTRequest().getMode()));
					reqDetails.put("File Size", (st.getStatus().getFTRequest().getFileSize()/1048576) + "MB");
					reqDetails.put("File Path", st.getStatus().getFilePath());
					reqDetails.put("Destination DC", st.getDc());
					if(st.getTimeTaken() == -1){
						reqDetails.put("Request is ", "_in progress");
					}
					else{
						reqDetails.put("Total time taken", (st.getTimeTaken()/1000) + "sec");
					}
					resultMap.put(reqId, reqDetails);	
				}
				if(resultMap.size() == 0){
					resultMap.put("No request created yet", "_Try making a request with opr data");
				}
			}
		}
		
		else if("verify".equalsIgnoreCase(opr)){
			// verify reads 15 bytes starting 1024 bytes before the end of TestFile<N>MB.txt. In a
			// 2MB file made by the producer, the last line is Line:2047 plus 1010 'a' and a
			// newline, 1020 bytes, so the read starts in the previous line's last four bytes and
			// returns "aaa\nLine:2047aa".
			if(params.containsKey("file_size")){
				// A non-numeric file_size throws NumberFormatException, which the outer catch only
				// logs, returning an empty result.
				int filesize = Integer.parseInt((String)params.get("file_size"));
				if(filesize > 0){
					File file = new File(FTSConstants.LOADTEST_FILE_PATH + "TestFile" + filesize +"MB.txt");
					RandomAccessFile raf = null;
					try{
						raf = new RandomAccessFile(file, "r");
						byte[] b = new byte[15];
						long buffer = 1024;
						long fileSize = file.length();
						// Any failure here, including a negative seek on a file shorter than 1024
						// bytes or a missing file, is reported as a missing file.
						raf.seek(fileSize - buffer);
						raf.read(b);
						final String str = new String(b);
						resultMap.put("LastLine", str);
					}
					catch(Exception e){
						resultMap.put("Error", "File does not exists");
					}
					finally{
						if(raf != null){
							raf.close();
						}
					}
				}
				else{
					resultMap.put("Error", "Please enter valid filesize");
				}
			}
			else{
				resultMap.put("Error", "Invalid filesize");
			}
		}
		else if(oprVal.contains(opr)){
			// This random UUID is the id the caller later passes as reqid to query status.
			String reqID = UUID.randomUUID().toString();
		// The producer runs on a new thread, so this returns at once; the producer itself picks
		// put or get.
		new Thread(new FTSLoadTestProducer(params,reqID)).start();
			resultMap.put("Request has been started. Check with request id : ", reqID);
		}
		else{
			resultMap.put("Invalid opr","Check with 'man ftsloadtest'");
		}
		
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "SH --> ERROR", e);
		}
		return resultMap;
	}
	
	/**
	 * Returns null until init has succeeded.
	 */
	public static Hashtable<String,FTSLoadTestStatus> getMap(){
		return loadTestStatus;
	}

}
