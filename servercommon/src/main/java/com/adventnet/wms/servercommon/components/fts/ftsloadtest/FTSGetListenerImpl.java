package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTGetListener;
import com.adventnet.wms.servercommon.components.fts.FTRequest;
import com.adventnet.wms.servercommon.components.fts.FTResponse;

import java.util.logging.Logger;

/**
 * Get-side listener registered with FTS by FTSLoadTest.init(); every callback only logs and
 * changes no load-test state.
 */
public class FTSGetListenerImpl implements FTGetListener{
	private static final Logger LOGGER = Logger.getLogger(FTSGetListenerImpl.class.getName());

	public void onRequest(FTRequest ftRequest, FTResponse ftResponse, String processChannel) {
		// Logs the request's file size, while the other callbacks log the response's size.
		LOGGER.info("SH FTS --> onRequest - size :" + ftRequest.getFileSize() + " msg : " +ftResponse.getResponseCode());
	}

	/**
	 * @param ftRequest ftRequest object 
	 * @param ftResponse FTResponse object
	 * @param processChannel String representing the process which initiated the request
	 */
	public void onComplete(FTRequest ftRequest, FTResponse ftResponse, String processChannel) {
		LOGGER.info("SH FTS --> onComplete - size :" + ftResponse.getFileSize() + " msg : " +ftResponse.getResponseCode());
	}

	/**
	 * @param ftRequest ftRequest object
	 * @param ftResponse FTResponse object
	 * @param processChannel String representing the process which initiated the req
	 * @param errorMsg String representing the error message
	 */
	public void onError(FTRequest ftRequest, FTResponse ftResponse, String processChannel, String errorMsg) {
		LOGGER.info("SH FTS --> onError - size :" + ftResponse.getFileSize() + " msg : " +errorMsg);
	}
	
	@Override
	public boolean verifyOTP(int otp) {
		// Returns false for every OTP.
		return false;
	}

}
