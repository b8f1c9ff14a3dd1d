package com.adventnet.wms.common.exception;

/**
 * Checked failure while talking to a peer (connect, handshake, read or write).
 */
public class WMSCommunicationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WMSCommunicationException(String message)
    {
        super(message);
    }
}
