/*
 * Maintains one outbound WebSocket connection from this server to a remote WCP server, built from
 * a WebSocketRequest configured by the owning pool. Outgoing data is not written directly:
 * writeData puts byte arrays or packets on the shared BufferedQueue and asks the socket for a
 * write event, and poll later hands back the next frame's bytes. poll serves queued acks first,
 * then a stored failed packet, then the data queue, stamping ids, timing headers and stats on each
 * packet. onClose reconnects after a two-second pause until the pool's maximum retry window has
 * passed or a manual close is requested, then removes the connection from the pool. Control
 * packets pause and resume sending through isPaused.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.nio.NIORequestListener;
import com.adventnet.wms.servercommon.components.net.nio.NIOWriteListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Create for WCP Client-Server Connection
 * Uses Client-Engine(Custom Library)
 * Specific to WCP-NIO Based Client Connection
 */
public class WCPNIOClientConn extends WCPConnection {

    private static final Logger LOGGER = Logger.getLogger(WCPNIOClientConn.class.getName());
    /**
     * Replaced by a new request on every connect() call, including the reconnects started from
     * onClose.
     */
    private WebSocketRequest ws;
    private String poolName = null;
    private int connectionNumber;
    /**
     * Set true only in onConnect; isAlive also requires the underlying request not to be closed.
     */
    private boolean isOpen = false;
    /**
     * Once set it is never cleared here; it makes onClose skip reconnection and makes poll start
     * the close.
     */
    private boolean manualClose = false;
    private NIORequestListener nioListener = null;
    private NIOWriteListener writeListener = null;
    /**
     * Shared queue passed in by the pool; entries are either byte arrays or WCPPacket objects, and
     * byte arrays are only handled when the pool runs in handle-as-ByteBuffer mode.
     */
    private BufferedQueue nioDataQueue = null;
    private AtomicInteger reconnectionRetryCount = new AtomicInteger(0);
    private AtomicInteger connectionErrorCount = new AtomicInteger(0);
    /**
     * -1 means no outage is in progress; onClose records the first close time and onConnect resets
     * it, so the retry window is measured from the first failure of an outage.
     */
    private long retryTime = -1L;
    private long recentPacketSentTime;
    /**
     * A failed frame kept for one more attempt; poll returns it ahead of the data queue while
     * retryFailedPacket is true.
     */
    private byte[] failedPacket = null;
    private boolean retryFailedPacket = false;
    private int retryFailedPacketCount = 0;
    private boolean isPaused = false;
    /**
     * Unbounded queue of acks, drained before the pause check in poll so acks still go out while
     * the data stream is paused.
     */
    private LinkedBlockingQueue<WCPPacket> ackQueue = new LinkedBlockingQueue<>();

    /**
     * Used NIO Clientsocket channels - Method to create WCP Client-Server Connection
     *
     * @param serverType
     * @param remoteServerType
     * @param poolName
     * @param remoteClusterName
     * @param remoteIp
     * @param sid
     * @param connPool
     * @param bq
     * @param connNumber
     * @throws Exception
     */
    public WCPNIOClientConn(String serverType, String remoteServerType, String poolName, String remoteClusterName, String remoteIp, String sid, WCPServerConnPool connPool, BufferedQueue bq, int connNumber) throws Exception {
        super(serverType, remoteServerType, remoteClusterName, remoteIp, 0L, sid, connPool);
        this.connectionNumber = connNumber;
        this.poolName = poolName;
        this.nioDataQueue = bq;
        // Both listeners receive this connection and must exist before connect(), which hands them
        // to the WebSocketRequest.
        this.nioListener = new NIORequestListener(connPool, this);
        this.writeListener = new NIOWriteListener(this);
        // The constructor connects immediately, so a failure of the first connect attempt is
        // thrown from the constructor.
        this.connect();
    }

