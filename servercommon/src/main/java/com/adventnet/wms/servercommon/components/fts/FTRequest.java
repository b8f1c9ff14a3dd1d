/*
 * Holds the remote source, local file info, stream id, mode and processing channel of one
 * transfer, and round-trips them through a serialized Hashtable. toString writes the keys
 * streamid, mode, processchannel, remotefile and fileinfo, and the Hashtable constructor reads the
 * same keys back. The getters for size, paths, checksum and modified time delegate to the file
 * info or the remote file.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;

import java.util.Hashtable;

public class FTRequest {

	private RemoteFile remoteFile;
	private FileInfo fileinfo;
	private String streamId;
	private int mode;
	private String procccessChannel;

	/**
	 * Stream id and processing channel stay null, and mode stays 0, until they are set. toString
	 * needs both strings set, because Hashtable rejects null values.
	 */
	public FTRequest(RemoteFile remoteFile, FileInfo fileinfo) {
		this.remoteFile = remoteFile;
		this.fileinfo = fileinfo;
	}

	public FTRequest(Hashtable<String, String> ht) {
		this.streamId = ht.get("streamid");
		// -1 is the fallback passed for a missing or unparsable mode.
		this.mode = WCPUtil.parseInt(ht.get("mode"), -1);
		this.procccessChannel = ht.get("processchannel");

		// An empty or absent entry leaves the field null, and the getters that delegate to it then
		// throw NullPointerException.
		remoteFile = !CommonUtil.isEmpty(ht.get("remotefile")) ? new RemoteFile((Hashtable<String, String>) HttpDataWraper.getObject(ht.get("remotefile"))) : null;
		fileinfo = !CommonUtil.isEmpty(ht.get("fileinfo")) ? new FileInfo((Hashtable<String, String>) HttpDataWraper.getObject(ht.get("fileinfo"))) : null;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public long getFileSize() {
		return fileinfo.getSize();
	}

	public String getLocalFilePath() {
		return fileinfo.getFilePath();
	}

	public String getRemoteFilePath() {
		return remoteFile.getFilePath();
	}

	public String getChSum() {
		return fileinfo.getChSum();
	}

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

	public RemoteFile getRemoteFile() {
		return remoteFile;
	}

	public FileInfo getFileinfo() {
		return fileinfo;
	}

	@Override
	public String toString() {
		Hashtable<String, String> ht = new Hashtable<>();
		ht.put("streamid", getStreamId());
		ht.put("mode", Integer.toString(mode));
		ht.put("processchannel", getProcccessChannel());
		ht.put("remotefile", remoteFile.toString());
		ht.put("fileinfo", fileinfo.toString());
		return HttpDataWraper.getString(ht);
	}

}
