package com.adventnet.wms.common.exception;

/**
 * Checked failure caused by an event that cannot be processed (for example an event without an operation).
 */
public class WMSEventException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WMSEventException(String message)
    {
        super(message);
    }
}
