package com.adventnet.wms.common.exception;

/**
 * Checked failure raised when the task named by an event is not registered with its task engine.
 */
public class WMSTaskNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WMSTaskNotFoundException(String message)
    {
        super(message);
    }
}
