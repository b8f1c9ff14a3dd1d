package com.adventnet.wms.servercommon.components.queue;

/**
 * Told by a BufferedQueue how many items entered and left it (taken or dropped), so an owner can
 * keep its own persistent in/out counts. Called while the queue holds its lock: keep it short.
 */
public interface BufferedQueueListener {

	void itemsAdded(int count);

	void itemsRemoved(int count);
}
