/*
 * Runs the client from WebSocketFactory against a hand-written RFC 6455 server on a loopback
 * socket. The server thread reads the upgrade request and answers 101 with the value from
 * ClientWebSocket.acceptKey. It then sends frames and records each frame the client sends back,
 * while the test thread drives the client and waits on the Recorder's latches. The second test
 * points the client at a closed port and at an http URL, checking that failures surface as a close
 * code or a WMSCommunicationException.
 */
package com.adventnet.wms.common.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.exception.WMSCommunicationException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebSocketFactoryTest {

    /** Records the handler calls. */
    static class Recorder implements WebSocketHandler {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each latch opens on the first call of its handler method, so the test waits with a
         * timeout instead of sleeping.
         */
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        final CountDownLatch messaged = new CountDownLatch(1);

        public void onOpen() { events.add("open"); opened.countDown(); }
        public void onMessage(String message) { events.add("message:" + message); messaged.countDown(); }
        public void onClose(int statusCode) { events.add("close:" + statusCode); closed.countDown(); }
    }

    private static String url(ServerSocket ss) {
        String host = ss.getInetAddress().getHostAddress();
        // IPv6 hosts are bracketed; the path and query are what the server expects to see on the
        // GET line.
        return "ws://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + ss.getLocalPort() + "/qos?x=1";
    }

    /**
     * Writes an unmasked server frame. Payloads must be at most 125 bytes, because the length goes
     * into the single 7-bit length byte.
     */
    private static void frame(OutputStream out, int first, byte[] payload) throws IOException {
        out.write(first);
        out.write(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Reads one client frame: {opcode, unmasked payload}. Client frames must be masked. */
    private static Object[] readFrame(DataInputStream in) throws IOException {
        // Like frame, this handles only lengths up to 125; no extended length is read.
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        assertTrue("client frames are masked", (b1 & 0x80) != 0);
        int len = b1 & 0x7F;
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] data = new byte[len];
        in.readFully(data);
        for (int i = 0; i < len; i++) {
            // Byte i is XORed with mask byte i mod 4, which undoes the client's masking.
            data[i] ^= mask[i % 4];
        }
        // The low four bits of the first byte are the opcode: 1 text, 8 close, 10 pong.
        return new Object[]{b0 & 0x0F, data};
    }

    @Test
    public void talksRfc6455WithTheServerAndReportsItsCloseCode() throws Exception {
        List<String> serverSaw = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    InputStream raw = s.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // The head is read one byte at a time so that no frame bytes after the blank
                    // line are buffered away before the DataInputStream takes over the same
                    // stream.
                    while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                        head.write(raw.read());
                    }
                    String key = null;
                    for (String line : head.toString(StandardCharsets.ISO_8859_1).split("\r\n")) {
                        if (line.startsWith("GET ")) serverSaw.add(line);
                        // "sec-websocket-key:" is 18 characters long, so the substring starts at
                        // the key's value.
                        if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
                        if (line.toLowerCase().startsWith("x-token:")) serverSaw.add(line.trim());
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                            + WebSocketFactory.ClientWebSocket.acceptKey(key) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    // "hello" in two fragments with a ping between them.
                    frame(out, 0x01, "hel".getBytes(StandardCharsets.UTF_8));
                    // 0x89 is a final ping sent between the first fragment (0x01, text without
                    // FIN) and the last (0x80, final continuation), so the client must answer a
                    // control frame in the middle of a message.
                    frame(out, 0x89, "p".getBytes(StandardCharsets.UTF_8));
                    frame(out, 0x80, "lo".getBytes(StandardCharsets.UTF_8));
                    DataInputStream in = new DataInputStream(raw);
                    // Two frames are expected back: the pong echoing "p", then the "hi" text the
                    // test writes after the message arrives.
                    for (int i = 0; i < 2; i++) {
                        Object[] f = readFrame(in);
                        serverSaw.add(f[0] + ":" + new String((byte[]) f[1], StandardCharsets.UTF_8));
                    }
                    frame(out, 0x88, new byte[]{0x03, (byte) 0xE9}); // close 1001
                    // The client must echo the close with the same status code, read here from the
                    // two-byte payload.
                    Object[] echo = readFrame(in);
                    byte[] code = (byte[]) echo[1];
                    serverSaw.add(echo[0] + ":" + (((code[0] & 0xFF) << 8) | (code[1] & 0xFF)));
                } catch (IOException e) {
                    serverSaw.add("error:" + e);
                }
            });
            server.start();

            Recorder handler = new Recorder();
            // createSocket only builds the client; headers and handler are set before connect.
            WebSocket ws = WebSocketFactory.createSocket(url(ss));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("x-token", "t1");
            ws.addHeaders(headers);
            ws.setHandler(handler);
            ws.connect();
            assertTrue(handler.opened.await(5, TimeUnit.SECONDS));
            assertTrue(handler.messaged.await(5, TimeUnit.SECONDS));
            // Written only after the whole message has arrived, so the server's second read gets
            // this text after the pong.
            ws.write("hi");
            assertTrue(handler.closed.await(5, TimeUnit.SECONDS));
            // Waits for the server thread so that serverSaw is complete before it is compared.
            server.join(5000);

            assertEquals(List.of("open", "message:hello", "close:1001"), handler.events);
            // Path and query, extra header, the pong answering the ping, our text, the echoed close.
            assertEquals(List.of("GET /qos?x=1 HTTP/1.1", "x-token: t1", "10:p", "1:hi", "8:1001"), serverSaw);
        }
    }

    @Test
    public void aConnectionThatCannotBeMadeIsReportedAsCloseNotThrown() throws Exception {
        String url;
        // The port is taken and then released, so nothing listens on it when the client connects.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = url(ss);
        }
        Recorder handler = new Recorder();
        WebSocket ws = WebSocketFactory.createSocket(url);
        ws.setHandler(handler);
        ws.connect();
        // The failed connect calls onClose with 1006 and never onOpen, and connect itself does not
        // throw.
        assertEquals(List.of("close:1006"), handler.events);
        try {
            ws.write("x");
            throw new AssertionError("write on a closed socket must fail");
        } catch (WMSCommunicationException expected) {
        }
        try {
            WebSocketFactory.createSocket("http://host/qos");
            throw new AssertionError("only ws and wss urls are accepted");
        } catch (WMSCommunicationException expected) {
        }
    }
}
