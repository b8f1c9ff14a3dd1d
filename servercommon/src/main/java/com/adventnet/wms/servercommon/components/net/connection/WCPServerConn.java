package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPARModule;
import com.adventnet.wms.servercommon.components.net.WCPSessionInfo;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.wms.asyncweb.server.http.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The listening side of one WCP session: a client pool's WebSocket to this server's WCP endpoint
 * (WCPServerServlet). Every packet that comes in is acked (types 1, 6, 7, 9) and handed to
 * WCPSessionManager with the session's details in WCPThreadLocal; writeData sends a packet as one
 * frame: binary for an NIO client, text for a blocking client (WCPWebSocketV13 reads only text
 * frames). While the client holds (its "." frame) writes wait until its "," frame.
 */
public class WCPServerConn extends WCPConnection {

    private static final Logger LOGGER = Logger.getLogger(WCPServerConn.class.getName());

    private final HttpResponse response;
    private final WCPConstants.ClientType clientType;
    private final String uri;
    private final String reqSource;
    private final String source;
    private final String poolName;
    private final String context;
    private final String apiName;
    private final String setup;
    private final boolean binaryFrames;
    private volatile boolean open = true;
    private boolean held = false;
    private final ArrayList<byte[]> heldFrames = new ArrayList<byte[]>();

    /**
     * @param source the client's cluster, or apiName-prd-setup for an API client
     * @param remoteServerType the client's server type (its prd for an API client)
     */
    public WCPServerConn(HttpResponse response, WCPConstants.ClientType clientType, String reqSource, String source, String remoteServerType, String remoteClusterName,
            String ip, String poolName, String context, String sid, String apiName, String setup, boolean binaryFrames) {
        super(DC.getServertype(), remoteServerType, remoteClusterName, ip, 0L, sid, null);
        this.response = response;
        this.clientType = clientType;
        this.uri = clientType.getURI();
        this.reqSource = reqSource;
        this.source = source;
        this.poolName = poolName;
        this.context = context;
        this.apiName = apiName;
        this.setup = setup;
        this.binaryFrames = binaryFrames;
    }

    public String getURI() {
        return uri;
    }

    public String getReqSource() {
        return reqSource;
    }

    public String getSource() {
        return source;
    }

    public String getContext() {
        return context;
    }

    @Override
    public String getPoolName() {
        return poolName;
    }

    @Override
    public void onConnect() {
        addConnStats("conn_onconnect", "server-onconnect");
        LOGGER.info("[WCP][New Server Session][" + reqSource + "][" + sid + "][binary=" + binaryFrames + "]");
    }

    @Override
    public boolean isAlive() {
        return open;
    }

