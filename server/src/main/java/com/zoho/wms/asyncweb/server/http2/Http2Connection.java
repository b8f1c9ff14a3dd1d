package com.zoho.wms.asyncweb.server.http2;

import com.zoho.wms.asyncweb.server.ProtocolConnection;

/**
 * Base of an HTTP/2 connection, registered by its id like every protocol connection, with its
 * open streams by stream id. This server has no HTTP/2 protocol handling of its own; a subclass
 * brings it.
 */
public abstract class Http2Connection extends ProtocolConnection {

	public abstract Http2Stream getStream(int streamId);

	public abstract void removeStream(int streamId);
}
