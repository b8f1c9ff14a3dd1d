/*
 * Counts durations into fixed-width buckets using lock-free atomics, together with a running
 * count, total and maximum, and reports them as a label-to-count table. reset sets every bucket
 * and total back to zero.
 */
package com.adventnet.wms.servercommon.counters;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Histogram of durations in milliseconds: buckets bucketInterval ms wide covering rangeInSec
 * seconds, plus one bucket for anything longer. new RangeCounter(10, 1000) counts 0-1000,
 * 1000-2000, ... 9000-10000 and 10000+ ms.
 */
public class RangeCounter {

	private final long bucketInterval;
	private final int bucketCount;
	private final AtomicLongArray buckets;
	private final AtomicLong count = new AtomicLong();
	private final AtomicLong total = new AtomicLong();
	private final AtomicLong max = new AtomicLong();

	public RangeCounter(long rangeInSec, long bucketInterval) {
		if (rangeInSec <= 0 || bucketInterval <= 0) {
			throw new IllegalArgumentException("rangeInSec=" + rangeInSec + " bucketInterval=" + bucketInterval);
		}
		this.bucketInterval = bucketInterval;
		// The bucket count is the ceiling of rangeInSec*1000 / bucketInterval, and at least 1. For
		// (10, 1000) this gives (10000+999)/1000 = 10; for (1, 300) it gives (1000+299)/300 = 4,
		// covering 0-1200 ms.
		this.bucketCount = (int) Math.max(1, (rangeInSec * 1000 + bucketInterval - 1) / bucketInterval);
		// The extra slot at index bucketCount is the overflow bucket.
		this.buckets = new AtomicLongArray(bucketCount + 1);
	}

	public void add(long duration) {
		// A negative duration counts as 0 in its bucket, the total and the maximum.
		long d = duration < 0 ? 0 : duration;
		// For example, 2500/1000 = 2 goes to "2000-3000", while 15000/1000 = 15 is capped at 10,
		// the overflow bucket.
		int index = (int) Math.min(bucketCount, d / bucketInterval);
		buckets.incrementAndGet(index);
		count.incrementAndGet();
		total.addAndGet(d);
		max.accumulateAndGet(d, Math::max);
	}

	/** Bucket label ("0-1000", ..., "10000+") to count, plus count, total, max and avg (ms). */
	public Hashtable getHash() {
		Hashtable<String, Long> hash = new Hashtable<String, Long>();
		for (int i = 0; i < bucketCount; i++) {
			hash.put((i * bucketInterval) + "-" + ((i + 1) * bucketInterval), buckets.get(i));
		}
		hash.put((bucketCount * bucketInterval) + "+", buckets.get(bucketCount));
		long c = count.get();
		hash.put("count", c);
		hash.put("total", total.get());
		hash.put("max", max.get());
		// The average uses integer division, so fractions of a millisecond are dropped; it is 0
		// when nothing has been added.
		hash.put("avg", c == 0 ? 0L : total.get() / c);
		return hash;
	}

	public void reset() {
		for (int i = 0; i <= bucketCount; i++) {
			buckets.set(i, 0);
		}
		count.set(0);
		total.set(0);
		max.set(0);
	}
}
