package com.adventnet.wms.servercommon.components.fts;

/**
 * This class holds the status information about the current status of file tansfer
 * 
 * This can be used for client as well as server.
 * Client : Uses for progress bar and state fo sending file is kept with the help of FTStatus.
 * Server : Uses to check the status of file (if upload/download is in progress or not)
 *
 */
public class FTStatus {

	// FTRequest
	private FTRequest ftRequest;
	// FTResponse (response related to this status)
	private FTResponse ftResponse;
	// stream id
	private String streamId;
	
	/**
	 * Stays null until a read or write position is attached with setFileRWStatus.
	 */
	private FileRWStatus fileRWStatus = null;
	// current status message
	private String status;
	
	// client or sever
	private String statusType = null;
	// progress percentage (use by progress bar for upload/download)
	private int progressPercentage = 0;
	// status code
	private int statusCode;
	/**
	 * Null until a temp file is assigned.
	 */
	private String tempFilePath = null;
	/**
	 * -1 means the time has not been recorded yet; the same holds for startTime.
	 */
	private long timeTaken = -1;
	private long startTime = -1;
	
	// constructor
	public FTStatus(FTRequest ftRequest, FTResponse ftResponse, String streamId) {
		this.ftRequest = ftRequest;
		this.ftResponse = ftResponse;
		this.streamId = streamId;
	}
	
	/**
	 * Return FTRequest for this status
	 * 
	 * @return
	 */
	public FTRequest getFTRequest() {
		return ftRequest;
	}
	
	/**
	 * progress percentage for this request
	 * @return
	 */
	public int getProgressPercentage() {
		return this.progressPercentage;
	}
	
	/**
	 * Upadates the progress percentage of this request
	 * 
	 * @param progressPercentage
	 */
	public void setProgressPercentage(int progressPercentage) {
		this.progressPercentage = progressPercentage;
	}
	
	
	/**
	 * current status of file transfers
	 * @return
	 */
	public String getStatus() {
		return status;
	}
	
	/**
	 * current status of file transfers, prefixed with status type and stream mode
	 * @param status
	 */
	public void setStatus(String status) {
		// Needs ftRequest to be non-null. If neither setAsClient nor setAsServer was called first,
		// the prefix reads "null".
		this.status = getStatusType() + " - " + FTSConstants.STREAM_MODE.getName(this.ftRequest.getMode()) + "-"+ status;
	}
	
	/**
	 * Add status in this object
	 * @param statusCode
	 */
	public void setStatusCode(int statusCode) {
	    this.statusCode = statusCode;
    }
	
	/**
	 * return status for this request
	 * @return
	 */
	public int getStatusCode() {
	    return statusCode;
    }
	
	
	public void setFileRWStatus(FileRWStatus fileRWStatus) {
		this.fileRWStatus = fileRWStatus;
	}
	
	public FileRWStatus getFileRWStatus() {
		return fileRWStatus;
	}
	
	
	/**
	 * Defines this status is for client
	 */
	public void setAsClient() {
		this.statusType = "Client";
	}
	
	/**
	 * Returns whether this status is for client or server
	 */
	public String getStatusType() {
		return this.statusType;
	}
	
	public void setStatusType(String statusType)
	{
		this.statusType = statusType;
	}
	
	/**
	 * Defines this status is for server
	 */
	public void setAsServer() {
		this.statusType = "Server";
	}
	
	/**
	 * last modification time of the requested file
	 * @return
	 */
	public long getLastModifiedTime() {
		// Reads from the request, so this throws if the status was built with a null FTRequest.
		return this.ftRequest.getLmTime();
	}
	
	
	/**
	 * Returns the file path
	 * @return
	 */
	public String getFilePath() {
		// This is the remote path from the request, not the temp file path.
		return this.ftRequest.getRemoteFilePath();
	}
	
	/**
	 * Sets the temp file path
	 * @param tempFilePath
	 */
	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}
	
	/**
	 * Returns the temp file path
	 * @return
	 */
	public String getTempFilePath() {
		return this.tempFilePath;
	}
	
	
	public String getStreamId() {
		return streamId;
	}
	public FTResponse getFTResponse() {
		return ftResponse;
	}

	public void setTimeTaken(long ftsTimeTaken) {
		this.timeTaken = ftsTimeTaken;
	}
	
	
	public long getTimeTaken() {
		return this.timeTaken;
	}
	
	
	public void setStartTime(long st) {
		startTime = st;
	}
	
	
	public long getStartTime() {
		return startTime;
	}
	
	
}
