/*
 * Stand-in for a DFS client of the distributed file store (an outside product): a local folder
 * per scope, one sub-folder per block (see DFSClientPool). A write makes a new block id, known
 * from getBlockId once the stream is closed; compressed files are kept gzipped.
 */
package com.adventnet.dfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DFSClient {

	private final File scopeDir;
	private String blockId = null;

	DFSClient(File scopeDir) {
		this.scopeDir = scopeDir;
	}

	/**
	 * A stream to a new block holding path. overwrite and sync are taken as given (a new block is
	 * always new); replication is one copy here.
	 */
	public OutputStream write(String path, boolean overwrite, short replication, boolean compress, boolean sync) throws IOException {
		String newBlock = UUID.randomUUID().toString();
		File file = file(path, newBlock);
		if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
			throw new IOException("DFS block folder cannot be made: " + file.getParentFile());
		}
		blockId = null;
		OutputStream out = new FileOutputStream(file);
		if (compress) {
			out = new GZIPOutputStream(out);
		}
		return new FilterOutputStream(out) {
			private boolean closed = false;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				if (!closed) {
					closed = true;
					super.close();
					blockId = newBlock;
				}
			}
		};
	}

	/** The block of the last write, once its stream is closed; null before. */
	public String getBlockId() {
		return blockId;
	}

	public InputStream read(String path, String blockId, boolean verify, boolean compress) throws IOException {
		File file = file(path, blockId);
		if (!file.isFile()) {
			throw new FileNotFoundException("DFS: no " + path + " in block " + blockId);
		}
		InputStream in = new FileInputStream(file);
		return compress ? new GZIPInputStream(in) : in;
	}

	public boolean exists(String path, String blockId) {
		return file(path, blockId).isFile();
	}

	public void delete(List<String> paths, String blockId, boolean removeBlock) throws IOException {
		for (String path : paths) {
			File file = file(path, blockId);
			if (file.exists() && !file.delete()) {
				throw new IOException("DFS: cannot delete " + path + " in block " + blockId);
			}
		}
		File block = new File(scopeDir, blockId);
		String[] left = block.list();
		if (removeBlock && left != null && left.length == 0) {
			block.delete();
		}
	}

	void release() {
		blockId = null;
	}

	private File file(String path, String blockId) {
		if (blockId == null || blockId.contains("/") || blockId.contains("..") || path.contains("/") || path.contains("..")) {
			throw new IllegalArgumentException("DFS: bad path or block " + path + " / " + blockId);
		}
		return new File(new File(scopeDir, blockId), path);
	}
}
