/*
 * Checks how WCH places keys on servers. Each ring is built from a version and a map of server
 * addresses to weights given as text. Every key must get the same owner whatever order the servers
 * are listed in, and 4000 keys must spread fairly evenly over four servers. When a server is
 * removed, added or replaced at the same weight, only the keys that change concerns may move. wch
 * builds each ring, owners samples every key through getServer, and the tests compare those
 * samples key by key.
 */
package com.adventnet.wms.servercommon.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class WCHTest
{
    /**
     * Sample size for owners; the spread bounds in the first test are fractions of it, so changing
     * it moves them too.
     */
    private static final int KEYS = 4000;

    /** Built the way DC builds it: the admin's map, decoded with every value as text. */
    private static WCH wch(String version, String... ipWeights)
    {
        // ipWeights is read in pairs (address, weight), so it must have an even length; a trailing
        // address with no weight would throw ArrayIndexOutOfBoundsException.
        Hashtable<String, Object> servers = new Hashtable<String, Object>();
        for(int i = 0; i < ipWeights.length; i += 2)
        {
            // Weights are stored as strings, not numbers, so WCH must parse them itself.
            servers.put(ipWeights[i], ipWeights[i + 1]);
        }
        Hashtable<String, Object> rcd = new Hashtable<String, Object>();
        rcd.put("version", version);
        rcd.put("servers", servers);
        return new WCH(new JSONObject(rcd));
    }

    private static Map<String, String> owners(WCH wch)
    {
        Map<String, String> owners = new HashMap<String, String>();
        // The same names rkey-0 to rkey-3999 are used on every call, so maps from different rings
        // can be compared key by key.
        for(int i = 0; i < KEYS; i++)
        {
            owners.put("rkey-" + i, wch.getServer("rkey-" + i));
        }
        return owners;
    }

    @Test
    public void keyStaysOnOneServerAndKeysSpreadOverAll()
    {
        WCH ring = wch("1", "127.0.0.1", "1", "127.0.0.2", "2", "127.0.0.3", "3", "127.0.0.4", "4");
        Map<String, String> owners = owners(ring);
        // Same servers and weights, listed in reverse; equal maps show that placement does not
        // depend on the order servers are put in.
        assertEquals(owners, owners(wch("1", "127.0.0.4", "4", "127.0.0.3", "3", "127.0.0.2", "2", "127.0.0.1", "1")));

        Map<String, Integer> counts = new HashMap<String, Integer>();
        for(String ip : owners.values())
        {
            counts.merge(ip, 1, Integer::sum);
        }
        // All four servers must own at least one key.
        assertEquals(4, counts.size());
        for(int count : counts.values())
        {
            // Each share must lie strictly between 600 and 1400 of the 4000 keys (15% and 35%),
            // whatever the weights 1 to 4 are.
            assertTrue("uneven spread " + counts, count > KEYS * 15 / 100 && count < KEYS * 35 / 100);
        }
        assertTrue(ring.isServerPresent("127.0.0.3"));
        assertTrue(ring.isSameVersion("1"));
        // A ring with no servers answers null for a key rather than throwing.
        assertNull(wch("2").getServer("rkey-1"));
    }

    @Test
    public void serverChangesMoveOnlyTheKeysOfTheChangedServer()
    {
        Map<String, String> before = owners(wch("1", "127.0.0.1", "1", "127.0.0.2", "2", "127.0.0.3", "3"));

        // removed: only its keys move
        Map<String, String> removed = owners(wch("2", "127.0.0.1", "1", "127.0.0.2", "2"));
        // added: keys only move onto the new server
        WCH added = wch("3", "127.0.0.1", "1", "127.0.0.2", "2", "127.0.0.3", "3", "127.0.0.4", "4");
        Map<String, String> addedOwners = owners(added);
        // replaced at the same weight: the new server gets exactly the old one's keys
        Map<String, String> replaced = owners(wch("4", "127.0.0.1", "1", "127.0.0.2", "2", "127.0.0.9", "3"));

        int movedToNew = 0;
        for(String key : before.keySet())
        {
            String old = before.get(key);
            if(!old.equals("127.0.0.3"))
            {
                assertEquals(old, removed.get(key));
            }
            if(!old.equals(addedOwners.get(key)))
            {
                // Any key whose owner changed when the fourth server joined must have moved to
                // that server.
                assertEquals("127.0.0.4", addedOwners.get(key));
                movedToNew++;
            }
            assertEquals(old.equals("127.0.0.3") ? "127.0.0.9" : old, replaced.get(key));
        }
        // Without this, the addition check would also pass if no key had moved at all.
        assertTrue(movedToNew > 0);

        // The successor of a weight is the same before and after that weight joins the ring.
        WCH without = wch("5", "127.0.0.1", "1", "127.0.0.2", "2", "127.0.0.3", "3");
        // getSuccessor(4) must give the same answer whether or not weight 4 is on the ring, and
        // must never answer 4 itself.
        assertEquals(without.getSuccessor(4), added.getSuccessor(4));
        assertNotEquals(4, added.getSuccessor(4));
        // A ring whose only weight is 1 has no successor for 1 and answers -1.
        assertEquals(-1, wch("6", "127.0.0.1", "1").getSuccessor(1));
    }
}
