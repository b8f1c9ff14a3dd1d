package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Map;

/**
 * An application server that subscribed to the callback events of one API, product, category
 * and listener, with the number of requests it takes at a time.
 */
public class CallBackSubscriber
{
    private String apiName;
    private String prd;
    private String category;
    private String listener;
    private int maxConcurrentRequest;
    private String subscriberIP;
    private long registeredTime;

    /**
     * @param subscriber the HttpDataWraper text of a table with the keys apiname, prd, category,
     * listener and maxcount (the number of requests at a time, 1 when absent), as sent by a
     * subscribing server
     * @throws IllegalArgumentException when the text is not such a table
     */
    public CallBackSubscriber(String subscriber)
    {
        Object decoded = HttpDataWraper.getObject(subscriber);
        if(!(decoded instanceof Map))
        {
            throw new IllegalArgumentException("Invalid subscriber : " + subscriber);
        }
        Map<?, ?> details = (Map<?, ?>) decoded;
        this.apiName = text(details.get("apiname"));
        this.prd = text(details.get("prd"));
        this.category = text(details.get("category"));
        this.listener = text(details.get("listener"));
        String maxCount = text(details.get("maxcount"));
        this.maxConcurrentRequest = maxCount == null ? 1 : Integer.parseInt(maxCount.trim());
        this.registeredTime = System.currentTimeMillis();
    }

    public CallBackSubscriber(String prd, String subscriberIP, String category, String listener, int maxConcurrentRequest, String apiName)
    {
        this.prd = prd;
        this.subscriberIP = subscriberIP;
        this.category = category;
        this.listener = listener;
        this.maxConcurrentRequest = maxConcurrentRequest;
        this.apiName = apiName;
        this.registeredTime = System.currentTimeMillis();
    }

    private static String text(Object value)
    {
        return value == null ? null : value.toString();
    }

    public String getAPIName()
    {
        return apiName;
    }

    public String getPrd()
    {
        return prd;
    }

    public String getCategory()
    {
        return category;
    }

    public String getListener()
    {
        return listener;
    }

    public int getMaxConcurrentRequest()
    {
        return maxConcurrentRequest;
    }

    public String getSubscriberIP()
    {
        return subscriberIP;
    }

    public void setSubscriberIP(String subscriberIP)
    {
        this.subscriberIP = subscriberIP;
    }

    /**
     * When this object was made (ms since the epoch).
     */
    public long getRegisteredTime()
    {
        return registeredTime;
    }

    /**
     * apiname-prd-category-listener: the key the SCN servers share the subscribers out by. It
     * has the form SCNDispatcher builds for events without their own key, so a subscriber and
     * its events land on the same server.
     */
    public String getSCNRkey()
    {
        return apiName + "-" + prd + "-" + category + "-" + listener;
    }

    @Override
    public String toString()
    {
        return getSCNRkey() + "@" + subscriberIP + "[" + maxConcurrentRequest + "]";
    }
}
