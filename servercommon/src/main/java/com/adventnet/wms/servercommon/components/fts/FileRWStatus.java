/*
 * Tracks a partial read or write of one file: its path, the open RandomAccessFile, and the current
 * and end byte positions, which are -1 unless the constructor sets them. It neither opens nor
 * closes the file; callers own the raf and move currPosition themselves.
 */
package com.adventnet.wms.servercommon.components.fts;

import java.io.RandomAccessFile;

public class FileRWStatus {

	private String filePath = null;
	private RandomAccessFile raf = null;
	private long currPosition = -1;
	private long endPosition = -1;
	
	public FileRWStatus(String filePath, RandomAccessFile raf, long currPosition, long endPosition) {
		this.filePath = filePath;
		this.raf = raf;
		this.currPosition = currPosition;
		this.endPosition = endPosition;
	}
	
	
	public long getCurrPosition() {
		return this.currPosition;
	}
	
	public void setCurrPosition(long currPosition) {
		this.currPosition = currPosition;
	}
	
	public long getEndPosition() {
		return this.endPosition;
	}
	
	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}
	
	public String getFilePath() {
		return this.filePath;
	}
	
	public RandomAccessFile getRaf() {
		return this.raf;
	}
}
