/*
 * Answers a runtime query with this server's SCN placement: its IP, cluster, weight, ring
 * successor and departed weights, plus the WCH version and servers when a WCH exists. An optional
 * rkey is resolved to the server that owns it.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * RuntimeAdmin key "scn": how SCN rkeys are distributed over the cluster.
 * Params: "rkey" (optional) adds the server owning that rkey.
 */
public class SCNRuntime extends WmsRuntime
{
    @Override
    public Hashtable getInfo(Hashtable params)
    {
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        String serverIp = SCNDistributionManager.getServerIp();
        // Hashtable rejects null values, so String.valueOf stores a missing IP or cluster as the
        // text "null" instead of throwing.
        info.put("serverip", String.valueOf(serverIp));
        info.put("cluster", String.valueOf(DC.getCluster()));
        info.put("weight", DC.getWeight());
        // Comes back as -1 when there is no WCH or no other server on the ring.
        info.put("successor", SCNDistributionManager.getSuccessor());
        info.put("departedweights", SCNDistributionManager.getDepartedWeights().toString());
        WCH wch = SCNDistributionManager.getCurrentWCH();
        if(wch != null)
        {
            info.put("version", String.valueOf(wch.getVersion()));
            info.put("servers", wch.getServers().toString());
        }
        else
        {
            info.put("servers", "No cluster distribution; every rkey is served here");
        }
        // The params table may itself be null; a non-string rkey is turned into text before
        // lookup.
        Object rkey = params != null ? params.get("rkey") : null;
        if(rkey != null)
        {
            String owner = SCNDistributionManager.getServer(String.valueOf(rkey));
            info.put("rkeyserver", String.valueOf(owner));
            // Without a WCH, getServer returns this server's own IP, so islocal is then "true" for
            // every rkey.
            info.put("islocal", String.valueOf(owner != null && owner.equals(serverIp)));
        }
        return info;
    }
}
