/*
 * Holds one received WCPPacket with the source and IP it came from; all three fields are set once
 * in the constructor and only read afterwards.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.io.Serializable;

/**
 * A received packet with where it came from, queued for the callback handlers.
 */
public class WCPCBEvent implements Serializable {

    /**
     * Fixed so that serialized events keep one stream version.
     */
    private static final long serialVersionUID = 1L;

    private final String source;
    private final String ip;
    private final WCPPacket packet;

    public WCPCBEvent(String source, String ip, WCPPacket packet) {
        this.source = source;
        this.ip = ip;
        this.packet = packet;
    }

    public String getSource() {
        return source;
    }

    public String getIP() {
        return ip;
    }

    public WCPPacket getWCPPacket() {
        return packet;
    }
}
