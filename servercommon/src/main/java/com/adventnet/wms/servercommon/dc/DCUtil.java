package com.adventnet.wms.servercommon.dc;

import java.util.logging.Logger;

public class DCUtil
{
    private static final Logger LOGGER = Logger.getLogger(DCUtil.class.getName());

    /**
     * DC ids are numbers given as text (dc.conf "dcid" / "drdcid"). An empty id, as DC gives when
     * none is configured, or one that is not a number gives -1.
     */
    public static int getDCIdAsInt(String dcId)
    {
        if(dcId == null || dcId.trim().isEmpty())
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(dcId.trim());
        }
        catch(NumberFormatException e)
        {
            LOGGER.warning("NS--> DC id is not a number: " + dcId);
            return -1;
        }
    }
}
