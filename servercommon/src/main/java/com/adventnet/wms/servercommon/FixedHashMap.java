package com.adventnet.wms.servercommon;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap holding at most maxEntries: adding one more drops the eldest entry (the least
 * recently used one when built with accessOrder true).
 */
public class FixedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;
	private final int maxEntries;

	public FixedHashMap(int maxEntries, float loadFactor, boolean accessOrder) {
		super(16, loadFactor, accessOrder);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
