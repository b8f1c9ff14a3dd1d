/*
 * Loads one family of key pairs, chosen by a type string, from a nested Hashtable and answers
 * lookups into it. Each leaf of the input is a string that HttpDataWraper.getObject turns into a
 * Hashtable, which the WMSKeyPair Hashtable constructor then decodes into RSA keys. Only the map
 * for the given type is created and the other five stay null, so calling a lookup method for a
 * different type throws NullPointerException. Version keys arrive as strings and are stored as
 * Integer, so lookups with an int version match them through autoboxing.
 */
package com.zoho.wms.security.common;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.security.common.exception.WMSSecurityException;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSKeyStore {
	
	private static final Logger LOGGER = Logger.getLogger(WMSKeyStore.class.getName());
	
	//ClientCluster Key's
	private Hashtable<String, WMSKeyPair> clientClusterKeyPair = null;
	
	//ServerCluster Key's
	private Hashtable<String, Hashtable<Integer, WMSKeyPair>> serverClusterKeyPair = null;
	
	//Multi DataCenter ClientCluster Key's
	private Hashtable<String, Hashtable<String, WMSKeyPair>> multiDcClientClusterKeyPair = null;
	
	//Multi DataCenter ServerCluster Key's
	private Hashtable<String, Hashtable<String, Hashtable<Integer, WMSKeyPair>>> multiDcServerClusterKeyPair = null;
	
	//API Cluster Key's
	private Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<Integer, WMSKeyPair>>>> apiClusterKeyPair = null;
	
	//API Functionality Key's
	private Hashtable<String, Hashtable<String, WMSKeyPair>> apiFunctionalityKeyPair = null;

	/**
	 * An unrecognised type loads nothing and raises no error. Any failure while parsing, casting
	 * or decoding, even from a single bad key, aborts the whole load. It is rethrown as
	 * WMSSecurityException WMS_SEC_103, with a message that starts with the type.
	 */
	public WMSKeyStore(String type, Hashtable<?,?> ht) throws WMSSecurityException
	{
		try
		{
			switch(type)
			{
			// Input shape: prd, then func, then a serialized key pair.
			case "api-func-keys":
				apiFunctionalityKeyPair = new Hashtable<String, Hashtable<String, WMSKeyPair>>();
				for(Object prd :ht.keySet())
				{
					if(!apiFunctionalityKeyPair.containsKey((String)prd))
					{
						apiFunctionalityKeyPair.put((String)prd, new Hashtable<String, WMSKeyPair>());
					}
					for(Object func: ((Hashtable)ht.get(prd)).keySet())
					{
						Hashtable<String, String> keyData = (Hashtable<String, String>)HttpDataWraper.getObject((String)((Hashtable)ht.get(prd)).get(func));
						apiFunctionalityKeyPair.get((String)prd).put((String)func, new WMSKeyPair(keyData));
						LOGGER.log(Level.INFO,"KeyStore Loaded api-func prd={0} func={1}", new Object[] {prd,func});
					}
				}
				break;
			// Input shape: api, then prd, then func, then a version string, then a serialized key
			// pair.
			case "api-cluster-keys":
				apiClusterKeyPair = new Hashtable<String, Hashtable<String,Hashtable<String,Hashtable<Integer,WMSKeyPair>>>>();
				for(Object api: ht.keySet())
				{
					if(!apiClusterKeyPair.containsKey(api))
					{
						apiClusterKeyPair.put((String)api, new Hashtable<String, Hashtable<String,Hashtable<Integer,WMSKeyPair>>>());
					}
					for(String prd: ((Hashtable<String, Hashtable<String, Hashtable<String, String>>>)ht.get(api)).keySet())
					{
						if(!apiClusterKeyPair.get(api).containsKey(prd))
						{
							apiClusterKeyPair.get(api).put(prd, new Hashtable<String, Hashtable<Integer,WMSKeyPair>>());
						}
						Hashtable<String, Hashtable<String, String>> funcMap = ((Hashtable<String, Hashtable<String, Hashtable<String, String>>>)ht.get(api)).get(prd);
						for(String func: funcMap.keySet())
						{
							if(!apiClusterKeyPair.get(api).get(prd).containsKey(func))
							{
								apiClusterKeyPair.get(api).get(prd).put(func, new Hashtable<Integer, WMSKeyPair>());
							}
							for(String version: funcMap.get(func).keySet())
							{
								Hashtable<String, String> keyData = (Hashtable<String, String>)HttpDataWraper.getObject(funcMap.get(func).get(version));
								// A version such as "2" becomes the Integer key 2; a non-numeric
								// version aborts the load.
								apiClusterKeyPair.get(api).get(prd).get(func).put(Integer.parseInt(version), new WMSKeyPair(keyData));
								LOGGER.log(Level.INFO,"KeyStore Loaded api-cluster api={0} prd={1} func={2} version={3}", new Object[] {api,prd,func,version});
							}
						}
					}
				}
				break;
			// Input shape: server cluster name, then a serialized key pair, with no version level.
			case "client-cluster-keys":
				clientClusterKeyPair = new Hashtable<>();
				for(Object serverClusterName: ht.keySet())
				{
					Hashtable<String, String> keyData = (Hashtable<String, String>)HttpDataWraper.getObject((String)ht.get(serverClusterName));
					clientClusterKeyPair.put((String)serverClusterName, new WMSKeyPair(keyData));
					LOGGER.log(Level.INFO,"KeyStore Loaded client-cluster serverCluster={0}", new Object[] {serverClusterName});
				}
				break;
			// Input shape: client cluster name, then a version string, then a serialized key pair.
			case "server-cluster-keys":
				serverClusterKeyPair = new Hashtable<>();
				for(Object clientClusterName: ht.keySet())
				{
					if(!serverClusterKeyPair.containsKey(clientClusterName))
					{
						serverClusterKeyPair.put((String)clientClusterName, new Hashtable<Integer, WMSKeyPair>());
					}
					for(String version: ((Hashtable<String, String>)ht.get(clientClusterName)).keySet())
					{
						Hashtable<String, String> keyData = (Hashtable<String, String>)HttpDataWraper.getObject((String)((Hashtable)ht.get(clientClusterName)).get(version));
						serverClusterKeyPair.get((String)clientClusterName).put(Integer.parseInt(version), new WMSKeyPair(keyData));
						LOGGER.log(Level.INFO,"KeyStore Loaded server-cluster clientCluster={0} version={1}", new Object[] {clientClusterName,version});
					}
				}
				break;
			// Input shape: cluster name, then DC, then a serialized key pair; DC keys are stored
			// as given, not upper-cased.
			case "client-idc-cluster-keys":
				multiDcClientClusterKeyPair = new Hashtable<String, Hashtable<String, WMSKeyPair>>();
				for(Object serverDCClusterName: ht.keySet())
				{
					multiDcClientClusterKeyPair.put((String) serverDCClusterName, new Hashtable<String, WMSKeyPair>());
					for(Object dc: ((Hashtable<String, String>)ht.get(serverDCClusterName)).keySet())
					{
						Hashtable<String, String> keyData = (Hashtable<String, String>)HttpDataWraper.getObject((String)((Hashtable)ht.get(serverDCClusterName)).get(dc));
						multiDcClientClusterKeyPair.get((String)serverDCClusterName).put((String)dc, new WMSKeyPair(keyData));
						LOGGER.log(Level.INFO,"KeyStore Loaded client-idc clientCluster={0} DC={1}", new Object[] {serverDCClusterName,dc});
					}
				}
				break;
			// Input shape: cluster name, then DC, then a version string, then a serialized key
			// pair.
			case "server-idc-cluster-keys":
				multiDcServerClusterKeyPair = new Hashtable<String, Hashtable<String, Hashtable<Integer, WMSKeyPair>>>();
				for(Object clientDCClusterName: ht.keySet())
				{
					if(!multiDcServerClusterKeyPair.containsKey(clientDCClusterName))
					{
						multiDcServerClusterKeyPair.put((String)clientDCClusterName, new Hashtable<String, Hashtable<Integer, WMSKeyPair>>());
					}
					for(String dc: ((Hashtable<String, String>)ht.get(clientDCClusterName)).keySet())
					{
						if(!multiDcServerClusterKeyPair.get(clientDCClusterName).containsKey(dc))
						{
							multiDcServerClusterKeyPair.get((String)clientDCClusterName).put(dc, new Hashtable<Integer, WMSKeyPair>());
						}
						Hashtable<String, String> versionTable = ((Hashtable<String, Hashtable<String, String>>)ht.get(clientDCClusterName)).get(dc); 
						for(String version: versionTable.keySet())
						{
							Hashtable<String, String> keyData = (Hashtable<String, String>)HttpDataWraper.getObject(versionTable.get(version));
							
							multiDcServerClusterKeyPair.get((String)clientDCClusterName).get(dc).put(Integer.parseInt(version), new WMSKeyPair(keyData));
							LOGGER.log(Level.INFO,"KeyStore Loaded server-idc clientCluster={0} version={1} DC={2}", new Object[] {clientDCClusterName,version,dc});
						}
					}
				}
				break;
			default:
				break;
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.INFO,"Exception While WMSKeyStore Load type:"+type+" Exception=", ex);
			
			throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_103,type+"-"+ex.getMessage());
		}
	}
	
	/**
	 * Tries the exact prd first, then falls back to the "default" prd for the same func. For
	 * example, if prd "a" lacks func "f", this returns default's "f" entry if one exists, and null
	 * otherwise.
	 */
	public WMSKeyPair getKeyPair(String prd,String func)
	{
		if(apiFunctionalityKeyPair.containsKey(prd) && apiFunctionalityKeyPair.get(prd).containsKey(func))
		{
			return apiFunctionalityKeyPair.get(prd).get(func);
		}
		else if(apiFunctionalityKeyPair.containsKey("default") && apiFunctionalityKeyPair.get("default").containsKey(func))
		{
			return apiFunctionalityKeyPair.get("default").get(func);
		}
		
		return null;
	}
	
	/**
	 * Falls back to "default" only when prd lacks func entirely. If prd has func but not the
	 * requested version, the result is null even when default holds that version. An unknown
	 * apiName also gives null.
	 */
	public WMSKeyPair getKeyPairForCluster(String apiName,String prd,String func,int version)
	{
		if(apiClusterKeyPair.containsKey(apiName))
		{
			if(apiClusterKeyPair.get(apiName).containsKey(prd) && apiClusterKeyPair.get(apiName).get(prd).containsKey(func))
			{
				return apiClusterKeyPair.get(apiName).get(prd).get(func).get(version);
			}
			else if(apiClusterKeyPair.get(apiName).containsKey("default") && apiClusterKeyPair.get(apiName).get("default").containsKey(func))
			{
				return apiClusterKeyPair.get(apiName).get("default").get(func).get(version);
			}
			return null;
		}
		
		return null;
	}
	
	/**
	 * Returns null for an unknown cluster; there is no version or default fallback.
	 */
	public WMSKeyPair getKeyPairForClientCluster(String destinationClusterName)
	{
		return clientClusterKeyPair.get(destinationClusterName);
	}
	
	public WMSKeyPair getKeyPairForServerCluster(String sourceClusterName, int version)
	{
		if(serverClusterKeyPair.containsKey(sourceClusterName))
		{
			return serverClusterKeyPair.get(sourceClusterName).get(version);
		}
		
		return null;
	}
	
	public WMSKeyPair getKeyPairForClientDCCluster(String destinationClusterName, String dc)
	{
		// The lookup DC is upper-cased, but loaded DC keys are kept as given, so only DC names
		// stored in upper case can match. A null dc throws NullPointerException.
		dc = dc.toUpperCase();
		if(multiDcClientClusterKeyPair.containsKey(destinationClusterName))
		{
			return multiDcClientClusterKeyPair.get(destinationClusterName).get(dc);
		}
		
		return null;
	}
	
	public WMSKeyPair getKeyPairForServerDCCluster(String sourceClusterName, String dc, int version)
	{
		// Returns null when the cluster, the DC or the version is missing, with no default
		// fallback.
		dc = dc.toUpperCase();
		if(multiDcServerClusterKeyPair.containsKey(sourceClusterName))
		{
			if(multiDcServerClusterKeyPair.get(sourceClusterName).containsKey(dc))
			{
				return multiDcServerClusterKeyPair.get(sourceClusterName).get(dc).get(version);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true as soon as the cluster has an entry, even if its version table is empty or
	 * lacks the version later requested.
	 */
	public boolean containsClusterSecretKey(String sourceClusterName)
	{
		if(serverClusterKeyPair.containsKey(sourceClusterName))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the same upper-casing as the DC lookups and checks only the cluster and DC, not any
	 * version.
	 */
	public boolean containsIDCSecretKey(String sourceClusterName, String dc)
	{
		dc = dc.toUpperCase();
		if(multiDcServerClusterKeyPair.containsKey(sourceClusterName))
		{
			if(multiDcServerClusterKeyPair.get(sourceClusterName).containsKey(dc))
			{
				return true;
			}
		}
		
		return false;
	}
	
}
