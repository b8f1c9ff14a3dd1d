/*
 * Stand-in for the outside cross-DC relay (the IDB servers, cluster "idbserver-main", that carry
 * WCP packets from one data centre to another; an outside server, so it is not rebuilt here).
 * One process stands for the relays of all DCs. It takes, on a loopback port, the WebSocket of the
 * "idbconnpool" pool at /idb (WCPDispatcher.sendPacketToIDB) and acks each idb-data packet
 * (type 9). Each goes on, unchanged, to a server of its x-req-dest-dc and x-req-dest-cluster named
 * in the conf, over the relay's own WCP session to that server's /idb endpoint (pool idbconnpool,
 * cluster idbserver-main, context intra_dc). What the server answers on that session, a response
 * (8) or a notify (13) whose x-req-source-ip ends with the event id, goes back to the session the
 * event came on, wrapped as the payload of a type-10 packet with x-req-source-pn and
 * x-req-remote-ip; a response's reqid gets the form cluster@ip@sid@reqid that the sender's pool
 * reads.
 * With ftsport set (443: the port FTS streams to the IDB URL, dc.conf idburl), it also takes the
 * FTS streams of a server for another DC (POST /internal/ftsput, /internal/ftsget). It checks the
 * stream's x-fts-accesstoken as the sender DC's relay would (403 when wrong) and passes the stream
 * to a server of the DC and cluster of its remotefile header, on that server's WCP port, with a
 * token of the target DC (as that DC's relay hands it on), and returns the answer.
 *
 *   java -cp <classes> com.adventnet.wms.stubs.idbrelay.IDBRelayServer <conf folder>
 *
 * Conf folder: idbrelay.properties with port (0 = any free port) and, per DC and cluster,
 * <dcid>.<cluster>=<ip>:<wcp port>[,<ip>:<wcp port>...] (the servers it delivers to, tried in order);
 * for FTS streams ftsport and security (a file with the servers' _wmssecurityconf conf); its
 * conf/dc.conf names the relay's cluster for the key table.
 */
