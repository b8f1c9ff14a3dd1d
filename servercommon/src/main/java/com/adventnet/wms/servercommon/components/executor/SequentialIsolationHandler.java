package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "seqtes": isolation of sequence ids in the sequential task managers. The events of an
 * isolated sequence id leave the normal queues for the engine's isolation queues, still in
 * order, so one slow sequence does not hold up the others.
 * <ul>
 * <li>opr=isolate|deisolate with seqid: in every sequential manager, or in tmname, or in one
 * engine tename of tmname;</li>
 * <li>opr=list: the isolated sequence ids;</li>
 * <li>opr=details: isolation threads and counts per engine;</li>
 * <li>no opr (or opr=stats): the isolation queues that hold events.</li>
 * </ul>
 */
public class SequentialIsolationHandler extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		String tmName = (String) params.get("tmname");
		String teName = (String) params.get("tename");
		try {
			if (opr == null || opr.equals("stats")) {
				result.put("result", TaskExecutorService.getSequentialIsolationQueueStats());
			} else if (opr.equals("isolate") || opr.equals("deisolate")) {
				String seqID = TESBlockingHandler.required(params, "seqid");
				boolean isolate = opr.equals("isolate");
				boolean status;
				if (tmName == null) {
					status = isolate ? TaskExecutorService.isolate(seqID) : TaskExecutorService.deisolate(seqID);
				} else if (teName == null) {
					status = isolate ? TaskExecutorService.isolate(tmName, seqID) : TaskExecutorService.deisolate(tmName, seqID);
				} else {
					status = isolate ? TaskExecutorService.isolate(tmName, teName, seqID) : TaskExecutorService.deisolate(tmName, teName, seqID);
				}
				result.put("result", (status ? opr + "d seqid - " : opr + " failed for seqid - ") + seqID);
			} else if (opr.equals("list")) {
				result.put("result", TaskExecutorService.getIsolatedSeqIDs());
			} else if (opr.equals("details")) {
				result.put("result", TaskExecutorService.getIsolationDetails());
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}
}
