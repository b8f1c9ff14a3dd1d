/*
 * Describes the other end of a transfer, found by IP or rkey, with an optional DC, cluster and
 * path, plus the local DC and cluster it is sent from. The full constructor rejects a target that
 * has neither IP nor rkey. The Hashtable constructor rebuilds an instance from the toString() form
 * without that check, so received values are kept as sent.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;

/**
 * RemoteFile represent the file which is located on remote server.
 * It could be on client or server.
 *
 */
public class RemoteFile {
	
	// value is optional
	String dcName;
	
	// value is optional
	String cluster;
	
	// value is optional
	String filePath;
	
	// IP or rkey is required
	String ip;
	
	String rkey;
	
	String sourceDcName;
	
	String sourceClsuter;
	
	/**
	 * Sent under the key override; the Hashtable constructor reads a missing value as false.
	 */
	boolean override = false;

	public RemoteFile(String ip, boolean override) throws FTException {
		this(null, null, null, ip, null, override);
	}
			
	public RemoteFile(String dcName, String rkey, boolean override)
		throws FTException
	{
		this(dcName, null, null, null, rkey, override);
	}
	
	public RemoteFile(String dcName, String cluster, String filePath, String ip, String rkey, boolean override)
			throws FTException {
		this.dcName = dcName;
		this.cluster = cluster;
		this.filePath = filePath;
		// For example, RemoteFile(null, true) or an empty ip fails here with FTException, because
		// rkey is null.
		if (CommonUtil.isEmpty(ip) && CommonUtil.isEmpty(rkey)) {
			throw new FTException("Must provide Ip or rkey, ip=" + ip + " rkey=" + rkey);
		}
		this.ip = ip;
		this.rkey = rkey;
		this.override = override;
		// The source DC and cluster come from the local DC settings at construction, not from
		// arguments.
		sourceClsuter = DC.getCluster();
		sourceDcName = DC.getDCId();
	}
	
	public RemoteFile(Hashtable<String, String> ht) {
		this.dcName = ht.get("dcname");
		this.cluster = ht.get("cluster");
		this.sourceDcName = ht.get("source_dcname");
		this.sourceClsuter = ht.get("source_cluster");
		this.filePath = ht.get("filepath");
		this.ip = ht.get("ip");
		this.rkey = ht.get("rkey");
		// Boolean.parseBoolean gives false for a missing key or any text other than true, ignoring
		// case.
		this.override = Boolean.parseBoolean(ht.get("override"));
	}
	
	public boolean isOverriden() {
		return this.override;
	}
	
	public String getDcName() {
		return dcName;
	}
	
	public void setDcName(String dcName) {
		this.dcName = dcName;
	}
	
	public String getCluster() {
		return cluster;
	}
	
	public void setCluster(String cluster) {
		this.cluster = cluster;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getIp() {
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public String getRkey() {
		return rkey;
	}
	
	public void setRkey(String rkey) {
		this.rkey = rkey;
	}
	
	public String getSourceDC() {
		return sourceDcName;
	}
	
	public String getSourceCluster() {
		return sourceClsuter;
	}
	@Override
	public String toString() {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// Null fields are left out because Hashtable rejects null values; override is always
		// written.
		if (getDcName() != null)
			ht.put("dcname", getDcName());
		if (getCluster() != null)
			ht.put("cluster", getCluster());
		if (getFilePath() != null)
			ht.put("filepath", getFilePath());
		if(getSourceDC() != null) {
			ht.put("source_dcname", getSourceDC());
		}
		if(getSourceCluster() != null) {
			ht.put("source_cluster", getSourceCluster());
		}
		ht.put("override", String.valueOf(isOverriden()));
		if (getIp() != null)
			ht.put("ip", getIp());
		if (getRkey() != null)
			ht.put("rkey", getRkey());
		return HttpDataWraper.getString(ht);
	}

}
