package com.adventnet.wms.servercommon;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids for this process, handed out from a buffer of ready ids: initialize(bufferSize,
 * refillLimit) fills the buffer with bufferSize ids, and it is filled up again whenever it holds
 * refillLimit or fewer. An id is the creation time in milliseconds and a process-wide sequence
 * number, both in base 36, joined by '-'.
 */
public class WmsUIDGenerator {

	private static final AtomicLong SEQUENCE = new AtomicLong();
	private static final ConcurrentLinkedQueue<String> BUFFER = new ConcurrentLinkedQueue<String>();
	private static final AtomicInteger BUFFERED = new AtomicInteger();
	private static volatile int bufferSize = -1;
	private static volatile int refillLimit;

	public static synchronized void initialize(int size, int limit) {
		if (size <= 0 || limit < 0 || limit >= size) {
			throw new IllegalArgumentException("bufferSize=" + size + " refillLimit=" + limit);
		}
		bufferSize = size;
		refillLimit = limit;
		refill();
	}

	public static String getUID() {
		if (bufferSize < 0) {
			throw new IllegalStateException("WmsUIDGenerator is not initialized");
		}
		String id = BUFFER.poll();
		if (id != null) {
			BUFFERED.decrementAndGet();
		}
		if (BUFFERED.get() <= refillLimit) {
			refill();
		}
		return id != null ? id : newId();
	}

	private static synchronized void refill() {
		while (BUFFERED.get() < bufferSize) {
			BUFFER.add(newId());
			BUFFERED.incrementAndGet();
		}
	}

	private static String newId() {
		return Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(SEQUENCE.incrementAndGet(), 36);
	}
}
