/*
 * Holds one RSA key record with a version number. The record is either for a cluster-to-cluster
 * link (source and target cluster, plus an optional data-center name) or for an API product and
 * function. The Hashtable constructor is the only path that turns the Base64 key strings into
 * PublicKey and PrivateKey objects. The other constructors keep only the strings, so getPublicKey
 * and getPrivateKey return null for them. toString writes the non-null fields under the same keys
 * the Hashtable constructor reads and passes that table to HttpDataWraper.getString.
 */
package com.zoho.wms.security.common;

import com.adventnet.wms.common.HttpDataWraper;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSKeyPair {
	private static final Logger LOGGER = Logger.getLogger(WMSKeyPair.class.getName());
	
	private String sourceCluster = null;
	private String targetCluster = null;
	/**
	 * Decoded forms of publicKey and privateKey; only the Hashtable constructor fills these.
	 */
	private PublicKey pubKey = null;
	private PrivateKey prvKey = null;
	private String publicKey = null;
	private String privateKey = null;
	private String apiName = null;
	private String prd = null;
	private String func = null;
	private String dcName = null;
	
	private int version = 0;
	
	private static Hashtable<String, String> data = null;
	
	public WMSKeyPair(int version,String clientClus,String destClus,String pubkey,String prvkey)
	{
		sourceCluster = clientClus;
		targetCluster = destClus;
		publicKey = pubkey;
		privateKey = prvkey;
		
		this.version = version;
	}
	
	public WMSKeyPair(int version,String dc,String clientClus,String destClus,String pubkey,String prvkey)
	{
		sourceCluster = clientClus;
		targetCluster = destClus;
		dcName = dc;
		publicKey = pubkey;
		privateKey = prvkey;
		
		this.version = version;
	}
	/**
	 * Public-key-only variant; the private key string stays null, so toString omits prvkey.
	 */
	public WMSKeyPair(String apiName,String prd,String pubkey,String func,int version)
	{
		this(apiName,prd,pubkey,null,func,version);
	}
	
	public WMSKeyPair(String apiName,String prd,String pubkey,String prvkey,String func,int version)
	{
		// A null apiName throws NullPointerException here, because toString is called on it.
		this.apiName = apiName.toString();
		this.prd = prd;
		publicKey = pubkey;
		privateKey = prvkey;
		this.func = func;
		
		this.version = version;
	}
	
	public WMSKeyPair(Hashtable<String, String> data) throws Exception
	{
		apiName = data.get("apiname");
		prd = data.get("prd");
		func = data.get("func");
		
		sourceCluster = data.get("clientclus");
		targetCluster = data.get("destClus");
		dcName = data.get("dcName");
		
		publicKey = data.get("pubkey");
		// A missing pubkey entry leaves pubKey null, while a malformed one throws out of the
		// constructor.
		pubKey = getPublicKeyFromString();
		// A Hashtable holds no null values, so a present prvkey always has a string to decode.
		if(data.containsKey("prvkey")) {
			privateKey = data.get("prvkey");
			prvKey = getPrivateKeyFromString();
		}
		
		// A missing or non-numeric version throws NumberFormatException; for example "3" gives 3.
		version = Integer.parseInt(data.get("version"));
	}
	
	public String getClientCluster()
	{
		return sourceCluster;
	}
	
	public String getDestCluster()
	{
		return targetCluster;
	}
	
	public PublicKey getPublicKey() {
		return pubKey;
	}
	
	public PrivateKey getPrivateKey() {
		return prvKey;
	}
	
	@Override
	public String toString()
	{
		Hashtable<String, String> ht = new Hashtable<>();
		
		if(apiName != null)		ht.put("apiname", apiName);
		if(prd != null)			ht.put("prd", prd);
		if(func != null)		ht.put("func", func);
		if(sourceCluster != null)	ht.put("clientclus", sourceCluster);
		if(targetCluster != null)	ht.put("destClus", targetCluster);
		if(publicKey != null)		ht.put("pubkey", publicKey);
		if(privateKey != null)		ht.put("prvkey", privateKey);
		if(dcName !=null)			ht.put("dcName", dcName);
		
		// Unlike the null-checked fields above, version is always written, even when it is zero.
		ht.put("version", ""+version);
		
		return HttpDataWraper.getString(ht);
	}
	
	private PrivateKey getPrivateKeyFromString() throws Exception {
		if(privateKey == null) {
			return null;
		}
		try 
		{
			// The basic Base64 decoder rejects line breaks and any character outside its alphabet,
			// and the resulting bytes must form a PKCS#8 RSA private key.
			byte[] keyBytes = Base64.getDecoder().decode(privateKey);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    	prvKey = keyFactory.generatePrivate(spec);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"WMSKS --> Error while converting string to PrivateKey : ",ex.getMessage());
			// Rethrown after logging, so the calling constructor fails instead of producing a pair
			// with a null key.
			throw ex;
		}
    	return prvKey;
	}
	
	private PublicKey getPublicKeyFromString() throws Exception {
		if(publicKey == null) {
			return null;
		}
		try 
		{
			byte[] keyBytes = Base64.getDecoder().decode(publicKey);
			// Expects X.509 SubjectPublicKeyInfo bytes; the same Base64 rules apply as for the
			// private key.
			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    	pubKey = keyFactory.generatePublic(spec);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"WMSKS --> Error while converting string to PublicKey : ",ex.getMessage());
			throw ex;
		}
    	return pubKey;
	}
	
	public String getPrd()
	{
		return prd;
	}
	
	public String getFunc()
	{
		return func;
	}
	
	public int getVersion()
	{
		return version;
	}

	public String getApiName() {
		return apiName;
	}
}
