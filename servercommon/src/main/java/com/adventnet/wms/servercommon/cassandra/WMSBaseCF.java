package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.dc.DC;

/**
 * Common rules of this program's column families.
 */
public class WMSBaseCF {

	/**
	 * Row keys are kept apart per server type, so server types sharing a keyspace never read each
	 * other's rows: "&lt;servertype&gt;:&lt;key&gt;" (the key alone when the server type is not
	 * known yet).
	 */
	public static String getRowKey(String key) {
		String servertype = DC.getServertype();
		return servertype == null ? key : servertype + ":" + key;
	}
}
