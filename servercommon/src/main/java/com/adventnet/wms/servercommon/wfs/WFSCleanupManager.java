package com.adventnet.wms.servercommon.wfs;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WFS cleanup task, every cleanupinterval seconds when cleanup is on: it trims the versions
 * past the version count (cleanuplimit per run, going on from where the last run stopped, see
 * WFS.cleanup) and, when atticcleanup is on, removes from DFS and from the attic the entries
 * deleted more than 180 days ago (scanning atticlookbackdays days of the attic before that).
 */
class WFSCleanupManager {

	private static Logger logger = Logger.getLogger(WFSCleanupManager.class.getName());

	private static final long DAY_MS = 86400000L;

	private static Timer timer = null;
	private static String[] cursor = null;

	static synchronized boolean initialize() {
		if (timer != null) {
			return true;
		}
		if (!WFSConfManager.isCleanupEnabled()) {
			logger.log(Level.INFO, "WFS--> cleanup is off");
			return true;
		}
		long period = WFSConfManager.getCleanupInterval() * 1000L;
		timer = new Timer("WFSCleanup", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					runOnce();
				} catch (Throwable th) {
					logger.log(Level.SEVERE, "WFSERR--> cleanup run failed", th);
				}
			}
		}, period, period);
		logger.log(Level.INFO, "WFS--> cleanup every {0} s", WFSConfManager.getCleanupInterval());
		return true;
	}

	/** One run: a batch of old versions, then the expired attic entries. */
	static void runOnce() {
		if (!WFSConfManager.isCleanupEnabled()) {
			return;
		}
		String[] from = cursor;
		cursor = WFS.cleanup(from == null ? null : from[0], from == null ? null : from[1], WFSConfManager.getCleanupLimit());
		if (WFSConfManager.isAtticCleanupEnabled()) {
			purgeAttic();
		}
	}

	private static void purgeAttic() {
		long now = System.currentTimeMillis();
		for (int back = 180 + WFSConfManager.getAtticLookbackDays(); back >= 180; back--) {
			String day = WFSUtil.getDateFormat(now - back * DAY_MS);
			for (String[] entry : WFSAtticCF.getList(day)) {
				UUID ctime = UUID.fromString(entry[0]);
				if (!WFSUtil.isExpiredWFSTime(WFSUtil.getTimeFromUUID(ctime))) {
					continue;
				}
				WFD wfd = new WFD(entry[1]);
				if (wfd.getScopeID() != null && DFS.deleteFile(wfd.getScopeID(), wfd.getBlockID(), wfd.getDfsFilePath())) {
					WFSAtticCF.delete(day, ctime);
					logger.log(Level.INFO, "WFS--> attic entry purged {0}", wfd);
				}
			}
		}
	}
}
