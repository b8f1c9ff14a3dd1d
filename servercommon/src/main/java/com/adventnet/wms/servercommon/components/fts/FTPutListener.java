/*
 * Callbacks for a file put request: request start, completion, error with text, and OTP
 * verification.
 */
package com.adventnet.wms.servercommon.components.fts;

public interface FTPutListener
{
    public void onRequest(FTRequest ftrequest,FTResponse ftresponse,String streamId);

    public void onComplete(FTRequest ftrequest,FTResponse ftresponse,String streamId);

    public void onError(FTRequest ftrequest,FTResponse ftresponse,String streamId,String error);

    public boolean verifyOTP(int oTP);
}
