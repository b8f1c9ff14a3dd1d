/*
 * Map keys that the slide builders and MessageBuilder use to assemble a message as nested
 * Hashtables. The shown builders use ORDER, SLIDE_TYPE, DATA, HEADERS, ROWS, TITLE, TEXT,
 * BOT_NAME, CHAT_SLIDES and API_ENDPOINT.
 */
package com.adventnet.wms.servercommon.builder.cliq;

public class Constants {
    public static final String BOT_NAME = "_bot_name";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String CHAT_SLIDES = "chat_slides";
    /**
     * Every slide map carries this key with the value label, list or table.
     */
    public static final String SLIDE_TYPE = "_SLIDE_TYPE";
    public static final String ORDER = "order";
    
    public static final String IS_CHANNEL_DISABLE = "is_channel_disabled_key";
    public static final String API_ENDPOINT = "_api_endpoint_key";
    public static final String DATA = "data";
    public static final String HEADERS = "headers";
    public static final String ROWS = "rows";
    public static final String CHAT_PARAMS = "chat_params";
    public static final String SYNC_MESSAGE = "sync_message";
    public static final String MSG_PARAMS = "msg_params";
    public static final String CLOSE_THREAD = "close_thread";

    public static final String CHANNEL_MESSAGE_IDS = "channel_message_ids";
}
