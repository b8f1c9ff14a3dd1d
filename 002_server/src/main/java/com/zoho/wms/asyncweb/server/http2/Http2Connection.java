package com.zoho.wms.asyncweb.server.http2;

import com.zoho.wms.asyncweb.server.ConnectionManager;
import com.zoho.wms.asyncweb.server.ProtocolConnection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of an HTTP/2 connection: registered by its id like every protocol connection, with its
 * open streams by stream id. This server has no HTTP/2 protocol handling of its own; a subclass
 * brings it.
 */
public abstract class Http2Connection extends ProtocolConnection {

	protected final String connId;
	private final ConcurrentHashMap<Integer, Http2Stream> streams = new ConcurrentHashMap<Integer, Http2Stream>();

	protected Http2Connection(String connId) {
		this.connId = connId;
		registerConnection();
	}

	@Override
	protected void registerConnection() {
		ConnectionManager.addConnection(connId, this);
	}

	public void addStream(Http2Stream stream) {
		streams.put(stream.getStreamId(), stream);
	}

	public Http2Stream getStream(int streamId) {
		return streams.get(streamId);
	}

	public void removeStream(int streamId) {
		streams.remove(streamId);
	}

	@Override
	public String getProtocolType() {
		return "h2";
	}
}
