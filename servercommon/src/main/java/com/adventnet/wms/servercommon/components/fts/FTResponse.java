/*
 * Holds a file-transfer reply: result code and message, otp, stream id, mode, process channel, and
 * the remote file and file info. It is built in one of two ways: from a request, copying its
 * identifiers and sharing its file objects, or from a string table decoded from the wire. toString
 * writes the same keys that the table constructor reads. File getters and setters delegate to the
 * FileInfo or RemoteFile, so they fail when a decoded table lacked those entries.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;

import java.util.Hashtable;

/**
 * Transfer response. It defaults to code 200 "OK" with otp -1 when built from a request.
 */
public class FTResponse {

	private String streamId = null;
	private RemoteFile remoteFile = null;
	private FileInfo fileinfo = null;
	private int mode;
	private String procccessChannel;
	/**
	 * Stays -1 unless setOtp is called or the decoded table carries a parsable otp.
	 */
	private int otp = -1;
	/**
	 * The request constructor keeps these success defaults. The table constructor overwrites both,
	 * even when the keys are absent.
	 */
	private int responseCode = FTSConstants.RESPONSE_CODE.SUCCESS;
	private String responseStr = FTSConstants.RESPONSE_MSG.SUCCESS;

	/**
	 * Shares the request's RemoteFile and FileInfo instances, so the setters below change the
	 * request's FileInfo too.
	 */
	public FTResponse(FTRequest ftRequest) {
		this.remoteFile = ftRequest.getRemoteFile();
		this.fileinfo = ftRequest.getFileinfo();
		this.streamId = ftRequest.getStreamId();
		this.mode = ftRequest.getMode();
		this.procccessChannel = ftRequest.getProcccessChannel();
	}

	public FTResponse(Hashtable<String, String> ht) {
		// When decoded from a table, a missing or unparsable code, otp or mode becomes -1, and
		// resstr may be null.
		this.responseCode = WCPUtil.parseInt(ht.get("rescode"), -1);
		this.responseStr = ht.get("resstr");
		this.otp = WCPUtil.parseInt(ht.get("otp"), -1);
		this.streamId = ht.get("streamid");
		this.mode = WCPUtil.parseInt(ht.get("mode"), -1);
		this.procccessChannel = ht.get("processchannel");
		// The remotefile value is itself an HttpDataWraper-encoded table. If that value is empty
		// or missing, remoteFile stays null, and later getRemoteFilePath and toString throw.
		this.remoteFile = !CommonUtil.isEmpty(ht.get("remotefile")) ? new RemoteFile((Hashtable<String, String>) HttpDataWraper.getObject(ht.get("remotefile"))) : null;
		this.fileinfo = !CommonUtil.isEmpty(ht.get("fileinfo")) ? new FileInfo((Hashtable<String, String>) HttpDataWraper.getObject(ht.get("fileinfo"))) : null;
	}

	public int getOtp() {
		return otp;
	}

	public void setOtp(int otp) {
		this.otp = otp;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseStr() {
		return responseStr;
	}

	public void setResponseStr(String responseStr) {
		this.responseStr = responseStr;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}
	
	/**
	 * Returns the same value as getSize. Both read the shared FileInfo size.
	 */
	public long getFileSize() {
        return fileinfo.getSize();
    }

    public String getLocalFilePath() {
        return fileinfo.getFilePath();
    }

    /**
     * Throws when remoteFile is null, which happens with a table that had no remotefile entry.
     */
    public String getRemoteFilePath() {
        return remoteFile.getFilePath();
    }

    public String getChSum() {
        return fileinfo.getChSum();
    }
    
    /**
     * Returns the same value as getLastModifiedTime.
     */
    public long getLmTime() {
        return fileinfo.getLastModifiedTime();
    }
    
    public String getProcccessChannel() {
        return this.procccessChannel;
    }
    
    public void setProcccessChannel(String procccessChannel) {
        this.procccessChannel = procccessChannel;
    }
    
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
	
	public long getSize() {
        return fileinfo.getSize();
    }
	
	/**
	 * These FileInfo setters throw when fileinfo is null.
	 */
	public void setFileSize(long size) {
	    fileinfo.setSize(size);
    }
	
	public long getLastModifiedTime() {
        return fileinfo.getLastModifiedTime();
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        fileinfo.setLastModifiedTime(lastModifiedTime);
    }
    
    public void setChSum(String chSum) {
        fileinfo.setChSum(chSum);
    }

	@Override
	public String toString() {
		// Hashtable rejects null values, so resstr, streamid, processchannel, remoteFile and
		// fileinfo must all be non-null here.
		Hashtable<String, String> ht = new Hashtable<>();
		ht.put("rescode", Integer.toString(responseCode));
		ht.put("resstr", responseStr);
		ht.put("otp", Integer.toString(otp));
		ht.put("streamid", getStreamId());
		ht.put("mode", Integer.toString(mode));
		ht.put("processchannel", getProcccessChannel());
		ht.put("remotefile", remoteFile.toString());
		ht.put("fileinfo", fileinfo.toString());
		// The whole table becomes one encoded string, which the table constructor can parse back
		// key by key.
		return HttpDataWraper.getString(ht);
	}
}
