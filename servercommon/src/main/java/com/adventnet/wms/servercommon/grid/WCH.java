package com.adventnet.wms.servercommon.grid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Weighted consistent hash of one cluster's servers: picks the server that owns a key (rkey).
 *
 * Built from the "cur" / "prv" entry of a "wch" cluster distribution sent by the admin server:
 * <pre>
 *   {"version":"&lt;version&gt;", "servers":{"&lt;ip&gt;":"&lt;weight&gt;", ...}}
 * </pre>
 * The weight is the server's slot in the cluster: unique within the cluster and kept by a server
 * that replaces another. Each server is placed on the ring at POINTS_PER_SERVER points that are
 * derived from its weight, not its ip, so:
 * <ul>
 * <li>a key always maps to the same server while the ring is unchanged;</li>
 * <li>a server that replaces another at the same weight gets exactly the keys of the one it
 * replaced;</li>
 * <li>adding or removing a server moves only the keys of that server; all others stay put.</li>
 * </ul>
 */
public class WCH
{
    private static final Logger LOGGER = Logger.getLogger(WCH.class.getName());

    private static final int POINTS_PER_SERVER = 160;

    private final String version;

    /** ip -> weight, ordered by weight. */
    private final Map<String, Integer> serverWeights = new LinkedHashMap<String, Integer>();

    /** ring point -> ip */
    private final TreeMap<Long, String> ring = new TreeMap<Long, String>();

    public WCH(JSONObject rcd)
    {
        this.version = rcd.has("version") ? String.valueOf(rcd.get("version")) : null;

        List<Map.Entry<String, Integer>> servers = new ArrayList<Map.Entry<String, Integer>>();
        JSONObject serverObj = rcd.optJSONObject("servers");
        if(serverObj != null)
        {
            Map<Integer, String> weightOwner = new TreeMap<Integer, String>();
            for(String ip : serverObj.keySet())
            {
                int weight = serverObj.getInt(ip);
                String other = weightOwner.put(weight, ip);
                if(other != null)
                {
                    throw new IllegalArgumentException("Weight " + weight + " is given to both " + other + " and " + ip + " in WCH version " + version);
                }
            }
            for(Map.Entry<Integer, String> entry : weightOwner.entrySet())
            {
                serverWeights.put(entry.getValue(), entry.getKey());
            }
        }

        // Servers are placed in weight order, so a point shared by two servers always goes to the
        // lower weight whatever order the admin listed them in.
        for(Map.Entry<String, Integer> entry : serverWeights.entrySet())
        {
            for(int i = 0; i < POINTS_PER_SERVER; i++)
            {
                ring.putIfAbsent(hash(pointName(entry.getValue(), i)), entry.getKey());
            }
        }
        LOGGER.fine("WCH--> version=" + version + " servers=" + serverWeights);
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isSameVersion(String otherVersion)
    {
        return version != null && version.equals(otherVersion);
    }

    public boolean isServerPresent(String ip)
    {
        return ip != null && serverWeights.containsKey(ip);
    }

    /**
     * The server owning the key: the first ring point at or after the key's hash, wrapping round
     * to the first point. Null when the cluster has no server.
     */
    public String getServer(String rkey)
    {
        if(ring.isEmpty())
        {
            return null;
        }
        Map.Entry<Long, String> entry = ring.ceilingEntry(hash(rkey));
        if(entry == null)
        {
            entry = ring.firstEntry();
        }
        return entry.getValue();
    }

    /**
     * Server ips ordered by weight.
     */
    public List<String> getServers()
    {
        return Collections.unmodifiableList(new ArrayList<String>(serverWeights.keySet()));
    }

    /**
     * Weight of the server, or -1 when it is not in this WCH.
     */
    public int getWeight(String ip)
    {
        Integer weight = ip == null ? null : serverWeights.get(ip);
        return weight == null ? -1 : weight;
    }

    /**
     * Weight of the server that follows the given weight on the ring: the owner of the first point
     * after the weight's first point that belongs to another weight. It is the server that held
     * that part of the ring before a server with this weight joined. -1 when no other server is
     * in the ring.
     */
    public int getSuccessor(int weight)
    {
        long start = hash(pointName(weight, 0));
        Iterator<String> after = ring.tailMap(start, false).values().iterator();
        Iterator<String> before = ring.headMap(start, true).values().iterator();
        while(after.hasNext() || before.hasNext())
        {
            String ip = after.hasNext() ? after.next() : before.next();
            int ipWeight = serverWeights.get(ip);
            if(ipWeight != weight)
            {
                return ipWeight;
            }
        }
        return -1;
    }

    private static String pointName(int weight, int index)
    {
        return weight + "#" + index;
    }

    /**
     * First 8 bytes of the MD5 of the text: stable across servers and JVMs.
     */
    private static long hash(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            long value = 0;
            for(int i = 0; i < 8; i++)
            {
                value = (value << 8) | (digest[i] & 0xff);
            }
            return value;
        }
        catch(Exception e)
        {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    @Override
    public String toString()
    {
        return "WCH[version=" + version + " servers=" + serverWeights + "]";
    }
}
