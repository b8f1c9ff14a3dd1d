/*
 * The constructor opens the first socket at once, so every field it sets must be ready before
 * connect runs. Incoming packets are routed by type to the pool or to WCPDispatcher, and most
 * types are answered through sendAck, which queues the ack and wakes the write thread. Outgoing
 * data enters through writeData. The socket reference and the pause and close flags are volatile
 * because the socket's threads and pool callers all read them. Each socket lives from onConnect to
 * onClose, and onClose either opens the next socket or removes the connection from its pool.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WCP client connection over a blocking socket: the blocking twin of WCPNIOClientConn. It owns a
 * WCPWebSocketV13, whose write thread takes the outgoing frames from poll(long) (acks first, then
 * the position's BufferedQueue) and whose read thread hands every incoming packet to add(byte[]).
 * A dropped connection is re-opened every 2 seconds until WCPConfManager.getWCPMaxRetryTime() has
 * passed since the first drop; then the connection leaves its pool.
 */
public class WCPBIOClientConn extends WCPConnection {

    private static final Logger LOGGER = Logger.getLogger(WCPBIOClientConn.class.getName());
    /**
     * The write thread polls the data queue in slices of this length, so acks queued meanwhile
     * wait at most this long.
     */
    private static final long POLL_SLICE_MILLIS = 100L;

    /**
     * Replaced on every connect; readers copy it to a local first so a reconnect cannot swap it
     * between the null check and the call.
     */
    private volatile WCPWebSocketV13 ws;
    private final String poolName;
    private final int connectionNumber;
    private final BufferedQueue dataQueue;
    /**
     * Unbounded, so sendAck never blocks the read thread; poll always drains it before any data.
     */
    private final LinkedBlockingQueue<WCPPacket> ackQueue = new LinkedBlockingQueue<>();
    /**
     * True from onConnect to onClose of the current socket; isAlive also needs the socket itself
     * open.
     */
    private volatile boolean isOpen = false;
    /**
     * Set by control 1 and pauseDataStream, cleared by startDataStream, resumeDataStream, or
     * control 2 when there is no socket; while it is set, poll sends only acks.
     */
    private volatile boolean isPaused = false;
    /**
     * Private and never cleared once set: it stops reconnects in onClose and makes poll close the
     * socket.
     */
    private volatile boolean manualClose = false;
    /**
     * -1 while no drop is pending. The first onClose sets it and onConnect resets it, so failed
     * reconnects in a row share one retry window measured from the first drop.
     */
    private long retryTime = -1L;
    /**
     * At most one packet whose write failed; poll hands it out again before anything else, and
     * retryFailedPacketCount counts its failures in a row.
     */
    private byte[] failedPacket = null;
    private boolean retryFailedPacket = false;
    private int retryFailedPacketCount = 0;
    /**
     * A data item taken from the queue just as a pause arrived; it is sent first after the resume,
     * so its order is kept.
     */
    private byte[] heldPacket = null;

    /**
     * The 0L goes to WCPConnection as given. All fields are set before connect() because the
     * socket's thread may call onConnect or add at once.
     */
    public WCPBIOClientConn(String serverType, String remoteServerType, String poolName, String remoteClusterName, String remoteIp, String sid, WCPServerConnPool connPool, BufferedQueue bq, int connNumber) throws Exception {
        super(serverType, remoteServerType, remoteClusterName, remoteIp, 0L, sid, connPool);
        this.poolName = poolName;
        this.connectionNumber = connNumber;
        this.dataQueue = bq;
        connect();
    }

    /**
     * Opens a new socket; the handshake runs on its read thread, which calls onConnect when done
     * and onClose when the socket fails or ends.
     */
    public void connect() throws Exception {
        // Reset per socket, so connect stats and the close reason never carry over from the
        // previous socket.
        this.connectionTime = System.currentTimeMillis();
        this.closeReason = null;
        WCPWebSocketV13 socket = new WCPWebSocketV13(getURL(), this);
        // Stored before connecting so that callbacks from the new socket's thread, such as
        // sendAck's signalWrite, reach this socket and not the old one.
        this.ws = socket;
        socket.connect();
    }

