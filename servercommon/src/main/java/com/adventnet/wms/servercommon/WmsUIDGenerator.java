package com.adventnet.wms.servercommon;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids for this process, kept in a buffer of ready ids: initialize(bufferSize, refillLimit)
 * fills the buffer with bufferSize ids. An id is the creation time in milliseconds and a
 * process-wide sequence number, both in base 36, joined by '-'.
 */
public class WmsUIDGenerator {

	private static final AtomicLong SEQUENCE = new AtomicLong();
	private static final ConcurrentLinkedQueue<String> BUFFER = new ConcurrentLinkedQueue<String>();

	public static synchronized void initialize(int size, int limit) {
		if (size <= 0 || limit < 0 || limit >= size) {
			throw new IllegalArgumentException("bufferSize=" + size + " refillLimit=" + limit);
		}
		while (BUFFER.size() < size) {
			BUFFER.add(newId());
		}
	}

	private static String newId() {
		return Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(SEQUENCE.incrementAndGet(), 36);
	}
}
