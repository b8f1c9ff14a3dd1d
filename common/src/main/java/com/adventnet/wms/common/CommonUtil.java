package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Small helpers shared by every part of the program: empty checks and the comma separated text
 * form of lists and key sets used in conf values and meta files.
 */
public class CommonUtil
{
    /**
     * True for null and for text that is blank after trimming.
     */
    public static boolean isEmpty(String value)
    {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Null is empty, and strings, collections, maps and arrays are checked by their content. Any
     * other object is not empty.
     */
    public static boolean isEmpty(Object value)
    {
        if(value == null)
        {
            return true;
        }
        if(value instanceof String)
        {
            return isEmpty((String) value);
        }
        if(value instanceof Collection)
        {
            return ((Collection<?>) value).isEmpty();
        }
        if(value instanceof Map)
        {
            return ((Map<?, ?>) value).isEmpty();
        }
        if(value instanceof Object[])
        {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    /**
     * Splits comma separated text into its trimmed, non-empty items, in order. Null gives an
     * empty list. Example: "get, hget,,mget" gives [get, hget, mget].
     */
    public static ArrayList<String> split(String csv)
    {
        ArrayList<String> list = new ArrayList<String>();
        if(csv == null)
        {
            return list;
        }
        for(String item : csv.split(","))
        {
            item = item.trim();
            if(item.length() > 0)
            {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Like split, but also accepts the printed form of a list or set: the enclosing brackets are
     * dropped first, so "[dc1, dc2]" and "dc1,dc2" give the same list.
     */
    public static ArrayList<String> getList(String csv)
    {
        if(csv != null)
        {
            csv = csv.trim();
            if(csv.startsWith("[") && csv.endsWith("]"))
            {
                csv = csv.substring(1, csv.length() - 1);
            }
        }
        return split(csv);
    }

    /**
     * The inverse of getList: the items joined by "," with no spaces. Null or empty gives "".
     */
    public static String getString(List<String> list)
    {
        if(list == null)
        {
            return "";
        }
        return String.join(",", list);
    }

    /**
     * The items of getList(csv) as the keys of a table, each mapped to itself, so callers can
     * test membership with containsKey. Null gives an empty table.
     */
    public static Hashtable<String, String> getHash(String csv)
    {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        for(String item : getList(csv))
        {
            hash.put(item, item);
        }
        return hash;
    }
}
