/*
 * Holds the id and ip that identify one UTC, with setters for both and a string form of the pair.
 */
package com.zoho.wms.asyncweb.server.utc.identifiers;

import java.util.Hashtable;

public class UTCIdentifier
{
	private String utcid;
	private String utcip;
	
	public UTCIdentifier(String utcid,String utcip)
	{
		this.utcid = utcid;
		this.utcip = utcip;
	}
	
	public void setUTCId(String utcid)
	{
		this.utcid = utcid;
	}
	
	public String getUTCId()
	{
		return utcid;
	}
	
	public String getUTCIp()
	{
		return utcip;
	}
	
	public void setUtc_ip(String utcip)
	{
		this.utcip = utcip;
	}
	
	public String getUTCIdentifierString()
	{
		// Hashtable rejects null values, so this throws NullPointerException if either field is
		// null.
		Hashtable<String,String> ht = new Hashtable<>();
		ht.put("utc_ip", this.utcip);
		ht.put("utc_sid", this.utcid);
		return ht.toString();
	}
}
