/*
 * Defines the contract between the server and one client connection: incoming bytes arrive through
 * addData, header completion is signalled through onHeaderComplete, and output goes out through
 * writeData with its size set by setOutputDataSize. Subclasses supply socket, address, scheme,
 * SSL, timing, heartbeat and zero-read details. processData, getRequest and getResponse throw
 * UnsupportedOperationException unless a subclass overrides them, and notifyProcessor does nothing
 * by default.
 */
package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.exception.AWSException;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public abstract class ProtocolConnection {

	public abstract void onHeaderComplete() throws AWSException;

	public abstract void addData(ByteBuffer buffer);

	/**
	 * ProtocolDataProcessor calls this on a pool thread for the connection it finds by id. A
	 * subclass that is queued there without overriding it only produces a logged
	 * UnsupportedOperationException on each run.
	 */
	public void processData() throws Exception, IOException, AWSException {
		throw new UnsupportedOperationException("Unimplemented method 'processData'");
	}

	protected abstract void registerConnection();

	protected abstract SelectionKey getSelectionKey();

	public abstract String getClientId();
	
	public abstract AsyncWebClient getClient();

	public abstract String getProtocolType();
	
	/**
	 * The op argument is ignored here, so a call to the base version has no effect.
	 */
	public void notifyProcessor(int op) {}

	public HttpRequest getRequest() {
		throw new UnsupportedOperationException("Unimplemented method 'getRequest'");
	}
	
	public HttpResponse getResponse() {
		throw new UnsupportedOperationException("Unimplemented method 'getResponse'");
	}

	public abstract void writeData(ByteBuffer buffer);

	public abstract void setOutputDataSize(long len);
	
	public abstract int getLocalPort();

	public abstract int getSocketPort();

	public abstract String getRawIPAddress();

	public abstract String getScheme();

	public abstract String getIPAddress();

	public abstract boolean isSSL();

	public abstract void disableAndRemoveFromRequestHeartBeatTracker();
	
	public abstract void enableHearBeatTracker();
	
	public abstract long getInittime();

	public abstract long getTimeTakenForHandshake();

	public abstract int getZeroReadCount() ;

	public abstract void setMaxZeroReadCount(int maxZeroReadCount);

	public abstract int getMaxZeroReadCount();
	
	public abstract boolean isNewConnection();

	public abstract boolean isSecuredAccess();

	public abstract void updateExternalHit(String str);

}
