/*
 * Tracks lost service connections per engine, appserver ip and pool. When an entry times out, the
 * engine is unblocked for that ip if WCPConnectionInfo reports the connection back, and the ip is
 * removed otherwise. touch stores the table under a key and hands that key to the base
 * TimeOutListener, and isExpired and handleExpired later receive the same key.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.servercommon.TimeOutListener;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

public class SCNTimeOutListener extends TimeOutListener {
	protected SCNTimeOutListener(long time) {
		super("SCNTimeOutListener",time);
     }
	private static Logger logger = Logger.getLogger(SCNTimeOutListener.class.getName());
	/**
	 * Guarded by its own lock; touch, isExpired and handleExpired share it.
	 */
	private HashMap<String, Hashtable<String, String>> map = new HashMap<String, Hashtable<String, String>>();
	
	@Override
	public void touch(Object tableObject) {
		// The table must hold engine, ip, poolname, prd and a numeric retrycount; the key has the
		// form "engine-ip_poolname".
		Hashtable<String, String> table = (Hashtable<String, String>) tableObject;
		StringBuffer keyBuffer = new StringBuffer();
		keyBuffer.append(table.get("engine")).append("-").append(table.get("ip")).append("_").append(table.get("poolname"));
		synchronized (map) {
			map.put(keyBuffer.toString(), table);
		}
		super.touch(keyBuffer.toString());
	}

	@Override
	public boolean isExpired(Object str) {
		Hashtable<String, String> table;
		synchronized (map) {
			table = map.get(str);
		}
		// A returned ALS ip means the connection is back, so the entry expires at once.
		String wcpConReturnedIP = WCPConnectionInfo.getALSIP(table.get("prd"), table.get("ip"), table.get("poolname"));
		if(wcpConReturnedIP != null) {
			return true;
		}
		// Starting from "0", four checks return false and raise the count to 4, and the fifth
		// returns true.
		if(Integer.parseInt(table.get("retrycount"))>3) {
			return true;
		}
		table.put("retrycount",Integer.toString(Integer.parseInt(table.get("retrycount")) + 1));
		return false;
	}

	@Override
	public void handleExpired(ArrayList paramArrayList) {
		Hashtable<String, String> table = null;
		for(Object str : paramArrayList){
			synchronized (map) {
				table = map.remove(str);
			}
			String wcpConReturnedIP = WCPConnectionInfo.getALSIP(table.get("prd"), table.get("ip"), table.get("poolname"));
			if(wcpConReturnedIP != null) {
				SCNExecutorService.unblock(table.get("prd"),table.get("engine"),table.get("ip"));
			} else {
				SCNExecutorService.removeIP(table.get("prd"),table.get("engine"),table.get("ip"));
			}
		}
	}

}
