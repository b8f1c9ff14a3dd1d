package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.exception.WMSCommunicationException;

import java.util.Hashtable;
import java.util.Map;

/**
 * A client WebSocket connection (RFC 6455). WebSocketFactory.createSocket gives the plain
 * implementation; protocols with their own framing needs extend this class.
 *
 * Extra handshake headers are kept in the headers table and sent after the fixed handshake
 * headers.
 */
public abstract class WebSocket
{
    /**
     * Extra request headers of the opening handshake, name to value.
     */
    protected Hashtable<String, String> headers = new Hashtable<String, String>();

    protected WebSocket()
    {
    }

    /**
     * Adds headers to send with the opening handshake; entries with a null name or value are
     * skipped. Takes effect only before connect.
     */
    public void addHeaders(Map<String, String> extraHeaders)
    {
        if(extraHeaders == null)
        {
            return;
        }
        for(Map.Entry<String, String> entry : extraHeaders.entrySet())
        {
            if(entry.getKey() != null && entry.getValue() != null)
            {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sets the handler told about open, messages and close. Set it before connect.
     */
    public abstract void setHandler(WebSocketHandler handler);

    /**
     * Opens the connection and performs the opening handshake.
     */
    public abstract void connect() throws WMSCommunicationException;

    /**
     * Sends a text message.
     */
    public abstract boolean write(String message) throws WMSCommunicationException;

    /**
     * Sends a binary message.
     */
    public abstract boolean writeBinary(byte[] data) throws WMSCommunicationException;

    /**
     * Starts the closing handshake. The handler's onClose follows once the connection is down.
     */
    public abstract void close();
}
