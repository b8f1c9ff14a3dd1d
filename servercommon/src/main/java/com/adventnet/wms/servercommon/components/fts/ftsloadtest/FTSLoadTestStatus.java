/*
 * Tracks one load-test request: its target DC and cluster, a start time taken at construction, the
 * FTS status once known, and the elapsed time once requestEnded runs.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTStatus;

public class FTSLoadTestStatus {
	
	private volatile FTStatus status = null;
	private long startTime = 0;
	/**
	 * -1 until requestEnded; volatile, as the producer thread writes it while getInfo reads.
	 */
	private volatile long timeTaken = -1;
	private String dc, cluster;
	FTSLoadTestStatus(String dc, String cluster){
		this.dc = dc;
		this.cluster = cluster;
		startTime = System.currentTimeMillis();
	}
	
	public FTStatus getStatus(){
		return status;
	}
	
	public long getTimeTaken(){
		return timeTaken;
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	public void setStatus(FTStatus status){
		this.status = status;
	}
	
	public String getStatusMsg(){
		return status.getStatusType();
	}
	
	public void requestEnded(){
		timeTaken = System.currentTimeMillis() - startTime;
	}
	
	public String getDc(){
		return dc;
	}
	
	public String getCluster(){
		return cluster;
	}
}
