package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FIFO queue that keeps up to its size of items in memory and spills the rest to files in its
 * directory, giving every item back in the order it was added.
 * <p>
 * Items sit in three places, in this order: the read buffer (at most size items, served first),
 * the spill files (oldest first) and the write buffer (the newest items; written out as one file
 * once it holds size items). Each spill file is named {@code <name>_<seq>_<count>.bq} and holds
 * its items as Java serialized objects, so queued items must be Serializable.
 * <p>
 * close() writes whatever is in memory to files, so the queue survives a restart: a new queue (or
 * open()) on the same directory and name picks the files up again. While closed, nothing is
 * handed out and every added item goes straight to a file of its own.
 */
public class BufferedQueue {

	private static final Logger LOGGER = Logger.getLogger(BufferedQueue.class.getName());
	private static final String FILE_SUFFIX = ".bq";

	private final String filePath;
	private final String fileName;
	private final int memSize;
	private final boolean isAREnabled;
	private final BufferedQueueListener listener;
	private final Pattern filePattern;
	private String category;
	private String subCategory;

	private final ReentrantLock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final LinkedList<Object> readBuffer = new LinkedList<Object>();
	private final LinkedList<Object> writeBuffer = new LinkedList<Object>();
	/** seq -> spill file, oldest first. */
	private final TreeMap<Long, File> files = new TreeMap<Long, File>();
	private final TreeMap<Long, Integer> fileCounts = new TreeMap<Long, Integer>();
	private int fileItems = 0;
	private boolean open = false;

	private long in = 0;
	private long out = 0;
	private long dropped = 0;
	private long createdFiles = 0;
	private long processedFiles = 0;
	private long saveToFileTime = 0;
	private long loadFromFileTime = 0;

	public BufferedQueue(String filePath, String fileName, int size, boolean isAREnabled) {
		this(filePath, fileName, size, isAREnabled, null, null, null);
	}

	public BufferedQueue(String filePath, String fileName, int size, boolean isAREnabled, String category, String subCategory) {
		this(filePath, fileName, size, isAREnabled, category, subCategory, null);
	}

	public BufferedQueue(String filePath, String fileName, int size, boolean isAREnabled, BufferedQueueListener listener) {
		this(filePath, fileName, size, isAREnabled, null, null, listener);
	}

	private BufferedQueue(String filePath, String fileName, int size, boolean isAREnabled, String category, String subCategory, BufferedQueueListener listener) {
		this.filePath = filePath;
		this.fileName = fileName;
		// A size below 1 still keeps one item in memory, so items move through files one by one.
		this.memSize = size > 0 ? size : 1;
		this.isAREnabled = isAREnabled;
		this.category = category;
		this.subCategory = subCategory;
		this.listener = listener;
		this.filePattern = Pattern.compile(Pattern.quote(fileName) + "_(-?\\d+)_(\\d+)" + Pattern.quote(FILE_SUFFIX));
		new File(filePath).mkdirs();
		open();
		BQInventory.register(this);
	}

