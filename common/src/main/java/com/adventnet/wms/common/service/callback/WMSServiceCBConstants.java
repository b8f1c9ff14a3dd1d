package com.adventnet.wms.common.service.callback;

/**
 * Constants of the service callback (SCN) events.
 */
public class WMSServiceCBConstants
{
    /**
     * Why a callback event could not be sent. The code is stored on the event with
     * WMSServiceCBEvent.setErrorCode.
     */
    public enum ERROR
    {
        LISTENER_NOT_REGISTERED(1001),
        PRD_NOT_REGISTERED(1002);

        private final int errorCode;

        ERROR(int errorCode)
        {
            this.errorCode = errorCode;
        }

        public int getErrorCode()
        {
            return errorCode;
        }
    }
}
