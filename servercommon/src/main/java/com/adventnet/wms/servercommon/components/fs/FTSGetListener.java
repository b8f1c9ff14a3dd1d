/*
 * Default FTS get listener that the no-argument registerFTS in File installs before the first
 * transfer; request and completion callbacks do nothing.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.components.fts.FTGetListener;
import com.adventnet.wms.servercommon.components.fts.FTRequest;
import com.adventnet.wms.servercommon.components.fts.FTResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

class FTSGetListener implements FTGetListener {

    private static final Logger LOGGER = Logger.getLogger(FTSGetListener.class.getName());

    public void onRequest(FTRequest ftRequest, FTResponse ftResponse, String processChannel) {

    }

    public void onComplete(FTRequest ftRequest, FTResponse ftResponse, String processChannel) {

    }

    public void onError(FTRequest ftRequest, FTResponse ftResponse, String processChannel, String errorMsg) {
        // Logs the response size, the error message and the remote path; nothing is rethrown.
        LOGGER.log(Level.INFO, "SM--> onError - size :{0}, msg : {1}, res:{2}", new Object[]{ftResponse.getFileSize(), errorMsg, ftResponse.getRemoteFilePath()});
    }

    /**
     * Refuses every OTP.
     */
    public boolean verifyOTP(int OTP) {
        return false;
    }

}
