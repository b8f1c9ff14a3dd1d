package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.TimeOutListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Events the older path has sent and whose answer has not come: an event still unanswered when
 * its engine's timeout has passed is answered 408 (which the engine sends again, or reports to
 * onTimeout once its retries are used). Checked every second.
 */
public class NotificationTimeOutListener extends TimeOutListener {

	private static final NotificationTimeOutListener TRACKER = new NotificationTimeOutListener();
	/** nfid -> {event, deadline} */
	private final ConcurrentHashMap<String, Object[]> events = new ConcurrentHashMap<String, Object[]>();

	private NotificationTimeOutListener() {
		super("NotificationTimeOutListener", 1000L);
	}

	public static void add(WMSServiceCBEvent event) {
		long deadline = System.currentTimeMillis() + NotificationExecutorService.getTimeOutInSecs(event.getEngine()) * 1000L;
		TRACKER.events.put(event.getNfid(), new Object[]{event, deadline});
		TRACKER.touch(event.getNfid());
	}

	static void remove(String nfid) {
		if (nfid != null) {
			TRACKER.events.remove(nfid);
		}
	}

	@Override
	public boolean isExpired(Object nfid) {
		Object[] entry = events.get(nfid);
		return entry == null || System.currentTimeMillis() >= (Long) entry[1];
	}

	@Override
	public void handleExpired(ArrayList expiredKeys) {
		for (Object nfid : expiredKeys) {
			Object[] entry = events.remove(nfid);
			if (entry != null && NotificationExecutorService.isPending((String) nfid)) {
				WMSServiceCBEvent event = (WMSServiceCBEvent) entry[0];
				event.setResponseCode("408");
				NotificationExecutorService.updateResponse(event);
			}
		}
	}
}
