/*
 * Lets a component decide whether a given bundle string is accepted.
 */
package com.adventnet.wms.servercommon.components.net;

public interface WCPBundleValidator 
{
    public boolean isValidBundle(String bundle);
}
