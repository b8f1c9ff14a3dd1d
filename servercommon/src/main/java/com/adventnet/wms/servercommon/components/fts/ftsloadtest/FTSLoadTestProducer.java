/*
 * Runs one load-test transfer for getInfo on its own thread. It reads cluster, target DC and file
 * size from the request parameters, makes sure a TestFile<N>MB.txt of that size exists, registers
 * an FTSLoadTestStatus under the request id, and then calls FTS to send or fetch the file.
 * Whatever FTS returns, or an error status built from an exception, is stored on that entry, and
 * requestEnded fixes its time taken so status queries stop reporting it as in progress.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTRequest;
import com.adventnet.wms.servercommon.components.fts.FTS;
import com.adventnet.wms.servercommon.components.fts.FTSConstants;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.fts.RemoteFile;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSLoadTestProducer extends Thread {
	private static final Logger LOGGER = Logger.getLogger(FTSLoadTestProducer.class.getName());
	
	private String reqID;
	private Hashtable params = null; 
	/**
	 * Shared with FTSLoadTest and taken in the constructor, so the producer must be built after
	 * init has created the map.
	 */
	private Hashtable<String,FTSLoadTestStatus> loadTestStatus = null;
	
	public FTSLoadTestProducer(Hashtable params,String reqID) {
		this.params = params;
		this.reqID  = reqID;
		loadTestStatus = FTSLoadTest.getMap();

	}

	public void run() {
		String DCName;
		try {

		String rkey = null, cluster;

		// Defaults are this server's cluster, the DR DC id and a 2MB file.
		cluster = params.get("cluster")==null ? DC.getCluster() :(String)params.get("cluster");
		String opr = (String)params.get("operation");
		DCName = params.get("dc_name") == null ? DC.getDrDCId() : (String)params.get("dc_name");
		int fSizeInMb = Integer.parseInt(params.get("file_size") == null ? "2" : (String)params.get("file_size"));
		
		
		//to create file for load test
		createFileIfNotExists(fSizeInMb);

		// Registered only after the file exists, so a failed file creation leaves no entry and the
		// id is later reported invalid.
		FTSLoadTestStatus ltStats = new FTSLoadTestStatus(DCName, cluster);
		loadTestStatus.put(reqID, ltStats);
		
		// the local DC is addressed with a null DC name
		DCName = ((DCName != null && DCName.equals(DC.getDCId())) ? null : DCName);
		// A fixed key is set only when the target is another DC.
		if(DCName!=null){
			rkey = "12345"; 
		}
				
		RemoteFile remoteFile = new RemoteFile(DCName, cluster, null, null, rkey, true);
		
		if(opr.equalsIgnoreCase("put")){
			LOGGER.info("SH FTS --> PUT reqId="+ reqID);
			try{
			ltStats.setStatus(FTS.transferFile(FTSConstants.LOADTEST_FILE_PATH + "TestFile" + fSizeInMb +"MB.txt", remoteFile, reqID));
			}
			catch(Exception e){
				// Builds a status with code 3001, the exception message and the request id as
				// process channel, so status queries can show the failure.
				FTRequest ftReq = new FTRequest(remoteFile, null);
				ftReq.setProcccessChannel(reqID);
				FTStatus ftStatus = new FTStatus(ftReq, null, "error");
				ftStatus.setStatus(e.getMessage());
				ftStatus.setStatusCode(3001);
				ltStats.setStatus(ftStatus);
			}
			
		}
		else if(opr.equalsIgnoreCase("get")){
			LOGGER.info("SH FTS --> GET reqId="+ reqID);
			try{
			ltStats.setStatus(FTS.fetchFile(FTSConstants.LOADTEST_FILE_PATH + "TestFile" + fSizeInMb +"MB.txt", remoteFile, reqID));
			}
			catch(Exception e){
				FTRequest ftReq = new FTRequest(remoteFile, null);
				ftReq.setProcccessChannel(reqID);
				FTStatus ftStatus = new FTStatus(ftReq, null, "Error");
				ftStatus.setStatus(e.getMessage());
				ftStatus.setStatusCode(3001);
				ltStats.setStatus(ftStatus); 
			}
		}
		else{
			// getInfo only starts producers for "put" or "get"; any other value is thrown here and
			// only logged below.
			throw new Exception("Wrong opr. opr="+ opr);
		}
		// Runs after either branch, including its exception path, so time taken is set whether the
		// transfer call returned or threw.
		ltStats.requestEnded();
		LOGGER.info("SH FTS --> FTS status msg : " +ltStats.getStatusMsg());
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "SH FTS --> Exception in fts load test producer.", e);
		}
		
	}

	/**
	 * Writes sizeInMb * 1024 lines, each "Line:" plus its index, 1010 'a' and a newline, roughly 1
	 * KB per line; for 2 the file has 2048 lines numbered 0 to 2047.
	 */
	private void createFileIfNotExists(int sizeInMb){
		File file = new File(FTSConstants.LOADTEST_FILE_PATH + "TestFile" + sizeInMb +"MB.txt");
		if(!file.exists()){
			int fileSize = sizeInMb * 1024;
			int lineLength = 1010;
			StringBuffer line = new StringBuffer();
			for(int i=0;i<lineLength;i++){
				line.append("a");	
			}
			line.append("\n");
			try{
				// If writing fails, the partial file is removed so that a later run creates it
				// again.
				FileWriter fw = new FileWriter(FTSConstants.LOADTEST_FILE_PATH + "TestFile" + sizeInMb +"MB.txt");
				try{
					for(int i=0;i<fileSize;i++){
						fw.append("Line:"+i);
						fw.append(line);
					}
				}
				finally{
					fw.close();
				}
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "SH FTS --> Exception While creating file", e);
				file.delete();
				// Rethrown so run stops before registering a status; run's catch only logs it.
				throw new IllegalStateException("Could not create load test file " + file, e);
			}
			LOGGER.log(Level.INFO, "SH --> file creation for ftsloadtest. file={0}",file);
		}
		else{
			LOGGER.log(Level.INFO, "SH --> file already created for ftsloadtest. file={0}",file);
		}
	}
}
