/*
 * Holds only a logger and two string constants naming a column family and a keyspace; the class
 * declares no methods.
 */
package com.adventnet.wms.servercommon.wfs;

import java.util.logging.Logger;

class WFSAdminAccessCF{
	private static Logger logger = Logger.getLogger(WFSAdminAccessCF.class.getName());

	private static String cfname = "wfsadminaccess";
	private static String keyspacename = "WFS";
	
}
