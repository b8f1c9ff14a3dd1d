package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.queue.BufferedQueueListener;

import java.util.logging.Logger;

/**
 * Listener of a current-version isolation queue of an IsolatedSequentialTaskEngine: every item
 * that enters or leaves the queue is counted in the engine's memory-mapped in/out counters of
 * that queue, so after a restart the engine knows how many events the queue still owed.
 */
public class SequentialIsoQueueListener implements BufferedQueueListener {

	private static Logger logger = Logger.getLogger(SequentialIsoQueueListener.class.getName());

	private final String filePath;
	private final String fileName;
	private final int queueId;
	private final IsolatedSequentialTaskEngine isoTE;

	public SequentialIsoQueueListener(String filePath, String fileName, int queueId, IsolatedSequentialTaskEngine isoTE) {
		this.filePath = filePath;
		this.fileName = fileName;
		this.queueId = queueId;
		this.isoTE = isoTE;
	}

	@Override
	public void itemsAdded(int count) {
		try {
			for (int i = 0; i < count; i++) {
				isoTE.incrementInQueue(queueId);
			}
		} catch (Exception e) {
			// A counter that cannot be written must not make the queue refuse the event.
			logger.fine("VS_ERR --> unable to count items added to " + filePath + " " + fileName + " : " + e);
		}
	}

	@Override
	public void itemsRemoved(int count) {
		try {
			for (int i = 0; i < count; i++) {
				isoTE.incrementOutQueue(queueId);
			}
		} catch (Exception e) {
			logger.fine("VS_ERR --> unable to count items removed from " + filePath + " " + fileName + " : " + e);
		}
	}
}
