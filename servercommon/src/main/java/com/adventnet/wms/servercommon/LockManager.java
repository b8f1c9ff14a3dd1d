package com.adventnet.wms.servercommon;

import java.util.HashMap;

/**
 * One lock object per key. lock(key) hands out the key's object (callers synchronize on it) and
 * counts the holder; release(key) uncounts it, and the object is forgotten once nobody holds it,
 * so the map only keeps keys in use. Every lock must be paired with one release.
 */
public class LockManager {

	private final HashMap<String, LockObject> locks = new HashMap<String, LockObject>();

	public synchronized Object lock(String key) {
		LockObject lock = locks.get(key);
		if (lock == null) {
			lock = new LockObject();
			locks.put(key, lock);
		}
		lock.holders++;
		return lock;
	}

	public synchronized void release(String key) {
		LockObject lock = locks.get(key);
		if (lock != null && --lock.holders <= 0) {
			locks.remove(key);
		}
	}

	private static class LockObject {
		private int holders;
	}
}
