/*
 * Assembles a chat message as nested Hashtables. Each add() calls the slide builder's build() at
 * once, stores the result under the given name, and records the names in insertion order. build()
 * then puts that order into the slide map and wraps it with the bot name, the title, the subtitle
 * text and, if set, the API endpoint. By default the subtitle is the creation time, formatted
 * through one shared formatter.
 */
package com.adventnet.wms.servercommon.builder.cliq;

import com.adventnet.wms.servercommon.dc.DC;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class MessageBuilder {

    /**
     * SimpleDateFormat is not thread-safe, so this shared static instance is used only under
     * its own lock (formatNow).
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("E, dd MMM, yyyy HH:mm z");

    private final String botName;
    private final String title;
    private final String subTitle;
    private final Hashtable<String, Object> chatSlides;
    private final List<String> order;
    private String apiEndpoint = null;

    public MessageBuilder() {
        // The server type is joined to "Alerts" with no separator.
        this("WMSAdmin Alerts", DC.getServertype() + "Alerts");
    }

    public MessageBuilder(String botName, String title) {
        this(botName, title, formatNow());
    }

    private static String formatNow() {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(System.currentTimeMillis()));
        }
    }

    public MessageBuilder(String botName, String title, String subTitle) {
        this.botName = botName;
        this.title = title;
        this.subTitle = subTitle;
        this.chatSlides = new Hashtable<>();
        this.order = new ArrayList<>();
    }

    /**
     * Adding the same name twice replaces the slide but lists the name twice in the order; a slide
     * named "order" is overwritten when build() runs.
     */
    public MessageBuilder add(String name, Builder builder) {
        chatSlides.put(name, builder.build());
        order.add(name);
        return this;
    }

    public MessageBuilder setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
        return this;
    }

    /**
     * Each call writes the order into the shared slide map and returns a new outer map that refers
     * to that same slide map.
     */
    public Hashtable<String, Object> build() {
        chatSlides.put(Constants.ORDER, order);
        Hashtable<String, Object> messageMap = new Hashtable<>();
        messageMap.put(Constants.CHAT_SLIDES, chatSlides);
        messageMap.put(Constants.BOT_NAME, botName);
        messageMap.put(Constants.TITLE, title);
        messageMap.put(Constants.TEXT, subTitle);

        if (apiEndpoint != null) {
            messageMap.put(Constants.API_ENDPOINT, apiEndpoint);
        }
        return messageMap;
    }

    public boolean postInCliq(String apiEndpoint, String refreshToken) {
        this.apiEndpoint = apiEndpoint;
        Hashtable<String, Object> messageMap = new Hashtable<>();
        messageMap.put(Constants.CHAT_SLIDES, chatSlides);
        messageMap.put(Constants.BOT_NAME, botName);
        messageMap.put(Constants.TITLE, title);
        messageMap.put(Constants.TEXT, subTitle);

        messageMap.put(Constants.API_ENDPOINT, apiEndpoint);

        return false;
    }
}
