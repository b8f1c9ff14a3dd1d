/*
 * Streams a file's bytes to a remote FTS endpoint over one chunked HTTP request. The constructors
 * build an HttpConnection carrying the stream id and the serialized RemoteFile as headers, and
 * route it through the configured proxy when ProxyConfManager has a host. connect() opens the
 * streaming connection, writeChunkData() sends bytes, close() ends the body and reads the status
 * code, and getResponseData() reads the reply. Calls must come in that order, since os and urlConn
 * stay null until connect() succeeds.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.proxy.ProxyConfManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTUrlConnection {

	private static final Logger LOGGER = Logger.getLogger(FTUrlConnection.class.getName());
	/**
	 * Port used by the constructor that takes no port.
	 */
	private static final int PORT = 7070;
	private String host = null;
	private HttpConnection con = null;
	private HttpURLConnection urlConn = null;
	private OutputStream os = null;
	private String streamId = null;

	private FTStatus status = null;
	private RemoteFile remoteFile = null;
	/**
	 * Used only to name the mode in error stats; the constructor sets it from the request path.
	 */
	private int streamMode = FTSConstants.STREAM_MODE.PUT;
	private Proxy proxy = null;
	private int port = PORT;
	/**
	 * Shared by all instances so the JVM-wide default Authenticator is installed once; if
	 * installing it throws, it stays false and a later setProxy() tries again.
	 */
	private static boolean initProxyAuthenticator = false;

	public FTUrlConnection(String host, RemoteFile remoteFile, long dataSize, String streamId) throws Exception {
		this(host, PORT, remoteFile, dataSize, streamId);
	}

	public FTUrlConnection(String host, int port, RemoteFile remoteFile, long dataSize, String streamId) throws Exception {
		this(host, port, "/ftsput", remoteFile, dataSize, streamId);
	}

	public FTUrlConnection(String host, int port, String path, RemoteFile remoteFile, long dataSize, String streamId) throws Exception {
		this.host = host;
		this.port = port;
		this.remoteFile = remoteFile;
		this.streamId = streamId;
		this.remoteFile = remoteFile;
		this.status = FTS.getFTStatus(streamId);
		// The path "/ftsput" means PUT and any other path means GET, so the two shorter
		// constructors always make a PUT stream.
		this.streamMode = "/ftsput".equals(path) ? FTSConstants.STREAM_MODE.PUT : FTSConstants.STREAM_MODE.GET;
		boolean isValidIp = WCPUtil.isValidIPAddress(host);
		if (isValidIp) {
			con = new HttpConnection("http://" + host + ":" + port + path, 180000, 5000);
		} else {
			con = new HttpConnection("https://" + host + ":" + port + path, 180000, 5000);
		}
		con.addHeader("x-streammode", "1");
		con.addHeader("Transfer-Encoding", "Chunked");
		con.addHeader("Content-Length", String.valueOf(dataSize));
		// The body is the file's bytes, not a form (which the HTTP client would claim by default).
		con.addHeader("Content-Type", "application/octet-stream");
		con.addHeader("streamid", streamId);
		con.addHeader("remotefile", HttpDataWraper.getString(remoteFile));
		// The stream goes through the proxy of the admin's _proxyconf when one is set.
		if (ProxyConfManager.getHost() != null) {
			// An IOException from resolving the proxy host escapes the constructor.
			setProxy();
		}
	}

	
	
	public void connect() throws WMSException, IOException {
		// Both failure branches log the error, count it in StatsDB and FTStats, and rethrow the
		// same exception, so the FTStatus text is only updated on success.
		try {
			urlConn = con.getChunkedStreamingConnection(true);
			this.os = urlConn.getOutputStream();
		} catch (WMSException e) {
			LOGGER.log(Level.SEVERE, "WMSException in FTUrlConnection connect. remoteIp=" + host + " port=" + port +" streamId=" + streamId +"remoteFile=" + remoteFile, e);
			StatsDB.recordError(ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.WMSEXCEPTION_IN_FTURL_CONNECTION.getErrorCode(), 1L);
			FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(this.streamMode), "WMSEXCEPTION_IN_FTURL_CONNECTION", "Client", this.streamId);
			throw e;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "IOException in FTUrlConnection connect. remoteIp=" + host + " port=" + port + " streamId=" + streamId +"remoteFile=" + remoteFile, e);
			StatsDB.recordError(ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.IOEXCEPTION_IN_FTURL_CONNECTION.getErrorCode(), 1L);
			FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(this.streamMode), "IOEXCEPTION_IN_FTURL_CONNECTION", "Client", this.streamId);
			throw e;
		}
		LOGGER.log(Level.INFO, "FTUrlConnection Establised successfully. host={0} port={1} streamId={2} remoteFile={3}", new Object[] {host, port, streamId, remoteFile});
		setStatus("URL Connection Made");
	}

	
	private void setStatus(String msg) {
		if (status != null) {
			status.setStatus(msg);
		}
	}
	
	
	public void writeChunkData(byte[] data) throws IOException {
		// Needs connect() first, as os is null until then; each call writes the whole array and
		// flushes it.
		os.write(data, 0, data.length);
		os.flush();
	}

	
	public void close() throws Exception {
		// The body is closed before the response code is asked for; a code other than 200 is only
		// logged, and close() still returns normally.
		os.close();
		int responseCode = -1;
		responseCode = urlConn.getResponseCode();
		if (responseCode != 200) {
			LOGGER.log(Level.WARNING, "Invalid respose code received. remoteIp={0} responseCode={1} resData={2}", new Object[] {host, responseCode, urlConn.getResponseMessage()});
		}
	}

	
	public String getResponseData() throws IOException, Exception {
		try {
			// Read after close(); a failure is logged with the host and remote file, then
			// rethrown.
			return convertIputStreamToString(urlConn.getInputStream());
		}  catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while convertIputStreamToString. remoteIp="+host+" remoteFile="+remoteFile, e);
			throw e;
		}	
	}

	
	private static String convertIputStreamToString(InputStream inputStream) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		// Collects 1024 bytes at a time until end of stream and decodes the whole body as UTF-8 at
		// the end, so a multi-byte character split across reads still decodes.
		while ((length = inputStream.read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}
		return result.toString("UTF-8");
	}

	
	public String getStreamId() {
		return this.streamId;
	}

	
	public void addHeader(String key, String value) throws Exception {
		// Every constructor that returns sets con, so this check does not trip for a built object.
		if (this.con == null) {
			throw new Exception("Connection is null");
		}
		this.con.addHeader(key, value);
	}
	
	
	/**
	 * Set proxy information with authentication
	 * @throws IOException
	 */
	public void setProxy() throws IOException {
		initProxyAuthenticatorForFTS();
		// The configured proxy host is resolved here, so a name that does not resolve fails with
		// UnknownHostException.
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(ProxyConfManager.getHost()), ProxyConfManager.getPort()));
		this.con.setProxy(proxy);
		LOGGER.log(Level.INFO, "FTS--> Set Proxy for FTUrlConnection.  proxyHost={0} proxyPort={1} proxyUsername={2}", new Object[] {ProxyConfManager.getHost(), ProxyConfManager.getPort(), ProxyConfManager.getUserName()});
	}
	
	private static void initProxyAuthenticatorForFTS() {
		if (!initProxyAuthenticator) {
			try {
				LOGGER.log(Level.WARNING, "HB initProxyAuthenticatorForFTS--> proxyHost={0} proxyPort={1} proxyUsername={2}", new Object[] {ProxyConfManager.getHost(), ProxyConfManager.getPort(), ProxyConfManager.getUserName()});
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// Answers only proxy challenges, so a server asking for credentials gets
						// none; the user name and password are read from ProxyConfManager at each
						// challenge.
						if (getRequestorType() != Authenticator.RequestorType.PROXY) {
							return null;
						}
						return new PasswordAuthentication(ProxyConfManager.getUserName(), ProxyConfManager.getPassword().toCharArray());
					}
				});
				LOGGER.log(Level.WARNING, "HB initProxyAuthenticatorForFTS END --> proxyHost={0} proxyPort={1} proxyUsername={2}", new Object[] {ProxyConfManager.getHost(), ProxyConfManager.getPort(), ProxyConfManager.getUserName()});
				initProxyAuthenticator = true;
			} catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception while initProxyAuthenticator. proxy username=" + ProxyConfManager.getUserName(), e);
			}
		}
	}
}
