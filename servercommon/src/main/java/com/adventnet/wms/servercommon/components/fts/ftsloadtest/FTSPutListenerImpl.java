package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTPutListener;
import com.adventnet.wms.servercommon.components.fts.FTRequest;
import com.adventnet.wms.servercommon.components.fts.FTResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Put-side listener registered with FTS by FTSLoadTest.init(); its callbacks only log at INFO.
 */
public class FTSPutListenerImpl implements FTPutListener {

	private static final Logger LOGGER = Logger.getLogger(FTSPutListenerImpl.class.getName());

	/**
	 * @param ftRequest ftRequest object
	 * @param ftResponse FTResponse object
	 * @param processChannel String representing the process which initiated the request
	 */
	public void onRequest(FTRequest ftRequest, FTResponse ftResponse, String processChannel){
		// ftRequest and ftResponse must not be null: toString() and getResponseCode() are called
		// on them directly.
		LOGGER.log(Level.INFO, "FTS --> onRequest: ftRequest={0} ftResCode={1} processChannel={2}",new Object[]{ftRequest.toString(), Integer.valueOf(ftResponse.getResponseCode()),processChannel});
	}

	/**
	 * @param ftRequest ftRequest object 
	 * @param ftResponse FTResponse object
	 * @param processChannel String representing the process which initiated the request
	 */
	public void onComplete(FTRequest ftRequest, FTResponse ftResponse, String processChannel){
		// Logs the same fields as onRequest so one transfer's request and completion lines can be
		// matched by processChannel.
		LOGGER.log(Level.INFO, "FTS --> onComplete: ftRequest={0} ftResCode={1} processChannel={2}",new Object[]{ftRequest.toString(), Integer.valueOf(ftResponse.getResponseCode()),processChannel});
	}

	/**
	 * @param ftRequest ftRequest object
	 * @param ftResponse FTResponse object
	 * @param processChannel String representing the process which initiated the req
	 * @param errorMsg String representing the error message
	 */
	public void onError(FTRequest ftRequest, FTResponse ftResponse, String processChannel, String errorMsg)
	{
		// Same fields as the other callbacks, plus errorMsg.
		LOGGER.log(Level.INFO, "FTS --> onError: ftRequest={0} ftResCode={1} processChannel={2} errorMsg={3}",new Object[]{ftRequest.toString(), Integer.valueOf(ftResponse.getResponseCode()),processChannel, errorMsg});
	} 

	@Override
	public boolean verifyOTP(int otp) {
		// always returns false
		
		return false;
	}

}