    /**
     * Creates the basic connection with the specified connetion-scheme
     *
     * @throws Exception
     */
    public void connect() throws Exception {
        // Reset on every attempt, so after a reconnect it reflects the latest connect rather than
        // the first.
        this.connectionTime = System.currentTimeMillis();
        String protocol = "ws://";
        int port = connPool.getPort();
        // With SSL the pool's configured port is ignored and 443 is used.
        if(connPool.isSSLBased()) {
            protocol = "wss://";
            port = 443;
        }
        String source = (remoteClusterName != null) ? remoteClusterName : "Unknown";
        // Cleared so a reason left from an earlier close is not reported for this new attempt.
        this.closeReason = null;
        this.ws = new WebSocketRequest(protocol + remoteIp, port, nioListener, writeListener, connPool.getPoolName());
        if(connPool.isProxyEnabled()) {
            ws.setProxy(connPool.getProxyDomain(), connPool.getProxyPort(), connPool.getProxyUsername(), connPool.getProxyPassword());
        }
        ws.setRequestURI(connPool.getURI());
        ws.setSendBufferSize(connPool.getNIOSendBufferSize());
        ws.setReceiveBufferSize(connPool.getNIOReceiveBufferSize());
        ws.setReadBufferSize(connPool.getNIOReadBufferSize());
        ws.setMaxZeroReadCount(100000);
        // The access token is sent both as a header and as a request parameter.
        ws.addHeader("x-wcp-accesstoken", connPool.getAccessToken(), false);
        ws.addParam("x-wcp-accesstoken", connPool.getAccessToken());
        ws.addParam("rst", serverType);
        ws.addParam("source", source);
        ws.addParam("sid", sid.trim());
        ws.addParam("pname", connPool.getPoolName());
        ws.addParam("sourcecluster", DC.getCluster());
        ws.addParam("context", connPool.getContext());
        ws.setPingInterval(5);
        ws.invokePingFrame(true);
        ws.connect();
    }

    /**
     * On Connect - function called after connected
     */
    @Override
    public void onConnect() {
        isOpen = true;
        isPaused = false;
        retryTime = -1;
        // Clears any pool-wide pause that a control packet may have left in place before the
        // disconnect.
        connPool.resumeDataStream();
        addConnStats("conn_onconnect", "client-onconnect");
        // A fresh counter, so getReconnectionRetryCount counts only attempts since the latest
        // successful connect.
        reconnectionRetryCount = new AtomicInteger(0);
        LOGGER.info("[WCP][New NIO Client Connection Established][" + poolName + "][" + remoteIp + "][" + sid + "][" + connectionNumber + "][" + connPool.getConnectionCount(remoteIp) + "]");
    }

    /**
     * To get the message data which it's received
     */
    @Override
    public void onMessage(byte[] data) {
        // this is not applicable for client nio connection
    }

    /**
     * Method which does actual writing in respect to client connection
     *
     * @param data
     * @return
     * @throws Exception
     */
    @Override
    public boolean writeData(byte[] data) throws Exception {
        // Returns true as soon as the data is queued; the actual send happens later, when poll
        // dequeues it after the requested write event.
        nioDataQueue.add(data);
        ws.registerWrite();
        return true;
    }

    /**
     * Method which does actual writing in respect to client connection
     *
     * @param packet
     * @return
     * @throws Exception
     */
    @Override
    public boolean writeData(WCPPacket packet) throws Exception {
        nioDataQueue.add(packet);
        ws.registerWrite();
        return true;
    }

    /**
     * Used register the Write Listener with the respective Write Events
     *
     * @throws Exception
     */
    @Override
    public void registerWrite() throws Exception {
        ws.registerWrite();
    }