    @Override
    public boolean writeData(WCPPacket packet) throws Exception {
        // an ack keeps the id of the packet it acks
        if (packet.getPacketType() != 2) {
            packet.setPacketId(getAndIncrementMsgID());
            packet.setNetInTime(System.currentTimeMillis());
        }
        byte[] data = packet.getCompletePacketData();
        if (packet.getPacketType() != 2) {
            WCPStats.addWCPServerData(uri, serverType, remoteServerType, DC.getCluster(), remoteClusterName, context, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), "msg_sent");
            WCPStats.addWCPServerDataSize(uri, serverType, remoteServerType, DC.getCluster(), remoteClusterName, context, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), data.length);
        }
        return writeData(data);
    }

    @Override
    public synchronized boolean writeData(byte[] data) throws Exception {
        if (!open) {
            throw new IOException("WCP session closed. sid=" + sid + " remoteIp=" + remoteIp);
        }
        if (held) {
            heldFrames.add(data);
            return true;
        }
        writeFrame(data);
        return true;
    }

    private void writeFrame(byte[] data) throws IOException {
        try {
            if (binaryFrames) {
                response.write(data);
            } else {
                response.writeText(data);
            }
        } catch (IOException ex) {
            open = false;
            throw ex;
        }
    }

    /**
     * The client's 1-byte frames: "-" keeps the session alive and is answered with "-" in a binary
     * frame (which the client reads, so its read does not time out, and drops), "." holds and ","
     * resumes what this side writes.
     */
    private synchronized boolean handleSignal(byte[] data) throws IOException {
        if (data.length != 1) {
            return false;
        }
        switch (data[0]) {
            case '-':
                response.write(data);
                return true;
            case '.':
                held = true;
                return true;
            case ',':
                held = false;
                for (byte[] frame : heldFrames) {
                    writeFrame(frame);
                }
                heldFrames.clear();
                return true;
            default:
                return false;
        }
    }

    /**
     * One message of the client (on the WCPIsolationHandler's threads, or the web server's).
     */
    @Override
    public void onMessage(byte[] data) {
        try {
            if (data == null || handleSignal(data)) {
                return;
            }
            WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
            if (packet == null) {
                LOGGER.log(Level.INFO, "WCPERR--> Not a WCP packet. sid={0} remoteIp={1} length={2}", new Object[]{sid, remoteIp, data.length});
                return;
            }
            WCPSessionInfo info = new WCPSessionInfo();
            if (clientType == WCPConstants.ClientType.API) {
                info.setAPISessionInfo(clientType, remoteServerType, apiName, setup, poolName, context, remoteIp);
            } else {
                info.setServerSessionInfo(clientType, remoteServerType, remoteClusterName, poolName, context, remoteIp);
            }
            WCPThreadLocal.setSessionInfo(info);
            try {
                handlePacket(packet, data.length, context, remoteIp + ":" + sid);
            } finally {
                WCPSessionManager.clearCVMismatch();
                WCPThreadLocal.clear();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Exception - WCPServerConn.onMessage][" + reqSource + "][" + sid + "]", ex);
        }
    }

    private void handlePacket(WCPPacket packet, int size, String context, String source) throws Exception {
        int type = packet.getPacketType();
        Hashtable<String, String> headers = packet.getHeaderAsTable();
        String typeName = WCPPacketTypes.isValidPacketType(type) ? WCPConstants.PacketType.getPacketTypeString(type) : String.valueOf(type);
        if (type == 2) {
            handleAck(packet);
            return;
        }
        WCPStats.addWCPServerData(uri, serverType, remoteServerType, DC.getCluster(), remoteClusterName, context, remoteIp, typeName, "msg_received", headers);
        WCPStats.addWCPServerDataSize(uri, serverType, remoteServerType, DC.getCluster(), remoteClusterName, context, remoteIp, typeName, size);
        String clientVersion = headers.get("x-cluster-version");
        if (clientVersion != null) {
            String version = DistributionManager.getClusterVersion(DC.getCluster());
            if (!clientVersion.equals(version)) {
                WCPSessionManager.setCVMismatch();
                WCPStats.addWCPCVMismatch(DC.getCluster(), clientVersion, version);
            }
        }
        switch (type) {
            case 1:
                sendAck(packet);
                WCPSessionManager.processDataPackets(context, source, packet.getPayLoadType(), packet.getPayLoadData(), headers);
                break;
            case 6:
                sendAck(packet);
                WCPSessionManager.handleForward(context, source, packet.getPayLoadType(), headers, packet.getPayLoadData());
                break;
            case 7:
                sendAck(packet);
                WCPSessionManager.handleWCPRequest(uri, reqSource, remoteServerType, remoteIp, headers, sid, packet.getPayLoadData());
                break;
            case 9:
                // A packet of another DC, passed on by the relay: the whole inner packet is the
                // payload, handled on this session for the context it is sent to; its source
                // ends with the sender's ip:event id, so a notify goes back as type 13 with them.
                sendAck(packet);
                WCPPacket inner = WCPPacketizer.getDataFromPacket(packet.getPayLoadData());
                if (inner != null && inner.getPacketType() != 9) {
                    String destContext = headers.get("x-req-dest-context");
                    handlePacket(inner, packet.getPayloadDataLength(), (destContext == null) ? context : destContext,
                            remoteIp + ":" + sid + ":" + inner.getHeader("x-req-source-ip") + ":" + inner.getHeader("x-idb-event-id"));
                } else {
                    LOGGER.log(Level.INFO, "WCPERR--> Invalid idb-data packet. sid={0} remoteIp={1}", new Object[]{sid, remoteIp});
                }
                break;
            case 15:
                WCPSessionManager.receiveCBResponse(headers.get("reqid"), packet);
                break;
            default:
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_RECEIVED_IN_SERVER.getErrorCode(), 1);
                WCPStats.addErrorStats("INVALID_PACKET_TYPE_RECEIVED_IN_SERVER", "[packetType : " + type + "]");
                LOGGER.info("WCPERR--> Invalid packetType received in server. packetType=" + typeName + " sid=" + sid);
        }
    }

    private void sendAck(WCPPacket packet) throws Exception {
        WCPPacket ack = WCPPacketizer.getPacketFromData(packet.getPacketId(), 2, packet.getPacketType());
        // The ack carries back the client's send time, from which the client takes the RTT.
        ack.setNetInTime(packet.getNetInTime());
        writeData(ack);
    }

    /**
     * The client acked a packet of this side; an ack of a control packet counts for the AR
     * module's pause.
     */
    private void handleAck(WCPPacket packet) {
        int ackedType = packet.getPayLoadType();
        if (ackedType == 5) {
            WCPARModule.removeControlAck(sid);
        }
        String typeName = WCPPacketTypes.isValidPacketType(ackedType) ? WCPConstants.PacketType.getPacketTypeString(ackedType) : String.valueOf(ackedType);
        WCPStats.addWCPServerData(uri, serverType, remoteServerType, DC.getCluster(), remoteClusterName, context, remoteIp, typeName, "ack_received");
        if (packet.getNetInTime() > 0) {
            WCPStats.addWCPServerRTT(serverType, remoteServerType, context, remoteIp, typeName, System.currentTimeMillis() - packet.getNetInTime());
        }
    }

    /**
     * The socket is gone: the session leaves WCPSessionManager.
     */
    @Override
    public void onClose() {
        open = false;
        addConnStats("conn_onclose", closeReason);
        try {
            if (WCPSessionManager.getConnection(sid) == this) {
                WCPSessionManager.unRegisterStream(reqSource, uri, source, remoteIp, poolName, context, sid);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Exception - WCPServerConn.onClose][" + reqSource + "][" + sid + "]", ex);
        }
    }

    @Override
    public void close() throws Exception {
        setCloseReason("server-close");
        open = false;
        response.close();
    }
}
