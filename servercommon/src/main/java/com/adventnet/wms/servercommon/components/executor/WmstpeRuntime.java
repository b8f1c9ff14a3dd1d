/*
 * Serves runtime queries about the thread pool executors: params "opr" and "name" choose between
 * stats lookups and pool-size updates, and the answer comes back as a string table.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

public class WmstpeRuntime extends WmsRuntime{

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, String> returnHash = new Hashtable<String, String>();
		try 
		{

			String opr =(String) params.get("opr");
			String  name = (String) params.get("name");
			// With no opr, returns the named executor's stats, or an empty table if name is
			// missing too.
			if(opr == null) {
				{
					if (name != null)
						returnHash = WMSThreadPoolExecutorInventory.getStats(name);
				}
			}else if(name == null) {
				// With no name, "bkl", "ds" and "ts" pick backlog, per-executor or overall stats;
				// any other code returns an empty table.
				if(opr.equals("bkl")) 
					returnHash = WMSThreadPoolExecutorInventory.getBacklogStats();
				else if(opr.equals("ds"))
					returnHash = WMSThreadPoolExecutorInventory.getStats();
				else if(opr.equals("ts"))
					returnHash = WMSThreadPoolExecutorInventory.getOverAllStats();
			}
			else if(opr.equals("update")) {
				// Both sizes go through setPoolSize so that the two changes are applied in a safe
				// order; "Successfully Updated" is reported even when neither core nor max is
				// given.
				if(params.get("core") != null  && params.get("max") != null)
					WMSThreadPoolExecutorInventory.setPoolSize(name,Integer.parseInt((params.get("core")).toString()) ,Integer.parseInt((params.get("max")).toString()));
				else if(params.get("core") != null) 
					WMSThreadPoolExecutorInventory.setCorePoolSize(name,Integer.parseInt((params.get("core")).toString()));
				else if(params.get("max") != null) 
					WMSThreadPoolExecutorInventory.setMaximumPoolSize(name,Integer.parseInt((params.get("max")).toString()));
				returnHash.put("result", "Successfully Updated");
			}
		}
		catch (Exception e) 
		{
			// For example, a non-numeric "core" value makes parseInt throw, and its message is
			// returned under "result".
			returnHash.put("result", e.getMessage());
		}
		return returnHash;
	}

}
