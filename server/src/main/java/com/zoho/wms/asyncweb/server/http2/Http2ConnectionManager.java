/*
 * Static helpers that look up HTTP/2 connections and their streams in the shared registry kept by
 * ConnectionManager, casting what it returns to Http2Connection. Stream lookup and removal go
 * through the connection found by ID. The connection map and the active count are rebuilt on each
 * call by filtering the registry down to HTTP/2 entries.
 */
package com.zoho.wms.asyncweb.server.http2;

import com.zoho.wms.asyncweb.server.ConnectionManager;
import com.zoho.wms.asyncweb.server.ProtocolConnection;

import java.util.concurrent.ConcurrentHashMap;

public class Http2ConnectionManager {

    public static Http2Connection getConnection(String http2ConnID) {
        return (Http2Connection) (ConnectionManager.getConnection(http2ConnID));
    }

    public static Http2Stream getStream(String http2ConnID, int streamID) {

        // A null ID or a negative stream ID returns null without touching the registry; the catch
        // below also turns any lookup failure, such as the cast in getConnection, into null.
        if (http2ConnID == null || streamID < 0) {
            return null;
        }

        try {
            Http2Connection connection = getConnection(http2ConnID);

            if (connection != null) {
                return connection.getStream(streamID);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static void removeStream(String http2ConnID, int streamID) {

        Http2Connection http2Conn = getConnection(http2ConnID);

        if (http2Conn != null) {
            http2Conn.removeStream(streamID);
        }

    }

    public static ConcurrentHashMap<String, Http2Connection> getConnectionMap() {

        // Each call builds a new snapshot holding only Http2Connection entries, so later registry
        // changes do not show up in the returned map.
        ConcurrentHashMap<String, Http2Connection> http2ConnectionMap = new ConcurrentHashMap<String, Http2Connection>(10);

        ConcurrentHashMap<String, ProtocolConnection> connectionMap = ConnectionManager.getConnectionMap();

        for (String connectionId : connectionMap.keySet()) {

            ProtocolConnection connection = connectionMap.get(connectionId);

            if ((connection instanceof Http2Connection)) {
                http2ConnectionMap.put(connectionId, ((Http2Connection) connection));
            }
        }

        return http2ConnectionMap;
    }

    public static long getActiveHttp2ConnectionCount() {
        // Counts by building the whole filtered snapshot, so the cost grows with every registered
        // connection, not just HTTP/2 ones.
        return getConnectionMap().size();
    }
}
