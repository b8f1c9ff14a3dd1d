package com.adventnet.wms.common;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * A unit of work routed through the task managers and task engines.
 *
 * An event has headers (routing, all text) and data (the payload, any Serializable values).
 * The routing headers are:
 * <ul>
 * <li>opr: "engine.task", the task engine and the task that handle the event</li>
 * <li>tmname: the task manager; empty means the default (taskengine) task manager</li>
 * <li>rkey / rpath: the routing key and routing path of the request the event belongs to</li>
 * <li>seqID: events with one sequence id run in order on sequential engines</li>
 * <li>priority: 1 high, -1 low, anything else medium</li>
 * <li>expirytime: time in ms after which the event is dropped; 0 or less (or absent) never</li>
 * <li>isbounced: "true" when the event came back undelivered; the data "bouncedetails" then
 * holds why</li>
 * </ul>
 * Events are queued on disk, so everything put in them must be Serializable.
 */
public class WmsEvent implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(WmsEvent.class.getName());

    private static final String OPR = "opr";
    private static final String TASK_MANAGER = "tmname";
    private static final String RKEY = "rkey";
    private static final String RPATH = "rpath";
    private static final String SEQ_ID = "seqID";
    private static final String PRIORITY = "priority";
    private static final String EXPIRY_TIME = "expirytime";
    private static final String BOUNCED = "isbounced";
    private static final String BOUNCE_DETAILS = "bouncedetails";
    private static final String TRACE = "trace";
    private static final String SIGNATURE = "signature";

    private static volatile WmsEventMetricListener metricListener = null;

    private Hashtable<String, String> header = new Hashtable<String, String>();
    private Hashtable<String, Object> data = new Hashtable<String, Object>();

    public WmsEvent()
    {
    }

    /**
     * Registers the one listener told about each trackOpr call. A later call replaces it.
     */
    public static void registerEventListner(WmsEventMetricListener listener)
    {
        metricListener = listener;
    }

    /**
     * Header values are text. A null value removes the header.
     */
    public void putHeader(String key, String value)
    {
        if(value == null)
        {
            header.remove(key);
        }
        else
        {
            header.put(key, value);
        }
    }

    public String getHeader(String key)
    {
        return header.get(key);
    }

    /**
     * Stores a payload value. A null value removes the key.
     */
    public void putData(String key, Object value)
    {
        if(value == null)
        {
            data.remove(key);
        }
        else
        {
            data.put(key, value);
        }
    }

    public Object getData(String key)
    {
        return data.get(key);
    }

    /**
     * The value as text: a String as it is, null as null, anything else (Boolean, number, map,
     * list) in HttpDataWraper's text form, e.g. true gives "true".
     */
    public String getDataAsString(String key)
    {
        Object value = data.get(key);
        if(value == null || value instanceof String)
        {
            return (String) value;
        }
        return HttpDataWraper.getString(value);
    }

    public String getOpr()
    {
        return header.get(OPR);
    }

    /**
     * The part of opr before the first ".", or null when there is no opr.
     */
    public String getTaskEngine()
    {
        String opr = getOpr();
        if(opr == null)
        {
            return null;
        }
        int index = opr.indexOf('.');
        return index < 0 ? opr : opr.substring(0, index);
    }

    /**
     * The part of opr after the first ".", or null when opr has no ".".
     * Example: "chat.sendmessage" gives engine "chat" and task "sendmessage".
     */
    public String getTaskName()
    {
        String opr = getOpr();
        if(opr == null)
        {
            return null;
        }
        int index = opr.indexOf('.');
        return index < 0 ? null : opr.substring(index + 1);
    }

    public String getManager()
    {
        return header.get(TASK_MANAGER);
    }

    public String getRKey()
    {
        return header.get(RKEY);
    }

    public String getRPath()
    {
        return header.get(RPATH);
    }

    public String getSeqID()
    {
        return header.get(SEQ_ID);
    }

    /**
     * 1 (high), -1 (low) or 0 (medium). Absent or unreadable values are medium.
     */
    public int getTaskPriority()
    {
        String priority = header.get(PRIORITY);
        if(priority == null)
        {
            return 0;
        }
        try
        {
            int value = Integer.parseInt(priority.trim());
            return (value == 1 || value == -1) ? value : 0;
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * The expiry time in ms since the epoch; 0 when the event never expires.
     */
    public long getExpiryTime()
    {
        String expiry = header.get(EXPIRY_TIME);
        if(expiry == null)
        {
            return 0;
        }
        try
        {
            return Long.parseLong(expiry.trim());
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    public boolean isBounced()
    {
        return Boolean.parseBoolean(header.get(BOUNCED));
    }

    /**
     * Why a bounced event came back (data "bouncedetails"), or null.
     */
    public Hashtable getBounceDetails()
    {
        Object details = data.get(BOUNCE_DETAILS);
        if(details instanceof Hashtable)
        {
            return (Hashtable) details;
        }
        if(details instanceof String)
        {
            Object decoded = HttpDataWraper.getObject((String) details);
            if(decoded instanceof Hashtable)
            {
                return (Hashtable) decoded;
            }
        }
        return null;
    }

    /**
     * Marks the event for tracing, so every later stage that sees it logs it.
     */
    public void enableTrace()
    {
        header.put(TRACE, "true");
    }

    /**
     * Stamps the event with a checksum of its routing headers (opr, tmname, rkey). isTampered
     * then tells whether any of them was changed after signing.
     */
    public void sign()
    {
        header.put(SIGNATURE, computeSignature());
    }

    /**
     * True when the event was signed and its routing headers no longer match the signature.
     * An unsigned event is never reported as tampered.
     */
    public boolean isTampered()
    {
        String signature = header.get(SIGNATURE);
        return signature != null && !signature.equals(computeSignature());
    }

    private String computeSignature()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(header.get(OPR)).append('\n');
        sb.append(header.get(TASK_MANAGER)).append('\n');
        sb.append(header.get(RKEY));
        CRC32 crc = new CRC32();
        crc.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    /**
     * Reports a routing step of this event to the registered metric listener, if any. A failing
     * listener is logged and never stops the routing.
     */
    public void trackOpr(String type)
    {
        WmsEventMetricListener listener = metricListener;
        if(listener == null)
        {
            return;
        }
        try
        {
            listener.trackOpr(this, type);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.FINE, "Exception in event metric listener for opr " + getOpr(), e);
        }
    }

    /**
     * A copy with its own header and data tables, so headers and top-level data can be changed
     * on either event without touching the other. Data values themselves are shared.
     */
    public WmsEvent duplicate()
    {
        WmsEvent event = new WmsEvent();
        event.header.putAll(header);
        event.data.putAll(data);
        return event;
    }

    /**
     * The HttpDataWraper (JSON) text of {"header":{...},"data":{...}}.
     */
    @Override
    public String toString()
    {
        Hashtable<String, Object> event = new Hashtable<String, Object>();
        event.put("header", header);
        event.put("data", data);
        return HttpDataWraper.getString(event);
    }
}
