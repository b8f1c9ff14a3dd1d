package com.adventnet.wms.common.dc;

import java.util.EnumMap;
import java.util.Map;

/**
 * The data centres (DCs) of the service and the regions they serve.
 *
 * Each region has a read-write (RW) DC and a read-only (RO) DC. Which of a region's DCs serves
 * in which mode can change at run time (the grid's "wmsdcinfo"): DC.setServingMode changes one DC,
 * and DC.init then rebuilds the region lookup used by getRWDC / getRODC.
 * CSEZ and CT2 are the two DCs of a local (development) setup and belong to no region.
 */
public class WMSDC
{
    public static final String RW = "RW";
    public static final String RO = "RO";

    public enum Region
    {
        US, EU, CN, IN, AU, JP;

        /**
         * The DC serving this region read-write.
         */
        public DC getRWDC()
        {
            return DC.getRWDC(this);
        }
    }

    public enum DC
    {
        US3("us3", Region.US, RO),
        US4("us4", Region.US, RW),
        EU1("eu1", Region.EU, RW),
        EU2("eu2", Region.EU, RO),
        CN2("cn2", Region.CN, RW),
        CN3("cn3", Region.CN, RO),
        IN1("in1", Region.IN, RW),
        IN2("in2", Region.IN, RO),
        AU1("au1", Region.AU, RW),
        AU2("au2", Region.AU, RO),
        JP1("jp1", Region.JP, RW),
        JP2("jp2", Region.JP, RO),
        CSEZ("csez", null, RW),
        CT2("ct2", null, RO);

        private static volatile Map<Region, DC> rwDCs;
        private static volatile Map<Region, DC> roDCs;

        static
        {
            init();
        }

        private final String dcId;
        private final Region region;
        private volatile String servingMode;

        DC(String dcId, Region region, String servingMode)
        {
            this.dcId = dcId;
            this.region = region;
            this.servingMode = servingMode;
        }

        public String getDCId()
        {
            return dcId;
        }

        /**
         * "RW" or "RO".
         */
        public String getServingMode()
        {
            return servingMode;
        }

        /**
         * Takes effect for getRWDC / getRODC once init() has run.
         */
        public void setServingMode(String servingMode)
        {
            this.servingMode = servingMode;
        }

        /**
         * Rebuilds the region lookup from the current serving modes. When two DCs of a region
         * claim the same mode, the one declared first wins.
         */
        public static synchronized void init()
        {
            Map<Region, DC> rw = new EnumMap<Region, DC>(Region.class);
            Map<Region, DC> ro = new EnumMap<Region, DC>(Region.class);
            for(DC dc : values())
            {
                if(dc.region == null)
                {
                    continue;
                }
                Map<Region, DC> target = RO.equalsIgnoreCase(dc.servingMode) ? ro : rw;
                if(!target.containsKey(dc.region))
                {
                    target.put(dc.region, dc);
                }
            }
            rwDCs = rw;
            roDCs = ro;
        }

        /**
         * The DC serving the region read-write, or null when none does.
         */
        public static DC getRWDC(Region region)
        {
            return rwDCs.get(region);
        }

        /**
         * The DC serving the region read-only, or null when none does.
         */
        public static DC getRODC(Region region)
        {
            return roDCs.get(region);
        }
    }

    /**
     * The DC with this id (case ignored), or null for an unknown id.
     */
    public static DC getDC(String dcId)
    {
        if(dcId == null)
        {
            return null;
        }
        for(DC dc : DC.values())
        {
            if(dc.getDCId().equalsIgnoreCase(dcId.trim()))
            {
                return dc;
            }
        }
        return null;
    }
}
