/*
 * Carries the outcome of an external reachability check as a status and a short message. wrap()
 * returns a table with the keys status and message, and toString() serializes the same table
 * through HttpDataWraper. The status is kept as the enum constant, but both outputs carry only its
 * lowercase text, such as failure.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.logging.Logger;

public class ERCInfo
{	
	private static final Logger LOGGER = Logger.getLogger(ERCInfo.class.getName());
	
	/**
	 * STATUS
	 * 
	 */
	public enum ERC_STATUS
	{
		FAILURE(1,"failure"),
		SUCCESS(2,"success");
		
		private int statusCode;
		private String statusMsg;
		
		ERC_STATUS(int statusCode, String status)
		{
			this.statusCode = statusCode;
			this.statusMsg = status;
		}
		
		public String getStatusMessage()
		{
			return statusMsg;
		}
	}
	
	/**
	 * member variables
	 */
	private ERC_STATUS status;
	private String message;
	
	/**
	 * constructor; the message is trimmed and cut to at most 120 characters
	 */
	public ERCInfo(ERC_STATUS status ,String message)
	{
		this.status = status;
		// Trimming happens before the length test, so a message of five spaces followed by 120
		// letters keeps all 120 letters. A null message throws NullPointerException here.
		message = message.trim();
		this.message = message.length()<=120? message: message.substring(0, 120);
	}

	public String getStatus()
	{
		return status.getStatusMessage();
	}

	public String getMessage()
	{
		return message;
	}

	public Hashtable<String, Object> wrap()
	{
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("status", getStatus());//NO I18N
		result.put("message", message);//NO I18N
		return result;
	}
	
	@Override
	public String toString()
	{
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("status", getStatus());//NO I18N
		result.put("message", message);//NO I18N
		return HttpDataWraper.getString(result);
	}
}