    private String getURL() throws Exception {
        String protocol = "ws://";
        int port = connPool.getPort();
        // As in the NIO client, SSL always goes to port 443.
        if (connPool.isSSLBased()) {
            protocol = "wss://";
            port = 443;
        }
        // With no known remote cluster the source parameter is "Unknown" rather than empty.
        String source = (remoteClusterName != null) ? remoteClusterName : "Unknown";
        StringBuilder url = new StringBuilder();
        url.append(protocol).append(remoteIp).append(':').append(port).append(connPool.getURI());
        url.append("?rst=").append(encode(serverType));
        url.append("&source=").append(encode(source));
        url.append("&sid=").append(encode(sid.trim()));
        url.append("&pname=").append(encode(connPool.getPoolName()));
        url.append("&sourcecluster=").append(encode(DC.getCluster()));
        url.append("&context=").append(encode(connPool.getContext()));
        return url.toString();
    }

    private static String encode(String value) throws Exception {
        // A null value becomes an empty parameter instead of the text "null".
        return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Runs for every socket, including reconnects; clearing retryTime starts a fresh window for
     * the next drop.
     */
    @Override
    public void onConnect() {
        isOpen = true;
        retryTime = -1;
        // The handshake may have started this connection paused; only an unpaused one resumes
        // the pool.
        if (!isPaused) {
            connPool.resumeDataStream();
        }
        addConnStats("conn_onconnect", "client-onconnect");
        LOGGER.info("[WCP][New BIO Client Connection Established][" + poolName + "][" + remoteIp + "][" + sid + "][" + connectionNumber + "][" + connPool.getConnectionCount(remoteIp) + "][paused=" + isPaused + "]");
    }

    /**
     * Client-side writes queue the packet; the write thread sends it.
     */
    @Override
    public boolean writeData(WCPPacket packet) throws Exception {
        // The queue-in time lets prepareData work out how long the packet waited in the
        // BufferedQueue.
        packet.setQueueInTime(System.currentTimeMillis());
        return dataQueue.add(packet);
    }

    /**
     * Encoded bytes are queued without a time stamp; prepareData writes the id and send time into
     * them later.
     */
    @Override
    public boolean writeData(byte[] data) throws Exception {
        return dataQueue.add(data);
    }

    /**
     * One packet received from the server (a text frame of the socket).
     */
    public void add(byte[] data) {
        // Runs on the read thread. Any exception is logged and swallowed so one bad packet does
        // not end reading. Acks, unknown types and control packets of type -1 are not acked back.
        try {
            WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
            if (packet == null) {
                WCPUtil.printDebugLogs("[WCP BIOClientConn - Not a packet][" + poolName + "][" + remoteIp + "][" + sid + "][" + (data == null ? -1 : data.length) + "]");
                return;
            }
            switch (packet.getPacketType()) {
                case 2:
                    handleAck(packet);
                    break;
                case 3:
                    WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "meta", "msg_received");
                    connPool.processWCPMetaData(remoteIp, packet);
                    sendAck(packet.getPacketId(), 3);
                    break;
                case 4:
                    WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "notify", "msg_received");
                    // A notify that carries x-req-source-ip came through the relay and goes to
                    // both IDB notify handlers; any other notify goes to the plain handler.
                    if (packet.getHeader("x-req-source-ip") != null) {
                        connPool.processWCPIDBNotifyData(remoteIp, packet);
                        connPool.processIDBNotifyPackets(connPool.getContext(), remoteIp, poolName, packet.getCompletePacketData());
                    } else {
                        connPool.processWCPNotifyData(remoteIp, packet);
                    }
                    sendAck(packet.getPacketId(), 4);
                    break;
                case 5:
                    WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "control", "msg_received");
                    int controlType = packet.getPayLoadType();
                    if (controlType != -1) {
                        LOGGER.info("HB--> Control Packet Received. clusterName=" + DC.getCluster() + " remoteServerType=" + remoteServerType + " poolName=" + poolName + " remoteIp=" + remoteIp + " sid=" + sid + " controlType=" + WCPConstants.CONTROL.getName(controlType));
                        processControlPacket(controlType);
                        sendAck(packet.getPacketId(), 5);
                    } else {
                        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_CONTROL_TYPE_RECEIVED.getErrorCode(), 1);
                        LOGGER.info("HB--> Wrong ControlType Came. controlType=" + controlType);
                    }
                    break;
                case 8:
                    WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "response", "msg_received");
                    // A relayed response goes to the IDB path, keyed by the source IP in the
                    // header. A direct one is matched to its pending request by reqid.
                    if (packet.getHeader("x-req-source-ip") != null) {
                        connPool.processIDBNotifyPackets(connPool.getContext(), remoteIp, packet.getHeader("x-req-source-ip"), packet.getCompletePacketData());
                    } else {
                        connPool.receiveResponse(packet.getHeader("reqid"), packet);
                    }
                    sendAck(packet.getPacketId(), 8);
                    break;
                case 10:
                    WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "idb-cb-data", "msg_received");
                    handleIDBCBData(packet);
                    // Acked even when the nested packet is invalid, so it is not sent again.
                    sendAck(packet.getPacketId(), 10);
                    break;
                case 13:
                    WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "idb-cb-notify", "msg_received");
                    connPool.processWCPIDBNotifyData(remoteIp, packet);
                    sendAck(packet.getPacketId(), 13);
                    break;
                default:
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT.getErrorCode(), 1);
                    WCPStats.addErrorStats("INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT", "[packetType : " + packet.getPacketType() + "]");
                    LOGGER.info("WCPERR--> Invalid packetType received. packetType=" + WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Exception - WCPBIOClientConn.add][" + poolName + "][" + remoteIp + "][" + sid + "]", ex);
        }
    }

    /**
     * The ack's payload type is the type of the packet being acked. For example, an ack whose
     * net-in time is 1000 and that arrives at 1045 records an RTT of 45 ms for that type.
     */
    private void handleAck(WCPPacket packet) {
        int ackedType = packet.getPayLoadType();
        switch (ackedType) {
            case 1: case 6: case 7:
            case 9: case 10: case 13:
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(ackedType), "ack_received");
                // -1 means the ack carries no send time.
                if (packet.getNetInTime() != -1) {
                    WCPStats.addWCPClientRTT(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(ackedType), System.currentTimeMillis() - packet.getNetInTime());
                }
                break;
            default:
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT.getErrorCode(), 1);
                WCPStats.addErrorStats("INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT", "[packetType : " + packet.getPacketType() + "][payloadType : " + ackedType + "]");
                LOGGER.info("WCPERR--> Invalid ack_packetType received. ack_packetType=" + (WCPPacketTypes.isValidPacketType(ackedType) ? WCPConstants.PacketType.getPacketTypeString(ackedType) : ackedType));
        }
    }

    /**
     * A type-10 packet carries a whole response (8) or notify (13) packet of the source pool named
     * in its headers.
     */
    private void handleIDBCBData(WCPPacket packet) throws Exception {
        // The outer headers name the pool and IP the nested packet belongs to. If the payload does
        // not parse, cbType is -1 and the default branch only counts an error.
        String sourcePool = packet.getHeader("x-req-source-pn");
        String sourceIp = packet.getHeader("x-req-remote-ip");
        WCPPacket cbPacket = WCPPacketizer.getDataFromPacket(packet.getPayLoadData());
        int cbType = (cbPacket == null) ? -1 : cbPacket.getPacketType();
        switch (cbType) {
            case 8:
                WCPDispatcher.receiveResponse(sourcePool, cbPacket.getHeader("reqid"), cbPacket);
                break;
            case 13:
                // The notify payload is passed on as UTF-8 text.
                WCPDispatcher.processNotifyPackets(sourcePool, sourceIp, new String(cbPacket.getPayLoadData(), StandardCharsets.UTF_8));
                break;
            default:
                LOGGER.info("Invalid IDB-CB Packet received. packetType=" + cbType);
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_IDB_CB_PACKET_TYPE_RECEIVED.getErrorCode(), 1);
        }
    }

    /**
     * Control 1 pauses and 2 resumes the pool's and this connection's data; 3 and 4 need nothing
     * here.
     */
    public void processControlPacket(int action) {
        // Control 1 marks this connection paused, so poll stops taking data. Control 2 resumes the
        // pool and the socket's writing, and it clears the flag here only when no socket exists.
        switch (action) {
            case 1:
                connPool.pauseDataStream();
                isPaused = true;
                break;
            case 2:
                connPool.resumeDataStream();
                WCPWebSocketV13 socket = ws;
                if (socket != null) {
                    socket.resumeWrite();
                } else {
                    isPaused = false;
                }
                break;
            case 3:
            case 4:
                break;
            default:
                LOGGER.info("HB--> WCPControl-INVALID ACTION, action=" + action);
        }
    }

    /**
     * Builds a type-2 packet with the same id and the acked type as payload type, then queues it.
     */
    public void sendAck(long packetId, int packetType) throws Exception {
        ackQueue.put(WCPPacketizer.getPacketFromData(packetId, 2, packetType));
        // Wakes a write thread that waits while the stream is paused.
        WCPWebSocketV13 socket = ws;
        if (socket != null) {
            socket.signalWrite();
        }
    }

    /**
     * The next frame to send, waiting up to timeout ms: a pending ack, else (unless paused) a
     * failed packet to retry, else the next item of the data queue. Null when nothing came.
     */
    public byte[] poll(long timeout) {
        // The order is: pending ack, then (if not paused) the failed packet, the held packet, the
        // close check, and the next data item. Data waits are cut into slices of at most 100 ms so
        // acks queued meanwhile are seen. For example, with timeout 500 and nothing queued, the
        // loop waits about five slices and then returns null.
        long deadline = System.currentTimeMillis() + timeout;
        try {
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    // The closing socket interrupts its write thread, which takes nothing more.
                    return null;
                }
                // A malformed ack is dropped by prepareAck, and the loop then looks at the next
                // one.
                WCPPacket ack = ackQueue.poll();
                if (ack != null) {
                    byte[] ackData = prepareAck(ack);
                    if (ackData != null) {
                        return ackData;
                    }
                    continue;
                }
                long remaining = deadline - System.currentTimeMillis();
                if (isPaused) {
                    // Only acks go out while paused.
                    if (remaining <= 0) {
                        return null;
                    }
                    // Waits on the ack queue itself while paused, so an ack wakes the thread at
                    // once.
                    ack = ackQueue.poll(Math.min(remaining, POLL_SLICE_MILLIS), TimeUnit.MILLISECONDS);
                    if (ack != null) {
                        byte[] ackData = prepareAck(ack);
                        if (ackData != null) {
                            return ackData;
                        }
                    }
                    continue;
                }
                // The failed packet goes out before the held packet and new data, so a write that
                // failed keeps its place.
                if (retryFailedPacket && failedPacket != null) {
                    byte[] data = failedPacket;
                    retryFailedPacket = false;
                    failedPacket = null;
                    LOGGER.severe("[WCP BIOClientConn - Retrying FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "]");
                    return data;
                }
                // Reaching this line means the last retried packet's write did not fail again, so
                // the count of failures in a row starts over.
                retryFailedPacketCount = 0;
                if (heldPacket != null) {
                    byte[] data = heldPacket;
                    heldPacket = null;
                    return data;
                }
                // Pending acks and failed or held packets leave before the close; items still in
                // the data queue are not sent.
                if (manualClose) {
                    WCPWebSocketV13 socket = ws;
                    if (socket != null) {
                        socket.close();
                    }
                    return null;
                }
                // Math.max keeps the wait at zero or more. Once the deadline has passed, the queue
                // still gets one look without waiting before null is returned.
                Object obj = dataQueue.poll(Math.max(0L, Math.min(remaining, POLL_SLICE_MILLIS)));
                if (obj != null) {
                    byte[] data = prepareData(obj);
                    // The pause flag is checked again because the wait can span a control-1
                    // packet.
                    if (data != null && isPaused) {
                        // A pause came while waiting for this item: it goes first on resume.
                        heldPacket = data;
                        continue;
                    }
                    if (data != null) {
                        return data;
                    }
                    // A null from prepareData is a dropped item, so the loop moves on to the next
                    // one.
                    continue;
                }
                if (remaining <= 0) {
                    return null;
                }
            }
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so the next call returns null at once.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception ex) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.EXCEPION_IN_NIO_POLL.getErrorCode(), 1L);
            LOGGER.log(Level.SEVERE, "[Exception - WCP BIOClientConn.poll][" + poolName + "][" + remoteIp + "][" + sid + "]", ex);
            return null;
        }
    }

    private byte[] prepareAck(WCPPacket ack) {
        int ackedType = ack.getPayLoadType();
        switch (ackedType) {
            case 3: case 4:
            case 5: case 8:
            case 10: case 13:
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(ackedType), "ack_sent");
                WCPUtil.printDebugLogs("[Ack Sent][" + poolName + "][" + remoteIp + "][" + sid + "][" + ack.getPacketId() + "][" + ackedType + "]");
                return ack.getCompletePacketData();
            default:
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT.getErrorCode(), 1L);
                WCPStats.addErrorStats("INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT", "[packetType : " + ack.getPacketType() + "][payloadType : " + ackedType + "]");
                return null;
        }
    }

    /**
     * Stamps one queued item for sending. Encoded packets (byte arrays) get their id and times
     * written in place; packets get the queue and send times as headers, and requests get the
     * reqid remoteCluster@remoteIp@sid@reqid. Packets of a type a client does not send are
     * dropped.
     */
    private byte[] prepareData(Object obj) {
        // A byte array is wrapped, not copied, so the id and times are written into the queued
        // array itself and that same array is returned.
        long now = System.currentTimeMillis();
        if (obj instanceof byte[]) {
            ByteBuffer bb = ByteBuffer.wrap((byte[]) obj);
            int packetType = WCPPacketizer.getPacketType(bb);
            WCPPacketizer.setPacketInfoOnIDBPacket(bb, packetId.incrementAndGet(), 0L, now);
            WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packetType), "msg_sent");
            return bb.array();
        }
        WCPPacket packet = (WCPPacket) obj;
        // For example, a packet queued at 5000 and taken at 5030 gets x-bq-intime "30" and a QTime
        // of 30.
        packet.addHeader("x-bq-intime", Long.toString(now - packet.getQueueInTime()));
        packet.setPacketId(packetId.incrementAndGet());
        packet.setQTime(now - packet.getQueueInTime());
        packet.setNetInTime(now);
        packet.addHeader("time", Long.toString(now));
        switch (packet.getPacketType()) {
            case 1:
            case 6:
            case 9:
            case 10:
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), "msg_sent");
                break;
            case 7:
                packet.addHeader("reqid", remoteClusterName + "@" + remoteIp + "@" + sid + "@" + packet.getHeader("reqid"));
                WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "request", "msg_sent");
                break;
            default:
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_SENT_FROM_CLIENT.getErrorCode(), 1L);
                WCPStats.addErrorStats("INVALID_PACKET_TYPE_SENT_FROM_CLIENT", "[packetType : " + packet.getPacketType() + "]");
                return null;
        }
        byte[] data = packet.getCompletePacketData();
        // Size stats are kept for packets only; encoded byte arrays add only a message count.
        WCPStats.addWCPClientDataSize(connPool.getURI(), serverType, remoteServerType, remoteClusterName, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), data.length);
        return data;
    }

    /**
     * Called by the socket when it ends. Unless closed on purpose, a new socket is opened after 2
     * seconds while within the retry time counted from the first drop; otherwise the connection
     * leaves its pool.
     */
    @Override
    public void onClose() {
        // Runs on the socket's thread, which sleeps here before reconnecting. For example, with a
        // max retry time of 60000 and a first drop at t=0, each failed socket's onClose reconnects
        // 2 s later until t reaches 60000; then the connection is removed from its pool.
        isOpen = false;
        try {
            // Only the first drop sets the start of the window; onConnect clears it again.
            if (retryTime == -1) {
                retryTime = System.currentTimeMillis();
            }
            addConnStats("conn_onclose", closeReason);
            if (!manualClose && (System.currentTimeMillis() - retryTime) < WCPConfManager.getWCPMaxRetryTime()) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    // The closing socket interrupts its other thread; the reconnect goes on.
                }
                try {
                    LOGGER.info("[WCP BIO ClientConnection - Reconnecting][" + poolName + "][" + remoteIp + "][" + sid + "]");
                    WCPStats.addWCPConnReconnect(serverType, remoteServerType, poolName, remoteIp);
                    connect();
                } catch (Exception e) {
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.NIO_RECONNECTION_FAILED.getErrorCode(), 1L);
                    WCPStats.addErrorStats("RECONNECTION_FAILED", "[remoteIP : " + remoteIp + "][poolName : " + poolName + "][sid : " + sid + "][exception : " + e.getMessage() + "]");
                    LOGGER.log(Level.SEVERE, "[Exception][WCP BIO ClientConnection - Reconnecting][" + poolName + "][" + remoteIp + "][" + sid + "]", e);
                    // A connect that throws gives up at once, even inside the retry window.
                    connPool.removeConnFromPool(remoteIp, sid);
                }
            } else {
                connPool.removeConnFromPool(remoteIp, sid);
            }
            LOGGER.info("[WCP][BIO Client Connection Closed][" + poolName + "][" + remoteIp + "][" + sid + "][" + connectionNumber + "][" + connPool.getConnectionCount(remoteIp) + "]");
        } catch (Exception ex) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.ON_CLOSE_FAILED.getErrorCode(), 1L);
            WCPStats.addErrorStats("ON_CLOSE_FAILED", "[remoteIP : " + remoteIp + "][poolName : " + poolName + "][sid : " + sid + "][exception : " + ex.getMessage() + "]");
            LOGGER.log(Level.SEVERE, "[Exception][WCP BIO ClientConn - onClose][" + poolName + "][" + remoteIp + "][" + sid + "]", ex);
        }
    }

    /**
     * Keeps a packet whose write failed so the next socket sends it first; after three failures
     * in a row it is dropped.
     */
    public void storeFailedPacket(byte[] data, long actualSize, Exception ex) {
        // For example, failures of one packet in a row raise the count to 1, 2 and 3, with a retry
        // after each. The fourth failure finds the count at 3 and drops the packet.
        if (data == null) {
            return;
        }
        if (retryFailedPacketCount >= 3) {
            LOGGER.info("[Exception][WCP BIOClientConn][Dropping FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "][" + data.length + "]");
            WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, "drop", actualSize);
            retryFailedPacket = false;
            failedPacket = null;
            retryFailedPacketCount = 0;
            return;
        }
        LOGGER.info("[Exception][WCP BIOClientConn][Storing FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "]");
        WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, "failure", actualSize);
        failedPacket = data;
        retryFailedPacket = true;
        retryFailedPacketCount++;
    }

    /**
     * Closes on purpose: an open socket sends a close frame and ends; otherwise the connection
     * leaves its pool at once.
     */
    @Override
    public void close() throws Exception {
        // manualClose is set first so that the onClose this close causes removes the connection
        // instead of reconnecting. With no open socket, onClose is called here directly for the
        // same result.
        LOGGER.log(Level.INFO, "BIO Conn Closed Manually. poolName={0} sid={1} reason={2}", new Object[]{poolName, sid, closeReason});
        manualClose = true;
        WCPWebSocketV13 socket = ws;
        if (socket != null && socket.isOpen()) {
            socket.close();
        } else {
            onClose();
        }
    }

    @Override
    public void setManualClose() {
        // Sets only the flag: the next reconnect is skipped, and poll closes the socket once it
        // gets past acks and pending packets.
        manualClose = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isAckQueueEmpty() {
        return ackQueue.isEmpty();
    }

    /**
     * These three only flip the flag. Unlike control 2, they do not call resumeWrite on the
     * socket.
     */
    protected void pauseDataStream() {
        isPaused = true;
    }

    protected void startDataStream() {
        isPaused = false;
    }

    protected void resumeDataStream() {
        isPaused = false;
    }

    public void punchWCPDataSizeStats(long dataSize, String status) {
        WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, status, dataSize);
    }

    protected String getAccessToken() {
        return connPool.getAccessToken();
    }

    @Override
    public String getPoolName() {
        return poolName;
    }

    /**
     * True only if onConnect has run since the last onClose and the current socket reports itself
     * open.
     */
    @Override
    public boolean isAlive() {
        WCPWebSocketV13 socket = ws;
        return isOpen && socket != null && socket.isOpen();
    }
}
