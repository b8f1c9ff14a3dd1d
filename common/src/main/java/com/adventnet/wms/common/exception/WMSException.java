package com.adventnet.wms.common.exception;

/**
 * Checked failure of a call into the WMS common library or the components built on it.
 */
public class WMSException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WMSException(String message)
    {
        super(message);
    }
}
