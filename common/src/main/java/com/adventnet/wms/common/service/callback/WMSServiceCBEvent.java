package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * A service callback event: a notification for the listener (category + listener) of a product
 * on an application server, sent through the SCN servers, with its answer (response code and
 * data) when the sender asked for one.
 *
 * The event is a table of named fields, so it travels as the HttpDataWraper text of that table
 * (getFields / the Map constructor). Every field is text except the response data.
 */
public class WMSServiceCBEvent implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String APINAME = "apiname";
    private static final String WCP_APINAME = "wcpapiname";
    private static final String PRD = "prd";
    private static final String CATEGORY = "category";
    private static final String LISTENER = "listener";
    private static final String OPR = "opr";
    public static final String NFID = "nfid";
    private static final String ALS_NFID = "alsnfid";
    private static final String APPSERVER_IP = "appserverip";
    private static final String SOURCE_IP = "sourceip";
    private static final String SOURCE_CLUSTER = "sourcecluster";
    private static final String RKEY = "rkey";
    private static final String SCN_RKEY = "scnrkey";
    private static final String RESPONSE_CODE = "responsecode";
    private static final String RESPONSE_DATA = "responsedata";
    private static final String RETRY_COUNT = "retrycount";
    private static final String TIMEOUT = "timeout";
    private static final String EXPIRY_TIME = "expirytime";
    private static final String RESPONSE_ENABLED = "isresponseenabled";
    private static final String ERROR_CODE = "errorcode";

    private final Hashtable<String, Object> fields = new Hashtable<String, Object>();

    /**
     * Builds the event from its fields (as decoded by HttpDataWraper). Null keys and values are
     * skipped.
     */
    public WMSServiceCBEvent(Map<String, ?> fields)
    {
        if(fields != null)
        {
            for(Map.Entry<String, ?> entry : fields.entrySet())
            {
                if(entry.getKey() != null && entry.getValue() != null)
                {
                    this.fields.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The live field table (HttpDataWraper writes the event as it).
     */
    public Hashtable<String, Object> getFields()
    {
        return fields;
    }

    private String get(String key)
    {
        Object value = fields.get(key);
        return value == null ? null : value.toString();
    }

    private void set(String key, Object value)
    {
        if(value == null)
        {
            fields.remove(key);
        }
        else
        {
            fields.put(key, value);
        }
    }

    private long getLong(String key)
    {
        String value = get(key);
        if(value == null)
        {
            return 0;
        }
        try
        {
            return Long.parseLong(value.trim());
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    public String getAPIName()
    {
        return get(APINAME);
    }

    /**
     * The name the event's API is known by to WCP: the source its callback requests go to, less
     * the setup (WCP API sessions are sources "apiname-prd-setup"), so "apiname-prd" when no
     * separate WCP name is set.
     */
    public String getAPINameForWCP()
    {
        String name = get(WCP_APINAME);
        return name != null ? name : getAPIName() + "-" + getPrd();
    }

    public String getPrd()
    {
        return get(PRD);
    }

    public String getCategory()
    {
        return get(CATEGORY);
    }

    public String getListener()
    {
        return get(LISTENER);
    }

    /**
     * "category.listener", the key callback listeners and notification engines are registered
     * under.
     */
    public String getEngine()
    {
        return getCategory() + "." + getListener();
    }

    public String getOpr()
    {
        return get(OPR);
    }

    public String getNfid()
    {
        return get(NFID);
    }

    public String getALSNfid()
    {
        return get(ALS_NFID);
    }

    public void setALSNfid(String alsNfid)
    {
        set(ALS_NFID, alsNfid);
    }

    public String getAppServerIp()
    {
        return get(APPSERVER_IP);
    }

    public void setAppServerIp(String ip)
    {
        set(APPSERVER_IP, ip);
    }

    public String getSourceIP()
    {
        return get(SOURCE_IP);
    }

    public void setSourceIP(String ip)
    {
        set(SOURCE_IP, ip);
    }

    public String getSourceCluster()
    {
        return get(SOURCE_CLUSTER);
    }

    public void setSourceCluster(String cluster)
    {
        set(SOURCE_CLUSTER, cluster);
    }

    public String getRkey()
    {
        return get(RKEY);
    }

    /**
     * The key the SCN servers route this event by: the sender's, or else
     * apiname-prd-category-listener, the key its subscribers are placed by.
     */
    public String getSCNRkey()
    {
        String rkey = get(SCN_RKEY);
        return rkey != null ? rkey : getAPIName() + "-" + getPrd() + "-" + getCategory() + "-" + getListener();
    }

    public String getResponseCode()
    {
        return get(RESPONSE_CODE);
    }

    public void setResponseCode(String code)
    {
        set(RESPONSE_CODE, code);
    }

    /**
     * The answer of the listener as text: a String as it is, other values in HttpDataWraper's
     * text form.
     */
    public String getResponseData()
    {
        Object data = fields.get(RESPONSE_DATA);
        if(data == null || data instanceof String)
        {
            return (String) data;
        }
        return HttpDataWraper.getString(data);
    }

    public void setResponseData(Object data)
    {
        set(RESPONSE_DATA, data);
    }

    public String getRetryCount()
    {
        return get(RETRY_COUNT);
    }

    public void setRetryCount(String retryCount)
    {
        set(RETRY_COUNT, retryCount);
    }

    /**
     * How long (ms) the application server may take to answer; 0 when not set.
     */
    public long getTimeOut()
    {
        return getLong(TIMEOUT);
    }

    /**
     * Time (ms since the epoch) after which the event is answered 412; 0 when not set.
     */
    public long getExpiryTime()
    {
        return getLong(EXPIRY_TIME);
    }

    /**
     * "true" once enableResponse was called, otherwise null: the text travels as a request
     * header.
     */
    public String isResponseEnabled()
    {
        return get(RESPONSE_ENABLED);
    }

    public void enableResponse()
    {
        set(RESPONSE_ENABLED, "true");
    }

    public void setErrorCode(int errorCode)
    {
        set(ERROR_CODE, Integer.toString(errorCode));
    }

    /**
     * The HttpDataWraper (JSON) text of the field table.
     */
    @Override
    public String toString()
    {
        return HttpDataWraper.getString(fields);
    }
}
