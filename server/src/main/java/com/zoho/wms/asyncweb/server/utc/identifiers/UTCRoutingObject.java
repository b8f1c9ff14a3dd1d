/*
 * Holds the four routing values rkey, cluster name, server type and serving mode, built from
 * arguments or a Hashtable, and converts them to and from one comma-joined string.
 */
package com.zoho.wms.asyncweb.server.utc.identifiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class UTCRoutingObject 
{
	private String rkey;
	private String cluster_name;
	private String server_type;
	private String servingmode;
	
	public UTCRoutingObject(String rkey,String cluster_name,String server_type,String servingmode)
	{
		this.rkey = rkey;
		this.cluster_name = cluster_name;
		this.server_type = server_type;
		this.servingmode = servingmode;
	}
	
	@SuppressWarnings("rawtypes")
	public UTCRoutingObject(Hashtable data) throws Exception
	{
		if(data != null)
		{
			// A missing key gives the four-letter string "null" rather than null, because get
			// returns null and is then concatenated with an empty string.
			this.rkey = data.get("rkey")+"";
			this.cluster_name = data.get("clustername")+"";
			this.server_type = data.get("servertype")+"";
			this.servingmode = data.get("servingmode")+"";
		}
		else
		{
			throw new Exception("data table null");
		}
	}
	
	public String getRkey()
	{
		return rkey;
	}
	
	public String getClusterName()
	{
		return cluster_name;
	}
	
	public String getServingMode()
	{
		return servingmode;
	}
	
	public String getServerType()
	{
		return server_type;
	}
	
	public String getUTCRoutingString()
	{
		return this.rkey+","+this.cluster_name+","+this.server_type+","+this.servingmode;
	}
	
	public static UTCRoutingObject convertUTCRoutingString(String routingstr)
	{
		// This round-trips getUTCRoutingString only when no value contains a comma. Fewer than
		// four parts, e.g. "k,c,t" or "k,c,t," (split drops trailing empties), throw
		// IndexOutOfBoundsException at get(3); extra parts are ignored.
		ArrayList<String> str = new ArrayList<>(Arrays.asList(routingstr.split(",")));
		return new UTCRoutingObject(str.get(0), str.get(1), str.get(2),str.get(3));	
	}
}
