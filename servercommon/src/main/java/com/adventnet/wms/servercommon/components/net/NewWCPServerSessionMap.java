package com.adventnet.wms.servercommon.components.net;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of one uri on the listening side.
 */
public class NewWCPServerSessionMap {

    /**
     * source -> remote ip -> pool name -> sid -> registration time
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>> overAllMap = new ConcurrentHashMap<>();

    /**
     * reqSource (uri|source|ip|pool) -> sid -> registration time, sids sorted
     */
    public Hashtable<String, TreeMap<String, Long>> reqSourceMap = new Hashtable<>();
}