	public boolean add(Object item) {
		if (item == null) {
			throw new NullPointerException();
		}
		lock.lock();
		try {
			in++;
			if (!open) {
				List<Object> single = new ArrayList<Object>(1);
				single.add(item);
				if (!writeFile(single, nextLastSeq())) {
					writeBuffer.add(item);
				}
			} else if (files.isEmpty() && writeBuffer.isEmpty() && readBuffer.size() < memSize) {
				readBuffer.add(item);
			} else {
				writeBuffer.add(item);
				if (writeBuffer.size() >= memSize && writeFile(writeBuffer, nextLastSeq())) {
					writeBuffer.clear();
				}
			}
			if (listener != null) {
				listener.itemsAdded(1);
			}
			notEmpty.signal();
			return true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits until an item is available (and the queue open). Returns null only when the waiting
	 * thread is interrupted.
	 */
	public Object poll() {
		lock.lock();
		try {
			Object item;
			while ((item = next()) == null) {
				notEmpty.await();
			}
			return item;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits up to timeInMillis for an item; 0 or less does not wait. Returns null when none came.
	 */
	public Object poll(long timeInMillis) {
		lock.lock();
		try {
			long nanos = TimeUnit.MILLISECONDS.toNanos(timeInMillis);
			Object item;
			while ((item = next()) == null) {
				if (nanos <= 0) {
					return null;
				}
				nanos = notEmpty.awaitNanos(nanos);
			}
			return item;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			lock.unlock();
		}
	}

	/** Takes the oldest item without waiting, or null. */
	public Object get() {
		return poll(0L);
	}

	/** Takes the oldest item, waiting up to timeInMillis for one. */
	public Object get(int timeInMillis) {
		return poll((long) timeInMillis);
	}

	public int size() {
		lock.lock();
		try {
			return readBuffer.size() + fileItems + writeBuffer.size();
		} finally {
			lock.unlock();
		}
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Drops the count oldest items (all of them when fewer are queued). Whole files are deleted
	 * without being read. Returns false for a negative count or when a file could not be removed.
	 */
	public boolean drop(int count) {
		if (count < 0) {
			return false;
		}
		lock.lock();
		try {
			int left = count;
			boolean ok = true;
			while (left > 0 && !readBuffer.isEmpty()) {
				readBuffer.removeFirst();
				left--;
			}
			while (left > 0 && !files.isEmpty()) {
				long seq = files.firstKey();
				int fileCount = fileCounts.get(seq);
				if (fileCount <= left) {
					File file = files.remove(seq);
					fileCounts.remove(seq);
					fileItems -= fileCount;
					left -= fileCount;
					if (!file.delete() && file.exists()) {
						LOGGER.severe("BQ_ERR --> unable to delete " + file);
						ok = false;
					}
				} else {
					// Only part of this file goes: read it into the read buffer and drop from there.
					loadFirstFile();
					while (left > 0 && !readBuffer.isEmpty()) {
						readBuffer.removeFirst();
						left--;
					}
				}
			}
			while (left > 0 && !writeBuffer.isEmpty()) {
				writeBuffer.removeFirst();
				left--;
			}
			int removed = count - left;
			dropped += removed;
			if (listener != null && removed > 0) {
				listener.itemsRemoved(removed);
			}
			return ok;
		} finally {
			lock.unlock();
		}
	}

	public boolean dropAll() {
		lock.lock();
		try {
			return drop(size()) && deleteFiles();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Picks up the spill files found in the directory (for instance those left by close() or a
	 * previous run) and starts handing items out again.
	 */
	public void open() {
		lock.lock();
		try {
			files.clear();
			fileCounts.clear();
			fileItems = 0;
			File[] list = new File(filePath).listFiles();
			if (list != null) {
				for (File file : list) {
					Matcher m = filePattern.matcher(file.getName());
					if (m.matches()) {
						long seq = Long.parseLong(m.group(1));
						int count = Integer.parseInt(m.group(2));
						files.put(seq, file);
						fileCounts.put(seq, count);
						fileItems += count;
					}
				}
			}
			open = true;
			notEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Writes the items held in memory to files (read buffer ahead of the existing files, write
	 * buffer after them) and stops handing items out until open().
	 */
	public void close() {
		lock.lock();
		try {
			if (!open) {
				return;
			}
			if (!readBuffer.isEmpty() && writeFile(readBuffer, files.isEmpty() ? 0L : files.firstKey() - 1)) {
				readBuffer.clear();
			}
			if (!writeBuffer.isEmpty() && writeFile(writeBuffer, nextLastSeq())) {
				writeBuffer.clear();
			}
			open = false;
		} finally {
			lock.unlock();
		}
	}

	/** Closes the queue and deletes everything in it, in memory and on disk. */
	public void closeAndClear() {
		lock.lock();
		try {
			dropAll();
			open = false;
		} finally {
			lock.unlock();
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public Hashtable<String, String> getStats() {
		lock.lock();
		try {
			Hashtable<String, String> stats = new Hashtable<String, String>();
			stats.put("name", fileName);
			stats.put("path", filePath);
			stats.put("in", Long.toString(in));
			stats.put("out", Long.toString(out));
			stats.put("dropped", Long.toString(dropped));
			stats.put("size", Integer.toString(size()));
			stats.put("inmemory", Integer.toString(readBuffer.size() + writeBuffer.size()));
			stats.put("infiles", Integer.toString(fileItems));
			stats.put("files", Integer.toString(files.size()));
			stats.put("memsize", Integer.toString(memSize));
			// threads blocked in poll for an item (the sequential task engines add these up)
			stats.put("waitingthreads", Integer.toString(lock.getWaitQueueLength(notEmpty)));
			stats.put("status", open ? "open" : "closed");
			stats.put("arenabled", Boolean.toString(isAREnabled));
			if (category != null) {
				stats.put("category", category);
			}
			if (subCategory != null) {
				stats.put("subcategory", subCategory);
			}
			return stats;
		} finally {
			lock.unlock();
		}
	}

	public Hashtable<String, String> getWmsQStats() {
		lock.lock();
		try {
			int size = size();
			Hashtable<String, String> stats = new Hashtable<String, String>();
			stats.put("in", Long.toString(in));
			stats.put("out", Long.toString(out));
			stats.put("size", Integer.toString(size));
			stats.put("bqname", fileName);
			stats.put("overflow", Boolean.toString(size > memSize));
			stats.put("createdfiles", Long.toString(createdFiles));
			stats.put("proccesdfiles", Long.toString(processedFiles));
			stats.put("savetofiletime", Long.toString(saveToFileTime));
			stats.put("loadfromfiletime", Long.toString(loadFromFileTime));
			stats.put("remainingfiles", Integer.toString(files.size()));
			return stats;
		} finally {
			lock.unlock();
		}
	}

	/** Resets the counters; the queued items stay. */
	public void clearStats() {
		lock.lock();
		try {
			in = 0;
			out = 0;
			dropped = 0;
			createdFiles = 0;
			processedFiles = 0;
			saveToFileTime = 0;
			loadFromFileTime = 0;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String toString() {
		return "BufferedQueue[" + filePath + File.separator + fileName + "]";
	}

	/** Next item in order, or null when there is none or the queue is closed. Holds the lock. */
	private Object next() {
		if (!open) {
			return null;
		}
		while (readBuffer.isEmpty() && (!files.isEmpty() || !writeBuffer.isEmpty())) {
			if (!files.isEmpty()) {
				loadFirstFile();
			} else if (!writeBuffer.isEmpty()) {
				readBuffer.addAll(writeBuffer);
				writeBuffer.clear();
			}
		}
		if (readBuffer.isEmpty()) {
			return null;
		}
		Object item = readBuffer.removeFirst();
		out++;
		if (listener != null) {
			listener.itemsRemoved(1);
		}
		return item;
	}

	private long nextLastSeq() {
		return files.isEmpty() ? 0L : files.lastKey() + 1;
	}

	/** Writes the items to the file of the given seq; false (items untouched) on failure. */
	private boolean writeFile(List<Object> items, long seq) {
		long start = System.currentTimeMillis();
		File file = new File(filePath, fileName + "_" + seq + "_" + items.size() + FILE_SUFFIX);
		File tmp = new File(filePath, file.getName() + ".tmp");
		try {
			new File(filePath).mkdirs();
			try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
				oos.writeInt(items.size());
				for (Object item : items) {
					oos.writeObject(item);
				}
			}
			if (!tmp.renameTo(file)) {
				throw new java.io.IOException("unable to rename " + tmp + " to " + file);
			}
			files.put(seq, file);
			fileCounts.put(seq, items.size());
			fileItems += items.size();
			createdFiles++;
			saveToFileTime += System.currentTimeMillis() - start;
			return true;
		} catch (Exception e) {
			tmp.delete();
			LOGGER.log(Level.SEVERE, "BQ_ERR --> unable to save " + items.size() + " items to " + file + ", they stay in memory", e);
			StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.SAVE_TO_FILE_FAIELD.getErrorCode(), 1);
			return false;
		}
	}

	/** Moves the oldest spill file into the read buffer and deletes it. */
	private void loadFirstFile() {
		long start = System.currentTimeMillis();
		Map.Entry<Long, File> first = files.pollFirstEntry();
		int count = fileCounts.remove(first.getKey());
		fileItems -= count;
		File file = first.getValue();
		int read = 0;
		try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			int n = ois.readInt();
			for (int i = 0; i < n; i++) {
				readBuffer.add(ois.readObject());
				read++;
			}
			processedFiles++;
		} catch (Exception e) {
			// The items that could not be read back are counted as dropped.
			int lost = count - read;
			LOGGER.log(Level.SEVERE, "BQ_ERR --> unable to read " + file + ", " + lost + " items are lost", e);
			StatsDB.recordError(ComponentConstants.BufferedQueue.getModuleCode(), ComponentConstants.BufferedQueue.FST_READ.getErrorCode(), 1);
			dropped += lost;
			if (listener != null && lost > 0) {
				listener.itemsRemoved(lost);
			}
		}
		if (!file.delete() && file.exists()) {
			LOGGER.severe("BQ_ERR --> unable to delete " + file);
		}
		loadFromFileTime += System.currentTimeMillis() - start;
	}

	private boolean deleteFiles() {
		boolean ok = true;
		File[] list = new File(filePath).listFiles();
		if (list != null) {
			for (File file : list) {
				if (filePattern.matcher(file.getName()).matches() && !file.delete()) {
					ok = false;
				}
			}
		}
		return ok;
	}
}
