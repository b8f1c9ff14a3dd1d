package com.adventnet.wms.servercommon.cassandra;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Write timestamps for Cassandra (microseconds since the epoch), strictly increasing in this
 * process so two writes of one cell never carry the same timestamp.
 */
public class CassandraIDGenerator {

	private static final AtomicLong LAST = new AtomicLong();

	public static long getTimeStamp() {
		long now = System.currentTimeMillis() * 1000;
		while (true) {
			long last = LAST.get();
			long next = now > last ? now : last + 1;
			if (LAST.compareAndSet(last, next)) {
				return next;
			}
		}
	}
}
