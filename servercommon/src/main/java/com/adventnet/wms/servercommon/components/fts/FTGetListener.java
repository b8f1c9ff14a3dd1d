/*
 * Callbacks for a file get request: request start, completion, error with text, and an OTP check.
 */
package com.adventnet.wms.servercommon.components.fts;

public interface FTGetListener {

    public void onRequest(FTRequest ftrequest, FTResponse ftresponse, String streamId);

    public void onComplete(FTRequest ftrequest, FTResponse ftresponse, String streamId);

    public void onError(FTRequest ftrequest, FTResponse ftresponse, String streamId, String error);

    public boolean verifyOTP(int oTP);
}
