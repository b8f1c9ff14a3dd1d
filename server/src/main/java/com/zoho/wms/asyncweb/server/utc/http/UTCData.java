/*
 * Carries one UTC response payload together with its UTC identifier, a method name and a parameter
 * list, and turns them into a WmsEvent for sending. Values are collected on the nested Builder and
 * copied by build into a UTCData that has no setters. They are read back either through the
 * getters or as a single event from getUTCResponseEventData.
 */
package com.zoho.wms.asyncweb.server.utc.http;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.zoho.wms.asyncweb.server.utc.identifiers.UTCIdentifier;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Logger;

public class UTCData
{
	private static Logger logger = Logger.getLogger(UTCData.class.getName());
	private Object wsdata = null;
	private boolean close_initiate = false;
	private UTCIdentifier utcid;
	private boolean notify_on_failure = false;
	private String methodname = null;
	private ArrayList<Object> parameters = null;
	
	/**
	 * Each setter returns the builder so calls can be chained; nothing is checked, so any field
	 * left unset reaches the UTCData as null.
	 */
	public static class Builder
	{
		private Object resdata = null;
		private UTCIdentifier utcid;
		private String methodname = null;
		private ArrayList<Object> parameters = null;
		
		/**
		 * Takes the remaining bytes as they are (binary data stays intact) and moves the buffer's
		 * position to its limit. The overload is picked by static type, so a ByteBuffer held in an
		 * Object variable is stored as the buffer itself.
		 */
		public Builder setData(ByteBuffer resData) 
		{
	        byte[] bytes = new byte[resData.remaining()];
	        resData.get(bytes);
	        this.resdata = bytes;
	        return this;
	    }
		public Builder setData(Object resData) 
		{
	        this.resdata = resData;
	        return this;
	    }
		
		public Builder setUTCIDObj(UTCIdentifier utcid) {
	        this.utcid = utcid;
	        return this;
	    }
		
		public Builder setMethodName(String methodname) 
		{
	        this.methodname = methodname;
	        return this;
	    }
		
		public Builder setParameters(ArrayList parameters) 
		{
	        this.parameters = parameters;
	        return this;
	    }
		
		public Object getResData() { return resdata; }
		public UTCIdentifier getUTCIDObj() { return utcid; }
		public String getMethodName() { return methodname; }
		public ArrayList getParameters() { return parameters; }
		public UTCData build() 
		{ 
			return new UTCData(this); 
	    }
	}
	
	/**
	 * References are copied, not contents: the parameters list and any non-buffer data object are
	 * shared with what was passed to the builder, so later changes to them show up here.
	 */
	private UTCData(Builder builder)
	{
		wsdata = builder.getResData();
		utcid = builder.getUTCIDObj();
		methodname = builder.getMethodName();
		parameters = builder.getParameters();
	}
	
	public Object getWs_data() { return wsdata; }
	public boolean isClose_initiate() { return close_initiate; }
	public UTCIdentifier getUtcid() { return utcid; }
	public boolean isNotify_on_failure() { return notify_on_failure; }
	
	public WmsEvent getUTCResponseEventData()
	{
		//Encode the response data as an event
		WmsEvent event = new WmsEvent();
		// Keys are added only for values that are present, except notify_on_failure, which is
		// always written, and close_initiate, which appears only when true. For example, an
		// identifier with id "a1" and no ip, plus data but no method or parameters, gives utcid,
		// notify_on_failure=false and wsdata.
		if(utcid != null && utcid.getUTCId() != null)
		{
			event.putData("utcid", utcid.getUTCId());
		}
		if(isClose_initiate())
		{
			event.putData("close_initiate", isClose_initiate());
		}
		event.putData("notify_on_failure", notify_on_failure);
		if(wsdata != null)
		{
			event.putData("wsdata", wsdata);
		}
		if(methodname != null)
		{
			event.putData("methodname", ""+methodname);
		}
		if(utcid != null && utcid.getUTCIp() != null)
		{
			event.putData("utcip", utcid.getUTCIp());
		}
		if(parameters != null)
		{
			// Parameters are stored as their HttpDataWraper string form, not as the list object.
			event.putData("parameters", HttpDataWraper.getString(parameters));
		}
		return event;
	}
}
