/*
 * Defines the integer codes for the packet type field, which run without gaps from 1 to 15.
 */
package com.adventnet.wms.servercommon.components.net.util;

/**
 * Packet type codes on the wire (names in WCPConstants.PacketType).
 */
public class WCPPacketTypes {

    public static final int DATA = 1;
    public static final int ACK = 2;
    public static final int META = 3;
    public static final int NOTIFY = 4;
    public static final int CONTROL = 5;
    public static final int FORWARD = 6;
    public static final int REQUEST = 7;
    public static final int RESPONSE = 8;
    public static final int IDB_DATA = 9;
    public static final int IDB_CB_DATA = 10;
    public static final int IDB_REQUEST = 11;
    public static final int IDB_RESPONSE = 12;
    public static final int IDB_CB_NOTIFY = 13;
    public static final int CB_REQUEST = 14;
    public static final int CB_RESPONSE = 15;

    public static boolean isValidPacketType(int packetType) {
        // Decoding returns null for any packet whose code falls outside this range, so a new type
        // must take the next code and move the upper bound.
        return packetType >= DATA && packetType <= CB_RESPONSE;
    }
}
