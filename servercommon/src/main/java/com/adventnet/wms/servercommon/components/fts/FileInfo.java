/*
 * Holds a file's path, size, last-modified time and checksum. It converts to and from a Hashtable
 * keyed filepath, size, lmtime and chsum, and toString() gives the HttpDataWraper string form of
 * that table.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;

import java.util.Hashtable;

public class FileInfo {
	// file path
	private String filePath;
	// size
	private long size;
	// last modified time
	private long lastModifiedTime;
	// checksum
	private String chSum;

	public FileInfo(String filePath, long size, long lastModifiedTime, String chSum) {
		this.filePath = filePath;
		this.size = size;
		this.lastModifiedTime = lastModifiedTime;
		this.chSum = chSum;
	}

	public FileInfo(Hashtable<String, String> ht) {
		this.filePath = ht.get("filepath");
		// Size and lmtime are parsed with -1 given as the fallback argument to WCPUtil.parseLong.
		this.size = WCPUtil.parseLong(ht.get("size"), -1L);
		this.lastModifiedTime = WCPUtil.parseLong(ht.get("lmtime"), -1L);
		this.chSum = ht.get("chsum");
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getChSum() {
		return chSum;
	}

	public void setChSum(String chSum) {
		this.chSum = chSum;
	}

	@Override
	public String toString() {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("filepath", getFilePath());
		ht.put("size", Long.toString(getSize()));
		ht.put("lmtime", Long.toString(getLastModifiedTime()));
		// Hashtable rejects null values, so an empty or null checksum is written as an empty
		// string.
		ht.put("chsum", CommonUtil.isEmpty(getChSum()) ? "" : getChSum());
		return HttpDataWraper.getString(ht);
	}

}
