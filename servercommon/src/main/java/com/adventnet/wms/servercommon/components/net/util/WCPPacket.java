package com.adventnet.wms.servercommon.components.net.util;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * One WCP packet: the fixed fields, the string headers and the payload bytes. Packets wait in
 * BufferedQueues, so the object is Serializable; the wire form comes from WCPPacketizer.
 */
public class WCPPacket implements Serializable {

    private static final long serialVersionUID = 1L;

    private int packetType;
    private int flag;
    private int payLoadType;
    private long packetId;
    private long qTime;
    private long netInTime = -1L;
    /**
     * Time the packet entered the local outgoing queue; it never goes on the wire.
     */
    private long queueInTime;
    private Hashtable<String, String> headers;
    private byte[] payLoadData;

    WCPPacket(long packetId, int packetType, int flag, Hashtable<String, String> headers, int payLoadType, byte[] payLoadData) {
        this.packetId = packetId;
        this.packetType = packetType;
        this.flag = flag;
        this.payLoadType = payLoadType;
        // The caller's table is copied, so later changes to it do not reach this packet.
        this.headers = (headers == null) ? new Hashtable<String, String>() : new Hashtable<String, String>(headers);
        this.payLoadData = (payLoadData == null) ? new byte[0] : payLoadData;
    }

    public int getPacketType() {
        return packetType;
    }

    public int getFlag() {
        return flag;
    }

    public int getPayLoadType() {
        return payLoadType;
    }

    public long getPacketId() {
        return packetId;
    }

    public void setPacketId(long packetId) {
        this.packetId = packetId;
    }

    public long getQTime() {
        return qTime;
    }

    public void setQTime(long qTime) {
        this.qTime = qTime;
    }

    public long getNetInTime() {
        return netInTime;
    }

    public void setNetInTime(long netInTime) {
        this.netInTime = netInTime;
    }

    public long getQueueInTime() {
        return queueInTime;
    }

    public void setQueueInTime(long queueInTime) {
        this.queueInTime = queueInTime;
    }

    public void addHeader(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
    }

    public String getHeader(String key) {
        return (key == null) ? null : headers.get(key);
    }

    public Hashtable<String, String> getHeaderAsTable() {
        return headers;
    }

    public byte[] getPayLoadData() {
        return payLoadData;
    }

    public int getPayloadDataLength() {
        return payLoadData.length;
    }

    /**
     * Encodes the packet as it stands now, so headers added after creation are included.
     */
    public byte[] getCompletePacketData() {
        return WCPPacketizer.encode(this);
    }

    @Override
    public String toString() {
        return "[WCPPacket type=" + packetType + " id=" + packetId + " payloadType=" + payLoadType + " headers=" + headers + " payloadLength=" + payLoadData.length + "]";
    }
}