    /**
     * Used poll the Packet Data per Connection
     *
     * @return
     */
    public byte[] poll() {
        WCPPacket packet = null;
        try {
            // Acks take priority over everything else, including a paused stream and a pending
            // failed packet.
            packet = ackQueue.poll();
            if(packet != null) {
                recentPacketSentTime = System.currentTimeMillis();
                int payLoadType = packet.getPayLoadType();
                switch(payLoadType) {
                    // Only these payload types are accepted as acks; any other ack is counted as
                    // an error and returns null, so it is dequeued and not sent.
                    case 3: case 4:
                    case 5: case 8:
                    case 10: case 13:
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_sent");
                        WCPUtil.printDebugLogs("[Ack Sent][" + poolName + "][" + remoteIp + "][" + sid + "][" + packet.getPacketId() + "][" + packet.getPayLoadType() + "]");
                        return packet.getCompletePacketData();
                    default :
                            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT.getErrorCode(), 1L);
                            WCPStats.addErrorStats("INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT", "[packetType : "+packet.getPacketType()+"][payloadType : "+payLoadType+"]");
                            LOGGER.info("WCPERR--> Invalid ack_packetType sent in client. ack_packetType=" + (WCPPacketTypes.isValidPacketType(payLoadType) ? WCPConstants.PacketType.getPacketTypeString(payLoadType) : payLoadType));
                            return null;
                }
            }
            if(isPaused) {
                return null;
            }
            // Flags are cleared before returning, so a repeated failure has to be stored again
            // through storeFailedPacket to be retried.
            if(retryFailedPacket && (failedPacket != null)) {
                byte[] data = failedPacket;
                retryFailedPacket = false;
                failedPacket = null;
                LOGGER.severe("[WCP NIOClientConn - Retrying FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "]");
                return data;
            }
            // Reached only when no retry is pending, so the count is reset once a retried frame
            // has gone out. Example: if each failure is stored before poll runs again, stores one
            // to three raise the count to 3 and the fourth store drops the frame, giving one send
            // plus three retries.
            retryFailedPacketCount = 0;
            // A pending manual close is handled on the polling path: onClose sees manualClose,
            // removes the connection from the pool and closes the request.
            if (manualClose) {
                LOGGER.info("[WCP NIOClientConn - WSRequest Closing][" + poolName + "][" + remoteIp + "][" + sid + "]");
                onClose();
                return null;
            }
            // In this mode raw byte arrays get their packet id and time written in place;
            // ByteBuffer.wrap shares the array, so the returned bytes are the same array that was
            // queued.
            if(connPool.isHandleAsBB()) {
                Object obj = nioDataQueue.poll(0L);
                if(obj != null) {
                    if(obj instanceof byte[]) {
                        byte[] data = (byte[])obj;
                        ByteBuffer bb = ByteBuffer.wrap(data);
                        int packetType = WCPPacketizer.getPacketType(bb);
                        WCPPacketizer.setPacketInfoOnIDBPacket(bb, packetId.incrementAndGet(), 0L, System.currentTimeMillis());
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packetType), "msg_sent");
                        return bb.array();
                    }
                    // Queue entries that are not byte arrays are treated as packets and take the
                    // normal path below.
                    packet = (WCPPacket) obj;
                }
            } else {
                packet = (WCPPacket) nioDataQueue.poll(0L);
            }
            if(packet == null) {
                return null;
            }
            long currTime = System.currentTimeMillis();
            long pcktId = packetId.incrementAndGet();
            // Header value is the time spent in the queue; queued at 1000 ms and polled at 1250 ms
            // gives "250".
            packet.addHeader("x-bq-intime", Long.toString(currTime - packet.getQueueInTime()));
            packet.setPacketId(pcktId);
            packet.setQTime(System.currentTimeMillis() - packet.getQueueInTime());
            packet.setNetInTime(System.currentTimeMillis());
            recentPacketSentTime = System.currentTimeMillis();
            packet.addHeader("time", Long.toString(currTime));
            switch(packet.getPacketType()) {
                case 1:
                case 6:
                case 9:
                case 10:
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), "msg_sent");
                        break;
                case 7 :
                        // Request ids are prefixed with cluster, address and sid, so "42" becomes
                        // "C@H@S@42" and names this connection; a missing header is appended as
                        // "null" by string concatenation.
                        String reqid = packet.getHeader("reqid");
                        reqid = remoteClusterName + "@" + remoteIp + "@" + sid + "@" + reqid;
                        packet.addHeader("reqid", reqid);
                        WCPStats.addWCPClientData(serverType, remoteServerType, poolName, remoteIp, "request", "msg_sent");
                        break;
                // Unsupported packet types are counted as errors and return null, so the packet is
                // dequeued and not sent.
                default :
                        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_SENT_FROM_CLIENT.getErrorCode(), 1L);
                        WCPStats.addErrorStats("INVALID_PACKET_TYPE_SENT_FROM_CLIENT", "[packetType : "+packet.getPacketType()+"]");
                        LOGGER.info("WCPERR--> Invalid packetType sent in client. packetType=" + (WCPPacketTypes.isValidPacketType(packet.getPacketType()) ? WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()) : packet.getPacketType()));
                        return null;
            }
            byte[] data = packet.getCompletePacketData();
            // Size stats are taken after serialization, from the length of the complete packet
            // bytes.
            WCPStats.addWCPClientDataSize(connPool.getURI(), serverType, remoteServerType, remoteClusterName, poolName, remoteIp, WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()), data.length);
            packet = null;
            return data;
        }
        catch(Exception ex) {
            // Exceptions are recorded and turned into null, which leaves nothing to write for this
            // call.
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.EXCEPION_IN_NIO_POLL.getErrorCode(), 1L);
            LOGGER.log(Level.SEVERE, "[Exception - WCP NIOLientConn.Poll][" + poolName + "][" + remoteIp + "][" + sid + "]", ex);
            return null;
        }
    }

    /**
     * On Close - Listener function called when the connection is closed
     */
    @Override
    public void onClose() {
        isOpen = false;
        try {
            // Only the first close of an outage sets the time. Example: with a 60000 ms maximum
            // and the first close at t=0, closes up to t=59999 reconnect and a later close removes
            // the connection.
            if(retryTime == -1) {
                retryTime = System.currentTimeMillis();
            }
            addConnStats("conn_onclose", closeReason);
            if(!manualClose && (System.currentTimeMillis() - retryTime) < WCPConfManager.getWCPMaxRetryTime()) {
                try {
                    try {
                        // Blocks the calling thread for two seconds before reconnecting.
                        Thread.sleep(2000L);
                    }
                    catch(Exception e) {
                    }
                    LOGGER.info("[WCP NIO ClientConnection - Reconnecting][" + poolName + "][" + remoteIp + "][" + sid + "]");
                    WCPStats.addWCPConnReconnect(serverType, remoteServerType, poolName, remoteIp);
                    // connect() builds a new WebSocketRequest; if it throws, the failure is only
                    // recorded and logged here.
                    connect();
                }
                catch(Exception e) {
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.NIO_RECONNECTION_FAILED.getErrorCode(), 1L);
                    WCPStats.addErrorStats("RECONNECTION_FAILED", "[remoteIP : "+remoteIp+"][poolName : "+poolName+"][sid : "+sid+"][exception : "+e.getMessage()+"]");
                    WCPUtil.printDebugLogs("[Exception][WCP NIO ClientConnection - Reconnecting][" + poolName + "][" + remoteIp + "][" + sid + "][" + e.getMessage() + "]", e);
                }
            }
            else {
                // Taken after a manual close or once the retry window has run out.
                connPool.removeConnFromPool(remoteIp, sid);
                ws.close();
            }
            LOGGER.info("[WCP][NIO Client Connection Closed][" + poolName + "][" + remoteIp + "][" + sid + "][" + connectionNumber + "][" + connPool.getConnectionCount(remoteIp) + "]");
        }
        catch(Exception ex) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.ON_CLOSE_FAILED.getErrorCode(), 1L);
            WCPStats.addErrorStats("ON_CLOSE_FAILED", "[remoteIP : "+remoteIp+"][poolName : "+poolName+"][sid : "+sid+"][exception : "+ex.getMessage()+"]");
            LOGGER.log(Level.SEVERE, "[Exception][WCP NIO ClientConn - onClose][" + poolName + "][" + remoteIp + "][" + sid +"]", ex);
        }
    }

    /**
     * Used to maintain the failure packet
     *
     * @param data
     * @param actual_size
     * @param ex
     */
    public void storeFailedPacket(byte[] data, long actual_size, Exception ex) {
        // Once three retries have been stored, the next failure drops the frame and resets all
        // retry state.
        if(retryFailedPacketCount >= 3) {
            LOGGER.info("[Exception][WCP NIOClientConn][Dropping FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "][" + data.length + "]");
            WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, "drop", actual_size);
            retryFailedPacket = false;
            failedPacket = null;
            retryFailedPacketCount = 0;
            return;
        }
        LOGGER.info("[Exception][WCP NIOClientConn][Storing FailedPacket][" + poolName + "][" + remoteIp + "][" + sid + "][" + ex.getMessage() + "]");
        WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, "failure", actual_size);
        // Only one frame is kept; storing a new one replaces any earlier failed frame.
        failedPacket = data;
        retryFailedPacket = true;
        retryFailedPacketCount++;
    }

    /**
     * Closes the Specified WebSocketRequest connection
     *
     * @throws Exception
     */
    @Override
    public void close() throws Exception {
        // Prints the current stack trace to standard error on each manual close.
        Thread.dumpStack();
        LOGGER.log(Level.INFO, "NIO Conn Closee Manually. poolName={0} sid={1}=", new Object[]{poolName, sid});
        // Must be set before onClose so that it takes the removal branch instead of reconnecting.
        manualClose = true;
        onClose();
    }

    /**
     * Handles a control packet action: pause or resume the data stream
     *
     * @param action
     * @throws InterruptedException
     */
    public void processControlPacket(int action) throws InterruptedException {
        // Action 1 pauses and action 2 resumes both the pool's stream and this connection; actions
        // 3 and 4 are accepted and do nothing, and any other value is only logged.
        switch(action) {
            case 1 : connPool.pauseDataStream();
                    isPaused = true;
                    break;
            case 2 :
                    connPool.resumeDataStream();
                    isPaused = false;
                    break;
            case 3 : break;
            case 4 : break;
            default : LOGGER.info("HB--> WCPControl-INVALID ACTION, action=" + action);
        }
    }

    /**
     * Sends the ack per connection packet
     *
     * @param packetId
     * @param packetType
     * @throws Exception
     */
    public void sendAck(long packetId, int packetType) throws Exception {
        // Builds a packet of type 2 whose payload type is the acknowledged packet's type; poll
        // checks that payload type against its allowed list before sending.
        WCPPacket ackPacket = WCPPacketizer.getPacketFromData(packetId, 2, packetType);
        // put never blocks on this unbounded queue; the registered write event leads poll to send
        // the ack first.
        ackQueue.put(ackPacket);
        registerWrite();
    }

    /**
     * Returns the pool name of this connection
     *
     * @return
     */
    @Override
    public String getPoolName() {
        return poolName;
    }

    /**
     * To update the WCP Data Stats Info
     *
     * @param dataSize
     * @param status
     */
    public void punchWCPDataSizeStats(long dataSize, String status) {
        WCPStats.addWCPDataSizeStats(serverType, remoteServerType, poolName, remoteIp, status, dataSize);
    }

    /**
     * To get the Access Token String
     *
     * @return
     */
    protected String getAccessToken() {
        return connPool.getAccessToken();
    }

    /**
     * To get the manual close of connection status
     *
     * @return
     */
    public boolean isManualClose() {
        return manualClose;
    }

    /**
     * To increment the ReconnectionRetry count
     *
     * @return
     */
    public int getReconnectionRetryCount() {
        // Increments on every call despite the getter name and returns the new count since the
        // latest onConnect.
        return reconnectionRetryCount.incrementAndGet();
    }

    /**
     * To increment the ConnectionError count
     *
     * @return
     */
    public int getConnectionErrorCount() {
        // Increments on every call; nothing in this class resets it.
        return connectionErrorCount.incrementAndGet();
    }

    /**
     * To get the current status of connection
     *
     * @return
     */
    @Override
    public boolean isAlive() {
        // Needs both this flag and an open request, so a request closed underneath still reports
        // not alive.
        return isOpen && !this.isClosed();
    }

    /**
     * Whether the underlying WebSocketRequest is closed
     *
     * @return
     */
    public boolean isClosed() {
        return ws.isClosed();
    }

    /**
     * To set the connection status if is alive explicitly by specified boolean
     *
     * @param isAlive
     */
    public void setIsAlive(boolean isAlive) {
        // Changes only the flag; the underlying request is not opened or closed.
        isOpen = isAlive;
    }

    /**
     * Control packet pause the datastream
     */
    protected void pauseDataStream() {
        // Affects only this connection, unlike processControlPacket, which also pauses the pool.
        isPaused = true;
    }

    /**
     * Control packet resume the datastream
     */
    protected void resumeDataStream() {
        isPaused = false;
    }

    /**
     * Marks the connection as manually closed
     */
    @Override
    public void setManualClose() {
        // Only sets the flag; the close itself happens when poll next runs and calls onClose.
        manualClose=true;
    }

}
