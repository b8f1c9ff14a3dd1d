package com.adventnet.wms.common;

import java.util.Hashtable;

/**
 * One entry of the grid's services map: the details the admin server gives for a service
 * (decoded from HttpDataWraper text), handed to the application's ConfHandler.
 */
public class WmsService
{
    private final Hashtable<String, Object> details;

    public WmsService(Hashtable<String, Object> details)
    {
        this.details = details != null ? details : new Hashtable<String, Object>();
    }

    @Override
    public String toString()
    {
        return details.toString();
    }
}
