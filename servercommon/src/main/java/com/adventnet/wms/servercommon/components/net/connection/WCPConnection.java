/*
 * Base type for a WCP connection to a remote server. It holds the peer's IP, cluster and server
 * types, the owning pool, a session id, the connect time and a per-connection packet id counter.
 * The I/O and lifecycle methods are empty defaults: writes return false, isAlive returns false and
 * the average receive time is 0. Subclasses can override these. addConnStats reports connect and
 * close events to WCPStats, together with the connection's lifetime measured from construction.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The Base Class containing common methods that needs to be implemented
 */
public class WCPConnection {

    protected String remoteIp;
    /**
     * Both constructors start this counter at 0; the msgId argument does not seed it.
     */
    protected AtomicLong packetId;
    protected WCPServerConnPool connPool;
    protected String sid;
    /**
     * Captured at construction; addConnStats subtracts it from the current time to get the
     * connection lifetime.
     */
    protected long connectionTime; // in millisec
    /**
     * Stays null until setCloseReason receives a non-null value.
     */
    protected String closeReason = null;

    protected String serverType;
    protected String remoteServerType;
    protected String remoteClusterName;

    public WCPConnection(
            String serverType, String remoteServerType, String remoteClusterName,
            String ip,
            long msgId,
            String sid,
            WCPServerConnPool connPool) {
        this.serverType = serverType;
        this.remoteServerType = remoteServerType;
        this.remoteClusterName = remoteClusterName;

        this.remoteIp = ip;
        this.packetId = new AtomicLong(0L);
        this.sid = sid;
        this.connPool = connPool;
        this.connectionTime = System.currentTimeMillis();
    }

    /* Leaves serverType and remoteServerType unset */
    public WCPConnection(String remoteClusterName,
            String ip,
            long msgId,
            String sid,
            WCPServerConnPool connPool) {
        // With this constructor, stats calls pass null for both server types.
        this.remoteClusterName = remoteClusterName;
        this.remoteIp = ip;
        this.packetId = new AtomicLong(0L);
        this.connPool = connPool;
        this.sid = sid;
        this.connectionTime = System.currentTimeMillis();
    }

    public String getRemoteIP() {
        return remoteIp;
    }

    public String getSID() {
        return sid;
    }

    /**
     * Needs connPool to be non-null; addConnStats instead falls back to "serverconn".
     */
    public String getPoolName() {
        return connPool.getPoolName();
    }

    public String getRemoteClusterName() {
        return remoteClusterName;
    }

    public String getRemoteServerType() {
        return remoteServerType;
    }

    public String getServerType() {
        return serverType;
    }

    public long getAvgMsgRecieveTime() {
        return 0L;
    }

    /**
     * Replacing the pool changes the name that getPoolName and later stats report.
     */
    public void setWCPConnPool(WCPServerConnPool connPool) {
        this.connPool = connPool;
    }

    public void onConnect() {
    }

    public boolean writeData(WCPPacket wcpPacket) throws Exception {
        return false;
    }

    public boolean writeData(byte[] data) throws Exception {
        return false;
    }

    public void registerWrite() throws Exception {
    }

    public void onMessage(byte[] data) {
    }

    public void onClose() {
    }

    public void close() throws Exception {
    }

    /**
     * Returns the current value, then adds one, so the calls yield 0, 1, 2 and so on. The update
     * is atomic, so concurrent callers get distinct ids.
     */
    public long getAndIncrementMsgID() {
        return packetId.getAndIncrement();
    }

    public long getMsgID() {
        // Returns the next id to be handed out without consuming it.
        return packetId.get();
    }

    protected void addConnStats(String status, String reason) {
        // For example, a connection made at 1000 ms and reported at 4500 ms gives a lifetime of
        // 3500.
        long connLife = System.currentTimeMillis() - connectionTime;
        String poolName = (connPool == null) ? "serverconn" : connPool.getPoolName();
        if (reason == null) {
            reason = "object-null";
        }

        try {
            // Only the two known statuses record anything. A null status throws inside the try and
            // is swallowed with any stats error, so a stats failure never interrupts connect or
            // close handling.
            switch (status) {
                case "conn_onconnect":
                    WCPStats.addWCPConnection(serverType, remoteServerType, poolName, remoteIp,
                            "conn_onconnect", "success", reason, connLife);
                    break;
                case "conn_onclose":
                    WCPStats.addWCPConnection(serverType, remoteServerType, poolName, remoteIp,
                            "conn_onclose", "lifetime", reason, connLife);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    public void setCloseReason(String reason) {
        // A null reason is ignored, so the earlier reason is kept; a non-null reason overwrites
        // it.
        if (reason != null) {
            this.closeReason = reason;
        }
    }

    public boolean isAlive() {
        return false;
    }

    public void setManualClose() {
    }
}
