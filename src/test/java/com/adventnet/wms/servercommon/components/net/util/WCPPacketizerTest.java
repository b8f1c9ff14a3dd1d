/*
 * Checks the packet codec both ways. A request built by getPacketFromData is encoded by
 * getCompletePacketData and read back by getDataFromPacket. Fixed fields are read and overwritten
 * directly inside the encoded bytes. A whole encoded packet can travel as another packet's
 * payload. Input that is not a whole packet decodes to null or gives packet type -1.
 */
package com.adventnet.wms.servercommon.components.net.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;

public class WCPPacketizerTest {

    /**
     * The shared request: the 7 and the -1 passed here are what the first test expects back as
     * packet type and payload type, and the reqid and uri headers are checked after decoding, so
     * changing them means changing those assertions.
     */
    private static WCPPacket request() {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("reqid", "7");
        headers.put("uri", "/fts");
        return WCPPacketizer.getPacketFromData(-1L, 7, 0, headers, -1, "{\"uri\":\"/fts\"}");
    }

    @Test
    public void encodedPacketDecodesWithHeadersAndPayload() {
        WCPPacket packet = request();
        // Set after the packet was built, so the test shows that a late header, the packet id and
        // the net-in time are all part of what getCompletePacketData encodes.
        packet.addHeader("time", "1000");
        packet.setPacketId(42L);
        packet.setNetInTime(1234L);

        WCPPacket decoded = WCPPacketizer.getDataFromPacket(packet.getCompletePacketData());

        assertNotNull(decoded);
        assertEquals(7, decoded.getPacketType());
        assertEquals(-1, decoded.getPayLoadType());
        assertEquals(42L, decoded.getPacketId());
        assertEquals(1234L, decoded.getNetInTime());
        // The whole header table must match, including the "time" header added after construction.
        assertEquals(packet.getHeaderAsTable(), decoded.getHeaderAsTable());
        assertEquals("{\"uri\":\"/fts\"}", new String(decoded.getPayLoadData(), StandardCharsets.UTF_8));
    }

    @Test
    public void fixedFieldsAreReadAndPatchedInEncodedBytes() {
        ByteBuffer bb = ByteBuffer.wrap(request().getCompletePacketData());

        assertEquals(7, WCPPacketizer.getPacketType(bb));
        // Writes packet id 9, queue time 15 and net-in time 5000 into the array that bb wraps, so
        // decoding bb.array() sees them; the reqid header is checked to show the rest of the
        // packet is untouched.
        WCPPacketizer.setPacketInfoOnIDBPacket(bb, 9L, 15L, 5000L);

        WCPPacket patched = WCPPacketizer.getDataFromPacket(bb.array());
        assertEquals(9L, patched.getPacketId());
        assertEquals(15L, patched.getQTime());
        assertEquals(5000L, patched.getNetInTime());
        assertEquals("7", patched.getHeader("reqid"));
    }

    @Test
    public void packetNestedAsPayloadSurvivesTheOuterPacket() {
        WCPPacket inner = request();
        // The outer packet has no headers (null), and its payload is the inner packet's complete
        // encoding.
        WCPPacket outer = WCPPacketizer.getPacketFromData(0L, 9, 0, null, 0, inner.getCompletePacketData());

        WCPPacket decodedOuter = WCPPacketizer.getDataFromPacket(outer.getCompletePacketData());
        // The payload must come back byte for byte, which is what lets the inner packet be decoded
        // again on the next line.
        assertArrayEquals(inner.getCompletePacketData(), decodedOuter.getPayLoadData());
        assertEquals("/fts", WCPPacketizer.getDataFromPacket(decodedOuter.getPayLoadData()).getHeader("uri"));
    }

    @Test
    public void keepAliveFramesAndDamagedPacketsAreNotPackets() {
        // A lone "-" is not a packet and decodes to null. Dropping only the last byte of a real
        // packet also gives null. Sixty-four zero bytes give packet type -1 rather than an
        // exception.
        assertNull(WCPPacketizer.getDataFromPacket("-".getBytes(StandardCharsets.UTF_8)));
        byte[] data = request().getCompletePacketData();
        byte[] truncated = new byte[data.length - 1];
        System.arraycopy(data, 0, truncated, 0, truncated.length);
        assertNull(WCPPacketizer.getDataFromPacket(truncated));
        assertEquals(-1, WCPPacketizer.getPacketType(ByteBuffer.wrap(new byte[64])));
    }
}
