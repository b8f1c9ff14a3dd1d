package com.adventnet.wms.servercommon.components.net.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Byte layout of a WCP packet (big-endian), one packet per WebSocket message:
 *
 * <pre>
 *  0  int  magic "WCPP"
 *  4  int  packet type
 *  8  int  flag
 * 12  int  payload type
 * 16  long packet id
 * 24  long queue time
 * 32  long net-in time (-1 when unset)
 * 40  int  header block length
 * 44  int  payload length
 * 48  header block: int count, then per header int keyLength, key, int valueLength, value (UTF-8)
 *     payload bytes
 * </pre>
 *
 * The fields that are patched in encoded bytes sit at the fixed offsets above.
 */
public class WCPPacketizer {

    private static final Logger LOGGER = Logger.getLogger(WCPPacketizer.class.getName());

    public static final int MAGIC = 0x57435050;
    public static final int MAGIC_OFFSET = 0;
    public static final int TYPE_OFFSET = 4;
    public static final int FLAG_OFFSET = 8;
    public static final int PAYLOAD_TYPE_OFFSET = 12;
    public static final int PACKET_ID_OFFSET = 16;
    public static final int QUEUE_TIME_OFFSET = 24;
    public static final int NET_IN_TIME_OFFSET = 32;
    public static final int HEADER_LENGTH_OFFSET = 40;
    public static final int PAYLOAD_LENGTH_OFFSET = 44;
    public static final int FIXED_SIZE = 48;

    public static WCPPacket getPacketFromData(long packetId, int packetType, int flag, Hashtable<String, String> headers, int payLoadType, String data) {
        byte[] bytes = (data == null) ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        return new WCPPacket(packetId, packetType, flag, headers, payLoadType, bytes);
    }

    public static WCPPacket getPacketFromData(long packetId, int packetType, int flag, Hashtable<String, String> headers, int payLoadType, byte[] data) {
        return new WCPPacket(packetId, packetType, flag, headers, payLoadType, data);
    }

    /**
     * Builds an ack: the packet type (2) with the acknowledged packet's id and type, no headers
     * and no payload.
     */
    public static WCPPacket getPacketFromData(long packetId, int packetType, int ackedPacketType) {
        return new WCPPacket(packetId, packetType, 0, null, ackedPacketType, null);
    }

    static byte[] encode(WCPPacket packet) {
        byte[] headerBlock = encodeHeaders(packet.getHeaderAsTable());
        byte[] payload = packet.getPayLoadData();
        ByteBuffer bb = ByteBuffer.allocate(FIXED_SIZE + headerBlock.length + payload.length);
        bb.putInt(MAGIC);
        bb.putInt(packet.getPacketType());
        bb.putInt(packet.getFlag());
        bb.putInt(packet.getPayLoadType());
        bb.putLong(packet.getPacketId());
        bb.putLong(packet.getQTime());
        bb.putLong(packet.getNetInTime());
        bb.putInt(headerBlock.length);
        bb.putInt(payload.length);
        bb.put(headerBlock);
        bb.put(payload);
        return bb.array();
    }

    private static byte[] encodeHeaders(Hashtable<String, String> headers) {
        // Snapshot first, so a header added by another thread cannot break the size computed here.
        Hashtable<String, String> snapshot = new Hashtable<>(headers);
        ArrayList<byte[]> parts = new ArrayList<>();
        int size = 4;
        for (Map.Entry<String, String> entry : snapshot.entrySet()) {
            byte[] k = entry.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] v = entry.getValue().getBytes(StandardCharsets.UTF_8);
            parts.add(k);
            parts.add(v);
            size += 8 + k.length + v.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(parts.size() / 2);
        for (byte[] part : parts) {
            bb.putInt(part.length);
            bb.put(part);
        }
        return bb.array();
    }

    /**
     * Decodes one packet. Returns null for anything that is not a whole, well-formed packet, such
     * as the one-byte keep-alive frames.
     */
    public static WCPPacket getDataFromPacket(byte[] data) {
        if (data == null || data.length < FIXED_SIZE) {
            return null;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            if (bb.getInt(MAGIC_OFFSET) != MAGIC) {
                return null;
            }
            int packetType = bb.getInt(TYPE_OFFSET);
            if (!WCPPacketTypes.isValidPacketType(packetType)) {
                return null;
            }
            int headerLength = bb.getInt(HEADER_LENGTH_OFFSET);
            int payloadLength = bb.getInt(PAYLOAD_LENGTH_OFFSET);
            if (headerLength < 4 || payloadLength < 0 || (long) FIXED_SIZE + headerLength + payloadLength != data.length) {
                return null;
            }
            bb.position(FIXED_SIZE);
            Hashtable<String, String> headers = decodeHeaders(bb, FIXED_SIZE + headerLength);
            if (headers == null) {
                return null;
            }
            byte[] payload = new byte[payloadLength];
            bb.position(FIXED_SIZE + headerLength);
            bb.get(payload);
            WCPPacket packet = new WCPPacket(bb.getLong(PACKET_ID_OFFSET), packetType, bb.getInt(FLAG_OFFSET), headers, bb.getInt(PAYLOAD_TYPE_OFFSET), payload);
            packet.setQTime(bb.getLong(QUEUE_TIME_OFFSET));
            packet.setNetInTime(bb.getLong(NET_IN_TIME_OFFSET));
            return packet;
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            LOGGER.log(Level.FINE, "WCPERR--> Not a WCP packet. length=" + data.length, e);
            return null;
        }
    }

    private static Hashtable<String, String> decodeHeaders(ByteBuffer bb, int end) {
        int count = bb.getInt();
        if (count < 0) {
            return null;
        }
        Hashtable<String, String> headers = new Hashtable<>();
        for (int i = 0; i < count; i++) {
            String key = readString(bb, end);
            String value = readString(bb, end);
            if (key == null || value == null) {
                return null;
            }
            headers.put(key, value);
        }
        return (bb.position() == end) ? headers : null;
    }

    private static String readString(ByteBuffer bb, int end) {
        if (bb.position() + 4 > end) {
            return null;
        }
        int len = bb.getInt();
        if (len < 0 || bb.position() + len > end) {
            return null;
        }
        byte[] b = new byte[len];
        bb.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Reads the packet type of an encoded packet in place; -1 when the bytes are not a packet.
     */
    public static int getPacketType(ByteBuffer bb) {
        if (bb.limit() < FIXED_SIZE || bb.getInt(MAGIC_OFFSET) != MAGIC) {
            return -1;
        }
        return bb.getInt(TYPE_OFFSET);
    }

    /**
     * Writes the packet id, queue time and net-in time into an encoded packet in place.
     */
    public static void setPacketInfoOnIDBPacket(ByteBuffer bb, long packetId, long qTime, long netInTime) {
        if (bb.limit() < FIXED_SIZE || bb.getInt(MAGIC_OFFSET) != MAGIC) {
            throw new IllegalArgumentException("Not a WCP packet. length=" + bb.limit());
        }
        bb.putLong(PACKET_ID_OFFSET, packetId);
        bb.putLong(QUEUE_TIME_OFFSET, qTime);
        bb.putLong(NET_IN_TIME_OFFSET, netInTime);
    }
}