package com.adventnet.wms.stubs.idbrelay;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.security.CryptoAlgorithm;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBRelayServer
{
    private static final Logger LOGGER = Logger.getLogger(IDBRelayServer.class.getName());
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** Events remembered for their answers; the oldest are forgotten past this many. */
    private static final int MAX_EVENTS = 100000;

    private final File home;
    private ServerSocket server;
    private ServerSocket ftsServer;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong sidCounter = new AtomicLong();
    /** "ip:port" of a server -> the relay's session to its /idb endpoint. */
    private final Map<String, Session> deliveries = new ConcurrentHashMap<String, Session>();
    /** x-idb-event-id -> the session it came on and the source pool. */
    private final Map<String, Object[]> events = new LinkedHashMap<String, Object[]>()
    {
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest)
        {
            return size() > MAX_EVENTS;
        }
    };

    public IDBRelayServer(File home)
    {
        this.home = home;
    }

    public static void main(String[] args) throws Exception
    {
        if(args.length != 1 || !new File(args[0], "idbrelay.properties").isFile())
        {
            System.err.println("Usage: java " + IDBRelayServer.class.getName() + " <conf folder with idbrelay.properties>");
            System.exit(1);
        }
        if(System.getProperty("server.home") == null)
        {
            // the key table's DC conf: <conf folder>/conf/dc.conf (cluster idbserver-main)
            System.setProperty("server.home", args[0]);
        }
        IDBRelayServer relay = new IDBRelayServer(new File(args[0]));
        relay.start();
        System.out.println("IDB relay stand-in on 127.0.0.1:" + relay.getPort() + "/idb");
    }

    private Properties conf() throws IOException
    {
        Properties conf = new Properties();
        try(InputStream in = new FileInputStream(new File(home, "idbrelay.properties")))
        {
            conf.load(in);
        }
        return conf;
    }

    public void start() throws IOException
    {
        Properties conf = conf();
        server = new ServerSocket(Integer.parseInt(conf.getProperty("port", "0").trim()), 50, InetAddress.getLoopbackAddress());
        // Not a daemon: it keeps the stand-in's process up until stop() closes the socket.
        new Thread(() -> accept(server, this::serveSender, "IDBRelay-Sender"), "IDBRelay-Accept").start();
        if(conf.getProperty("ftsport") != null)
        {
            if(conf.getProperty("security") != null)
            {
                try
                {
                    WMSSecurityUtil.initialize(new String(Files.readAllBytes(new File(conf.getProperty("security").trim()).toPath()), StandardCharsets.UTF_8));
                }
                catch(Exception e)
                {
                    throw new IOException("security conf not loaded", e);
                }
            }
            ftsServer = new ServerSocket(Integer.parseInt(conf.getProperty("ftsport").trim()), 50, InetAddress.getLoopbackAddress());
            new Thread(() -> accept(ftsServer, this::relayStream, "IDBRelay-FTS"), "IDBRelay-FTS-Accept").start();
        }
    }

    public void stop()
    {
        try{server.close();}catch(IOException e){}
        try{if(ftsServer != null) ftsServer.close();}catch(IOException e){}
        for(Session session : deliveries.values())
        {
            session.close();
        }
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    private void accept(ServerSocket server, Consumer<Socket> serve, String name)
    {
        while(!server.isClosed())
        {
            try
            {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve.accept(socket), name);
                reader.setDaemon(true);
                reader.start();
            }
            catch(IOException e)
            {
                if(!server.isClosed())
                {
                    LOGGER.log(Level.WARNING, "IDB relay accept failed", e);
                }
            }
        }
    }

    /** A sender's idbconnpool session: its type-9 packets are acked and delivered. */
    private void serveSender(Socket socket)
    {
        Session session = null;
        try
        {
            session = Session.accept(socket);
            if(session == null)
            {
                return;
            }
            byte[] message;
            while((message = session.read()) != null)
            {
                if(message.length == 1 && message[0] == '-')
                {
                    // answered as the servers answer it, so the sender's read does not time out
                    session.send(message);
                    continue;
                }
                WCPPacket packet = (message.length == 1) ? null : WCPPacketizer.getDataFromPacket(message);
                if(packet == null || packet.getPacketType() == 2)
                {
                    // hold/resume signals, and acks of the type-10 packets
                    continue;
                }
                if(packet.getPacketType() != 9)
                {
                    LOGGER.log(Level.INFO, "IDB relay: packet type {0} is not relayed", packet.getPacketType());
                    continue;
                }
                session.send(ack(packet));
                String eventId = packet.getHeader("x-idb-event-id");
                synchronized(events)
                {
                    events.put(eventId, new Object[]{session, packet.getHeader("x-req-source-pn")});
                }
                if(!deliver(packet.getHeader("x-req-dest-dc"), packet.getHeader("x-req-dest-cluster"), message))
                {
                    LOGGER.log(Level.WARNING, "IDB relay: no server of dc={0} cluster={1} took event {2}",
                            new Object[]{packet.getHeader("x-req-dest-dc"), packet.getHeader("x-req-dest-cluster"), eventId});
                }
            }
        }
        catch(IOException e)
        {
            LOGGER.log(Level.FINE, "IDB relay: sender session ended", e);
        }
        finally
        {
            if(session != null)
            {
                session.close();
            }
            try{socket.close();}catch(IOException e){}
        }
    }

    private static byte[] ack(WCPPacket packet)
    {
        WCPPacket ack = WCPPacketizer.getPacketFromData(packet.getPacketId(), 2, packet.getPacketType());
        ack.setNetInTime(packet.getNetInTime());
        return ack.getCompletePacketData();
    }

    private boolean deliver(String dc, String cluster, byte[] message) throws IOException
    {
        String servers = conf().getProperty(dc + "." + cluster);
        if(servers == null)
        {
            return false;
        }
        for(String server : servers.split(","))
        {
            server = server.trim();
            try
            {
                session(server, cluster).send(message);
                return true;
            }
            catch(IOException e)
            {
                deliveries.remove(server);
                LOGGER.log(Level.WARNING, "IDB relay: delivery to " + server + " failed", e);
            }
        }
        return false;
    }

    private synchronized Session session(String server, String cluster) throws IOException
    {
        Session session = deliveries.get(server);
        if(session != null && session.isOpen())
        {
            return session;
        }
        String sid = "relay" + sidCounter.incrementAndGet() + "-" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        String host = server.substring(0, server.lastIndexOf(':'));
        int port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        Session opened = Session.connect(host, port, "/idb?rst=idbserver&source=idbserver-main&sid=" + sid
                + "&pname=idbconnpool&sourcecluster=idbserver-main&context=intra_dc", random);
        opened.sid = sid;
        opened.cluster = cluster;
        deliveries.put(server, opened);
        Thread reader = new Thread(() -> serveDelivery(opened), "IDBRelay-Delivery-" + server);
        reader.setDaemon(true);
        reader.start();
        return opened;
    }

    /** What a server answers on the relay's session goes back to the event's sender as type 10. */
    private void serveDelivery(Session session)
    {
        try
        {
            byte[] message;
            while((message = session.read()) != null)
            {
                WCPPacket packet = WCPPacketizer.getDataFromPacket(message);
                if(packet == null || packet.getPacketType() == 2)
                {
                    continue;
                }
                session.send(ack(packet));
                String source = packet.getHeader("x-req-source-ip");
                if((packet.getPacketType() != 8 && packet.getPacketType() != 13) || source == null || source.indexOf(':') < 0)
                {
                    LOGGER.log(Level.INFO, "IDB relay: packet type {0} without a source event is dropped", packet.getPacketType());
                    continue;
                }
                Object[] origin;
                synchronized(events)
                {
                    origin = events.get(source.substring(source.lastIndexOf(':') + 1));
                }
                if(origin == null)
                {
                    LOGGER.log(Level.INFO, "IDB relay: answer for an unknown event. source={0}", source);
                    continue;
                }
                String reqid = packet.getHeader("reqid");
                if(packet.getPacketType() == 8 && reqid != null && reqid.indexOf('@') < 0)
                {
                    packet.addHeader("reqid", session.cluster + "@" + session.ip + "@" + session.sid + "@" + reqid);
                }
                Hashtable<String, String> headers = new Hashtable<String, String>();
                headers.put("x-req-source-pn", (String) origin[1]);
                headers.put("x-req-remote-ip", session.ip);
                try
                {
                    ((Session) origin[0]).send(WCPPacketizer.getPacketFromData(0L, 10, 0, headers, 0, packet.getCompletePacketData()).getCompletePacketData());
                }
                catch(IOException e)
                {
                    LOGGER.log(Level.INFO, "IDB relay: the sender of an answer is gone. source=" + source, e);
                }
            }
        }
        catch(IOException e)
        {
            LOGGER.log(Level.FINE, "IDB relay: delivery session ended", e);
        }
        finally
        {
            session.close();
        }
    }

    /** One FTS stream: its head with the target DC's token, then the body and the answer as they come. */
    private void relayStream(Socket socket)
    {
        Socket target = null;
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = Session.readLine(in);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            String line;
            while((line = Session.readLine(in)) != null && !line.isEmpty())
            {
                int colon = line.indexOf(':');
                if(colon > 0)
                {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String streamId = headers.get("streamid");
            String sourceDc = headers.get("x-dcname");
            Hashtable remoteFile = headers.get("remotefile") == null ? null : (Hashtable) HttpDataWraper.getObject(headers.get("remotefile"));
            String key = sourceDc + "-" + sourceDc + "-" + streamId;
            if(remoteFile == null || !key.equals(token(false, sourceDc, headers.get("x-fts-accesstoken"))))
            {
                LOGGER.log(Level.WARNING, "IDB relay: FTS stream refused, bad access token. {0} streamId={1} dc={2}", new Object[]{requestLine, streamId, sourceDc});
                socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String dc = (String) remoteFile.get("dcname");
            headers.put("x-dcname", dc);
            headers.put("x-fts-accesstoken", token(true, dc, dc + "-" + dc + "-" + streamId));
            headers.put("connection", "close");
            String servers = conf().getProperty(dc + "." + remoteFile.get("cluster"));
            for(String server : (servers == null) ? new String[0] : servers.split(","))
            {
                server = server.trim();
                try
                {
                    target = new Socket(server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
                    break;
                }
                catch(IOException e)
                {
                    LOGGER.log(Level.WARNING, "IDB relay: FTS stream to " + server + " failed", e);
                }
            }
            if(target == null)
            {
                LOGGER.log(Level.WARNING, "IDB relay: no server of dc={0} cluster={1} took stream {2}", new Object[]{dc, remoteFile.get("cluster"), streamId});
                socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            StringBuilder head = new StringBuilder(requestLine).append("\r\n");
            for(Map.Entry<String, String> header : headers.entrySet())
            {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream out = target.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            Socket answerFrom = target;
            Thread answer = new Thread(() -> copy(answerFrom, socket), "IDBRelay-FTS-Answer");
            answer.setDaemon(true);
            answer.start();
            in.transferTo(out);
            answer.join();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.FINE, "IDB relay: FTS stream ended", e);
        }
        finally
        {
            try{socket.close();}catch(IOException e){}
            try{if(target != null) target.close();}catch(IOException e){}
        }
    }

    /** The stream token of a DC's servers (server2server/fts, as FTSecurityUtil makes it): sealed, or opened (null when it does not open). */
    private static String token(boolean seal, String dc, String text)
    {
        try
        {
            return seal ? WMSSecurityUtil.encrypt(CryptoAlgorithm.ALGORITHM.AES, "server2server", "fts", dc, text)
                    : WMSSecurityUtil.decrypt(CryptoAlgorithm.ALGORITHM.AES, "server2server", "fts", dc, text);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private static void copy(Socket from, Socket to)
    {
        try
        {
            from.getInputStream().transferTo(to.getOutputStream());
        }
        catch(IOException e)
        {
            LOGGER.log(Level.FINE, "IDB relay: FTS answer ended", e);
        }
        finally
        {
            try{to.close();}catch(IOException e){}
        }
    }

    /**
     * One WebSocket (RFC 6455): the relay's end of a sender's session (writes unmasked text frames,
     * which both WCP client kinds read) or of its own session to a server (masked binary frames).
     */
    static class Session
    {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final boolean client;
        private final SecureRandom random;
        private volatile boolean open = true;
        final String ip;
        String sid;
        String cluster;

        private Session(Socket socket, InputStream in, boolean client, SecureRandom random) throws IOException
        {
            this.socket = socket;
            this.in = new DataInputStream(in);
            this.out = socket.getOutputStream();
            this.client = client;
            this.random = random;
            this.ip = socket.getInetAddress().getHostAddress();
        }

        /** Answers the upgrade of /idb; another path gets a 404 and null. */
        static Session accept(Socket socket) throws IOException
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            String key = null;
            String line;
            while((line = readLine(in)) != null && !line.isEmpty())
            {
                int colon = line.indexOf(':');
                if(colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key"))
                {
                    key = line.substring(colon + 1).trim();
                }
            }
            String[] parts = (requestLine == null) ? new String[0] : requestLine.split(" ");
            String path = (parts.length > 1) ? parts[1].split("\\?")[0] : "";
            OutputStream out = socket.getOutputStream();
            // The upgrade is granted on the path and the Sec-WebSocket-Key alone.
            // Sec-WebSocket-Version, Upgrade and Connection are not checked here, whereas RFC 6455
            // has a server refuse a handshake whose version it does not support.
            if(!"/idb".equals(path) || key == null)
            {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                socket.close();
                return null;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + acceptKey(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new Session(socket, in, false, null);
        }

        /** Opens a session to a server; refused unless it answers 101 without a WCP refusal. */
        static Session connect(String host, int port, String pathAndQuery, SecureRandom random) throws IOException
        {
            Socket socket = new Socket(host, port);
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + pathAndQuery + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
                    + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String status = readLine(in);
            String accept = null;
            String refusal = null;
            String line;
            while((line = readLine(in)) != null && !line.isEmpty())
            {
                int colon = line.indexOf(':');
                String name = (colon > 0) ? line.substring(0, colon).trim().toLowerCase() : "";
                String value = (colon > 0) ? line.substring(colon + 1).trim() : "";
                if(name.equals("sec-websocket-accept"))
                {
                    accept = value;
                }
                else if(name.equals("x-wcp-failed-status") || (name.equals("x-wcp-initialised") && value.equals("false")))
                {
                    refusal = name + "=" + value;
                }
            }
            if(status == null || !status.contains(" 101") || !acceptKey(key).equals(accept) || refusal != null)
            {
                socket.close();
                throw new IOException("WebSocket to " + host + ":" + port + " refused: " + status + " " + refusal);
            }
            return new Session(socket, in, true, random);
        }

        private static String acceptKey(String key) throws IOException
        {
            try
            {
                return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            }
            catch(Exception e)
            {
                throw new IOException(e);
            }
        }

        private static String readLine(InputStream in) throws IOException
        {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while((b = in.read()) != -1 && b != '\n')
            {
                if(b != '\r')
                {
                    line.write(b);
                }
            }
            return (b == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
        }

        boolean isOpen()
        {
            return open;
        }

        /** The next whole message (fragments joined), answering pings; null when the socket ends. */
        byte[] read() throws IOException
        {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            try
            {
                while(true)
                {
                    int first = in.readUnsignedByte();
                    int second = in.readUnsignedByte();
                    int opcode = first & 0x0F;
                    long length = second & 0x7F;
                    if(length == 126)
                    {
                        length = in.readUnsignedShort();
                    }
                    else if(length == 127)
                    {
                        length = in.readLong();
                    }
                    byte[] mask = null;
                    // The mask is applied whenever the mask bit is set, on either end of a
                    // session. RFC 6455 has a server close the connection on an unmasked frame
                    // from a client, and a client do the same on a masked frame from a server;
                    // this stub accepts both kinds on both ends.
                    if((second & 0x80) != 0)
                    {
                        mask = new byte[4];
                        in.readFully(mask);
                    }
                    byte[] payload = new byte[(int) length];
                    in.readFully(payload);
                    if(mask != null)
                    {
                        for(int i = 0; i < payload.length; i++)
                        {
                            payload[i] ^= mask[i % 4];
                        }
                    }
                    // A close frame (opcode 8) ends the session here by closing the socket
                    // straight away, with no close frame sent back. RFC 6455 has an endpoint that
                    // receives a close frame answer with a close frame of its own before the TCP
                    // connection ends.
                    if(opcode == 0x8)
                    {
                        close();
                        return null;
                    }
                    if(opcode == 0x9)
                    {
                        write(0xA, payload);
                        continue;
                    }
                    if(opcode == 0xA)
                    {
                        continue;
                    }
                    message.write(payload);
                    if((first & 0x80) != 0)
                    {
                        return message.toByteArray();
                    }
                }
            }
            catch(IOException e)
            {
                close();
                return null;
            }
        }

        void send(byte[] data) throws IOException
        {
            write(client ? 0x2 : 0x1, data);
        }

        private synchronized void write(int opcode, byte[] data) throws IOException
        {
            if(!open)
            {
                throw new IOException("session closed");
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 14);
            frame.write(0x80 | opcode);
            int maskBit = client ? 0x80 : 0;
            if(data.length < 126)
            {
                frame.write(maskBit | data.length);
            }
            else if(data.length < 65536)
            {
                frame.write(maskBit | 126);
                frame.write(data.length >>> 8);
                frame.write(data.length);
            }
            else
            {
                frame.write(maskBit | 127);
                for(int shift = 56; shift >= 0; shift -= 8)
                {
                    frame.write((int) (((long) data.length) >>> shift));
                }
            }
            if(client)
            {
                byte[] mask = new byte[4];
                random.nextBytes(mask);
                frame.write(mask);
                byte[] masked = new byte[data.length];
                for(int i = 0; i < data.length; i++)
                {
                    masked[i] = (byte) (data[i] ^ mask[i % 4]);
                }
                frame.write(masked);
            }
            else
            {
                frame.write(data);
            }
            try
            {
                out.write(frame.toByteArray());
                out.flush();
            }
            catch(IOException e)
            {
                close();
                throw e;
            }
        }

        void close()
        {
            open = false;
            try{socket.close();}catch(IOException e){}
        }
    }
}
