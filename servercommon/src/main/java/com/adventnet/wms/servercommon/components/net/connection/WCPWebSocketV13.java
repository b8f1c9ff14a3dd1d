/*
 * Runs a client-side WebSocket (protocol version 13) over a plain or TLS socket that carries data
 * for a WCPBIOClientConn. connect starts a read thread, which opens the socket, does the HTTP
 * upgrade handshake, starts a write thread and then loops reading frames, passing text payloads to
 * wcpConn.add. The write thread polls wcpConn for outgoing bytes and sends them as masked binary
 * frames. It also sends one-character keepalive frames and turns hold, resume and close requests,
 * which callers set as volatile flags, into frames. Both threads share the socket streams, the
 * status field and the optional permessage-deflate inflater and deflater, and whichever thread
 * ends first runs handleClose once to tear everything down and notify wcpConn.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.common.Base64;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketHandler;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Connect to HyBi version 13
 *
 *
 */
public class WCPWebSocketV13 extends WebSocket
{
    private static Logger logger = Logger.getLogger(WCPWebSocketV13.class.getName());

    private URI uri = null;
    /**
     * Holds the outgoing handshake request; doHandshake and appendHeaderValue replace it with a
     * larger buffer when the request would not fit in 1024 chars.
     */
    private CharBuffer headerBuffer = CharBuffer.allocate(1024);
    /**
     * Cookie header value built by addCookie and sent during the handshake only if at least one
     * cookie was added.
     */
    private String cookie = null;

    private String host = null;
    private int port = -1;
    private boolean isSSL = false;

    /**
     * Volatile because the read thread, the write thread and callers of isOpen, hold and resume
     * all read or change it; values come from the nested Status class.
     */
    private volatile int conStatus = Status.NOT_CONNECTED;

    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;

    private ReadThread readThread;
    private WriteThread writeThread;

    /**
     * Source of the 16-byte handshake key and of the 4-byte mask put on every outgoing frame.
     */
    private Random random = new Random(System.currentTimeMillis());

    private static String newline = "\r\n";
    private static int version = 13;

    //seconds
    private static long pingInterval = 15;

    //compression variables
    private boolean isCompressionEnabled = false;
    /**
     * When true the handshake offers permessage-deflate; compression is used only if the server's
     * reply also names it, which sets isCompressionEnabled.
     */
    private boolean tryCompression = true;
    /**
     * Both are created only after a successful compression negotiation and stay null otherwise;
     * each keeps its state across messages because it is never reset between frames.
     */
    private Inflater inflater = null;
    private Deflater deflater = null;

    /**
     * Requests set by caller threads and consumed by the write thread, which clears each flag once
     * it has built the matching frame.
     */
    private volatile boolean hold_set = false;
    private volatile boolean resume_set = false;
    private volatile boolean close_set = false;

	private WCPBIOClientConn wcpConn;
        
        /**
         * Loop condition of both threads; handleClose sets it first, so a second call returns
         * early and both loops stop at their next check.
         */
        private volatile boolean closed = false;
        /**
         * The condition is waited on by the write thread while wcpConn is paused, and signalled by
         * resumeWrite and signalWrite, which must hold writeLock to do so.
         */
        private ReentrantLock writeLock  = new ReentrantLock();
        private Condition holdwrite = writeLock.newCondition();
        
        //read buffer size
        private int maxdataperread = 1024;
        /**
         * Shared scratch buffer filled by readAndWriteInBAOS; only the read thread uses it, so
         * each chunk is copied into the frame's stream before the next read.
         */
        private byte[] readData = new byte[maxdataperread];

    public WCPWebSocketV13(String url, WCPBIOClientConn wcpConn) throws WMSCommunicationException
    {
        // Offers permessage-deflate by default.
        this(url, wcpConn, true);
    }

    public WCPWebSocketV13(String url, WCPBIOClientConn wcpConn, boolean tryCompression) throws WMSCommunicationException
    {
        super();
        try
        {
            // A URL without a scheme makes getScheme return null, and the resulting exception is
            // rewrapped by the general catch below.
            uri = new URI(url);
			this.wcpConn = wcpConn;
            this.tryCompression = tryCompression;

            // Only ws and wss are accepted; wss selects a TLS socket in doConnect.
            if( ! (uri.getScheme().equals("ws") || uri.getScheme().equals("wss")) )
            {
                throw new WMSCommunicationException("Invalid url");
            }

            isSSL = uri.getScheme().equals("wss");
            port = uri.getPort();
            // getPort gives -1 when the URL has no port, so the scheme's default is used: 443 for
            // wss, 80 for ws.
            if( port == -1 )
            {
                if( isSSL )
                {
                    port = 443;
                }
                else
                {
                    port = 80;
                }
            }
            host = uri.getHost();
            logger.info("GS --> new websocket uri=" + uri);
        }
        catch( URISyntaxException use )
        {
            throw new WMSCommunicationException("Invalid Url");
        }
        catch(Exception ex)
        {
            throw new WMSCommunicationException("Exception : " + ex.getMessage());
        }
    }

    @Override
    public void setHandler(WebSocketHandler callbackHandler)
    {
    }

    /**
     * Joins pairs with "; " in call order, so addCookie("a","1") then addCookie("b","2") gives
     * "a=1; b=2"; nothing is encoded and repeated keys are kept.
     */
    public void addCookie(String key, String value)
    {
        if( cookie != null )
        {
            cookie = cookie + "; " + key + "=" + value;
        }
        else
        {
            cookie = key + "=" + value;
        }
    }

    @Override
    public void connect() throws WMSCommunicationException
    {
        // Acts only from NOT_CONNECTED; nothing in this class sets the status back to that value,
        // so one object connects at most once.
        if( conStatus != Status.NOT_CONNECTED )
        {
            return;
        }

        if( host == null )
        {
            throw new WMSCommunicationException("Invalid host " + host);
        }
        if( port < 0 )
        {
            throw new WMSCommunicationException("Invalid port " + port);
        }

        // All socket setup and the handshake run on the new thread, so connect returns before the
        // connection is open and failures surface through wcpConn.setCloseReason and onClose, not
        // as exceptions here.
        readThread = new ReadThread();
        readThread.start();
    }

	/**
	 * Same checks and start-up as connect.
	 */
	public void reconnect() throws WMSCommunicationException
	{
        if( conStatus != Status.NOT_CONNECTED )
        {
            return;
        }

        if( host == null )
        {
            throw new WMSCommunicationException("Invalid host " + host);
        }
        if( port < 0 )
        {
            throw new WMSCommunicationException("Invalid port " + port);
        }

        readThread = new ReadThread();
        readThread.start();		
	}

    public boolean isOpen()
    {
        // HOLD is not counted as open, so hold cannot be requested again while held.
        return (conStatus == Status.CONNECTED);
    }

    private boolean isHold()
    {
        return (conStatus == Status.HOLD);
    }

    @Override
    public boolean write(String msg) throws WMSCommunicationException
    {
		//wirte not supported
        return true;
    }

    @Override
    public boolean writeBinary(byte[] data) throws WMSCommunicationException
    {
		//write not supported
        return true;
    }

    /**
     * Only records the request; the write thread later sends a "." binary frame and moves the
     * status to HOLD.
     */
    public void hold()
    {
        if( isOpen() )
        {
            hold_set = true;
        }
    }

    /**
     * Only records the request; the write thread later sends a "," binary frame and moves the
     * status back to CONNECTED.
     */
    public void resume()
    {
        if( isHold() )
        {
            resume_set = true;
        }
    }

    /**
     * Only records the request; the write thread sends a close frame, and its exit then runs
     * handleClose.
     */
    @Override
    public void close()
    {
        close_set = true;
    }

    class ReadThread extends Thread
    {
        public ReadThread()
        {
            // Thread name is built from wcpConn's pool name, remote IP and SID.
            this.setName("WCP/" + wcpConn.getPoolName() + "-" + wcpConn.getRemoteIP() + "-" + wcpConn.getSID() + "-ReadThread");
            logger.log(Level.INFO,"HB--> Read Thread Started. ThreadName={0}",Thread.currentThread().getName());
        }

        public void run()
        {
            try
            {
                // The order is fixed: the socket must exist before the handshake writes to it, and
                // the write thread starts only after the handshake, so no data frame can precede
                // the upgrade request.
                doConnect();
                doHandshake();

                conStatus = Status.CONNECTED;

                //create write thread
                writeThread = new WriteThread();
                writeThread.start();

                wcpConn.onConnect();

                while(!closed)
                {
                    // A new ReadFrame per loop pass; readFully blocks until a whole frame has
                    // arrived or the read fails.
                    ReadFrame rf = new ReadFrame();
                    int len = rf.readFully();
                    

                    // The close opcode is checked first because readFully returns 0 for it, which
                    // would otherwise fall into the empty-frame case.
                    if( rf.isCloseFrame() )
                    {
                        conStatus = Status.CLOSED;
                        break;
                    }
                    else if( len < 0 )
                    {
                        conStatus = Status.ERROR;
                        break;
                    }
                    else if( len == 0 )
                    {
                        // Zero means no payload, such as an empty frame or one whose length byte
                        // did not parse; the loop just reads the next frame.
                        continue;
                    }

                    // Only text frames reach wcpConn; binary and other opcodes are read and
                    // dropped.
                    if( rf.isTextFrame() )
                    {
                        wcpConn.add(rf.getData());
                    }

                    rf.clear();
                }
            }
            catch(Exception ex)
            {
                try
                {
                    logger.log(Level.SEVERE, "Read Thread Closed. poolName=" + wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP(),ex);
                    if( wcpConn != null )
                    {
                        wcpConn.setCloseReason(ex.getMessage());
                    }
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE, "Exception in Read Close. poolName=" + wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP(),e);
                }
            }
            catch(Error err)
            {
                logger.log(Level.SEVERE, "ERROR - Read Thread Closed. poolName=" + wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP(),err);
            }
            finally
            {
                // Runs on every exit path, including a received close frame, so the status always
                // ends as ABORTED.
                conStatus = Status.ABORTED;
                logger.log(Level.INFO,"HB--> Read Thread Closed. ThreadName={0}",Thread.currentThread().getName());
                // Also called by the write thread when it ends; the closed flag inside makes only
                // the first call do the work.
                handleClose();
            }
        }
    }

    class WriteThread extends Thread
    {
        public WriteThread()
        {
            this.setName("WCP/" + wcpConn.getPoolName() + "-" + wcpConn.getRemoteIP() + "-" + wcpConn.getSID() + "-WriteThread");
            logger.log(Level.INFO,"HB--> Write Thread Started. ThreadName={0}",Thread.currentThread().getName());
        }
        
        /**
         * Starts at zero, so the first idle pass of the loop sends a keepalive at once.
         */
        private long lastPingTime = 0;

        public void run()
        {
            try
            {
                while(!closed)
                {
                    byte[] data = null;
                    WriteFrame wf = null;
                    try
                    {
                        try
                        {
                            // Pending requests are handled one per pass, in the order hold,
                            // resume, close, before any queued data.
                            if( hold_set )
                            {
                                wf = new WriteFrame(OPCode.BINARY, ".");
                                conStatus = Status.HOLD;
                                hold_set = false;
                            }
                            else if( resume_set )
                            {
                                wf = new WriteFrame(OPCode.BINARY, ",");
                                conStatus = Status.CONNECTED;
                                resume_set = false;
                            }
                            else if( close_set )
                            {
                                wf = new WriteFrame(OPCode.CLOSE, "");
                                close_set = false;
                            }
                            else
                            {
                                // A short 100 ms poll first, then a wait of up to pingInterval (15
                                // 000 ms) when nothing was queued.
                                data = wcpConn.poll(100);
                                if( data == null )
                                {
                                    data = wcpConn.poll(pingInterval * 1000);
                                }
                                
                                if( data != null)
                                    wf = new WriteFrame(OPCode.BINARY, data);
                            }
                        }
                        catch(Exception e)
                        {
                            // A frame that fails to build is logged and skipped; wf stays null, so
                            // the pass is treated as idle.
                            logger.fine("[Exception - creating new WriteFrame]["+e.getMessage()+"]");
                        }

                        // Idle and not held: a "-" binary frame is sent when more than 15 s have
                        // passed since the last one, e.g. a last ping at 10 000 ms and a current
                        // time of 25 001 ms.
                        if( !isHold() && wf == null )
                        {
                            long timeNow = System.currentTimeMillis();
                            
                            if( timeNow - lastPingTime > pingInterval * 1000)
                            {
                                lastPingTime = System.currentTimeMillis();
                                wf = new WriteFrame(OPCode.BINARY, "-");
                                writeBytes(wf.getBytes());
                            }
                            // While wcpConn is paused and has no pending acks, the thread sleeps
                            // on holdwrite for up to pingInterval seconds, woken early by
                            // resumeWrite or signalWrite.
                            if(wcpConn.isPaused())
                            {
                                if(wcpConn.isAckQueueEmpty())
                                {
                                    writeLock.lock();
                                    try {
                                        logger.info("HB--> connection is paused");
                                        holdwrite.await(pingInterval, TimeUnit.SECONDS);
                                    }
                                    catch(InterruptedException e)
                                    {
                                        logger.log(Level.SEVERE,"HB_ERR--> InterruptedException",e);
                                    }
                                    finally{
                                        writeLock.unlock();
                                    }
                                    
                                }
                            }
                        }
                        else
                        {
                            // Reached when a frame was built, whether from data or a request, or
                            // when the status is HOLD and nothing was built, in which case nothing
                            // is written.
                            if( wf != null)
                            {
                                writeBytes(wf.getBytes());
                                // getBytes returns the stored frame array, so the byte count
                                // includes header, mask and any compression.
                                wcpConn.punchWCPDataSizeStats(wf.getBytes().length,"success");
                                if( wf.isCloseFrame() )
                                {
                                    conStatus = Status.CLOSED;
                                    try{
                                        logger.log(Level.INFO,"HB--> writeFrame is closeFrame. ThreadName={0}",Thread.currentThread().getName());
                                        // The 500 ms pause before leaving the loop gives the close
                                        // frame time to go out before handleClose shuts the
                                        // socket.
                                        Thread.sleep(500);
                                        break;
                                    }
                                    catch(Exception inE)
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        try
                        {
                            logger.log(Level.SEVERE, "Write Thread Closed. poolName=" + wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP(),ex);
                            if( wcpConn != null )
                            {
                                wcpConn.setCloseReason(ex.getMessage());
                                if( wf != null )
                                {
                                    // For a failed keepalive write, data is null while wf is set,
                                    // so storeFailedPacket can receive a null payload with the
                                    // frame length.
                                    wcpConn.storeFailedPacket(data, wf.getBytes().length, ex);
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            logger.log(Level.SEVERE, "Exception in Write Close. poolName=" + wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP(),e);
                        }
                        // Any exception ends the thread; the finally block then runs handleClose,
                        // which also stops the read thread.
                        break;
                    }
                    catch(Error err)
                    {
                        // An Error is logged but does not break the loop, so writing continues on
                        // the next pass.
                        logger.log(Level.SEVERE, "ERROR - Write Thread Closed. ThreadName="+Thread.currentThread().getName(),err);
                    }
                }
            }
            finally
            {
                conStatus = Status.ABORTED;
                logger.log(Level.INFO,"HB--> Write Thread Closed. ThreadName={0}",Thread.currentThread().getName());
                handleClose();
            }
        }
    }

    private void doConnect() throws WMSCommunicationException
    {
        try
        {
            if( isSSL )
            {
                // Passing null to init uses the default key managers, trust managers and random
                // source.
                SSLContext sslCtx = SSLContext.getInstance("TLS");
                sslCtx.init(null, null, null);
                socket = sslCtx.getSocketFactory().createSocket(host, port);
                SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
                // Setting the HTTPS identification algorithm makes the TLS handshake check that
                // the server certificate matches the host name.
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(sslParams);
            }
            else
            {
                socket = new Socket(host, port);
            }

            // Reads blocking for more than two minutes (120 000 ms) throw, which ends the read
            // thread and closes the connection.
            socket.setSoTimeout(2 * 60 * 1000);

            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        catch(UnknownHostException uhe)
        {
            throw new WMSCommunicationException("Invalid Host : " + uhe);
        }
        catch(IOException ioe)
        {
            throw new WMSCommunicationException("IO Exception : " + ioe);
        }
        catch(SecurityException se)
        {
            throw new WMSCommunicationException("Secruity Exception : " + se);
        }
        catch(Exception ex)
        {
            throw new WMSCommunicationException("Exception : " + ex.getMessage());
        }
    }

    private void doHandshake() throws WMSCommunicationException
    {
        try
        {
            // Reset so the request is built from an empty buffer.
            headerBuffer.clear();
            String path = uri.getPath();
            // An undefined or empty path becomes "/", and the query is then appended.
            if( path == null || path.isEmpty() )
            {
                path = "/";
            }
            if( uri.getQuery() != null )
            {
                // The raw query is used so the percent-encoding from the URL is kept; e.g. path
                // "/ws" and query "a=1" give "/ws?a=1", and with a token
                // "/ws?a=1&x-wcp-accesstoken=...".
                path = path + "?" + uri.getRawQuery();
            }
            if(WMSSecurityUtil.isInitialized()){
                 // The token is joined with "&" after an existing query, or with "?" when there is none.
                 path = path+(uri.getRawQuery() != null ? "&" : "?")+"x-wcp-accesstoken="+URLEncoder.encode(wcpConn.getAccessToken(), "UTF-8");
            }
            // The access token makes the request line long; the buffer grows to hold it.
            if (headerBuffer.capacity() < path.length() + 1024) {
                headerBuffer = CharBuffer.allocate(path.length() + 1024);
            }
            headerBuffer.put("GET " + path + " HTTP/1.1" + newline);

            appendHeaderValue("Host", host);
            appendHeaderValue("Upgrade", "websocket");
            appendHeaderValue("Connection", "Upgrade");
            appendHeaderValue("Sec-WebSocket-Version", version+"");
            // The key is 16 random bytes in Base64; the reply's accept value is not checked
            // against it.
            appendHeaderValue("Sec-WebSocket-Key", Base64.encodeByte(getRandomBytes(16)));

            if( tryCompression )
            {
                appendHeaderValue("sec-websocket-extensions", "permessage-deflate");
            }

            // Extra headers set on the base WebSocket are added after the fixed ones.
            Enumeration<String> en = headers.keys();
            while(en.hasMoreElements())
            {
                String key = en.nextElement();
                appendHeaderValue(key, headers.get(key));
            }

            if( cookie != null )
            {
                appendHeaderValue("Cookie", cookie);
            }

            headerBuffer.put(newline);//end of header

            // flip sets the limit to what was written, so toString returns only the request and
            // not the unused tail.
            headerBuffer.flip();
            writeBytes(headerBuffer.toString().getBytes("UTF-8"));

            int maxLen = 1024;

            byte[] buffer = new byte[maxLen];
            int pos = 0;
            ArrayList<String> responseHeader = new ArrayList<String>();

            // Reads the reply one byte at a time until a CRLF-terminated blank line, so no byte of
            // the first WebSocket frame is consumed here.
            while(true)
            {
                int b = readByte();

                buffer[pos] = (byte)b;
                pos = pos + 1;

                if( buffer[pos-1] == 10 && buffer[pos-2] == 13 )
                {
                    // The whole 1024-byte buffer is decoded; trim drops the CRLF and the zero
                    // bytes in the unused tail.
                    String line = new String(buffer, "UTF-8");
                    if( line.trim().equals("") )
                    {
                        //end of response header
                        break;
                    }
                    else
                    {
                        responseHeader.add( line.trim() );

                        buffer = new byte[maxLen];
                        pos = 0;
                    }
                }

                // A single reply line may hold at most 1019 bytes before the 1020th byte makes
                // this throw.
                if( pos >= maxLen - 4 )
                {
                    throw new WMSCommunicationException("Header too long : " + new String(buffer, "UTF-8"));
                }

                // Throws once an eleventh non-blank line has been stored, so the status line plus
                // nine headers is the most accepted.
                if( responseHeader.size() > 10 )
                {
                    throw new WMSCommunicationException("Too many headers : " + responseHeader);
                }
            }

            //verify response headers
            if( responseHeader.size() == 0 )
            {
                throw new WMSCommunicationException("Insuffcient response header");
            }

            // The first line is the status line; all remaining lines are parsed as "Name: value".
            String responseStatus = responseHeader.remove(0);
            try
            {
				HashMap<String, String> responseHeaderMap = new HashMap<>();
				for(String line : responseHeader)
				{
					// Names are lowercased for lookup; a line without ": " makes keyValue[1]
					// throw, which becomes "Unable to verify response header". A repeated name
					// keeps its last value.
					String[] keyValue = line.split(": ",2);
					responseHeaderMap.put(keyValue[0].toLowerCase(),keyValue[1]);
				}
                int responseStatusCode;
                
                // A security failure header is only recorded in stats here; it does not stop the
                // handshake by itself.
                if(responseHeaderMap.containsKey("x-wcp-failed-status")){
                    logger.log(Level.SEVERE, "WCPERR--> Security Failed. error code:{0}", new Object[]{responseHeaderMap.get("x-wcp-failed-status")});
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.WCP_SECURITY_FAILED.getErrorCode(), 1L);
                    WCPStats.addErrorStats("WCP_SECURITY_FAILED","[Status Code : " + responseHeaderMap.get("x-wcp-failed-status") + "]");
                }
                
                // The token status is checked before the status code, so a token failure is
                // reported even when the reply is not 101.
                if(responseHeaderMap.containsKey("x-wcp-accesstoken-verification-status"))
                {
                    int accessTokenStatus = Integer.parseInt(responseHeaderMap.get("x-wcp-accesstoken-verification-status"));
                    switch(accessTokenStatus)
                    {
                            case 0:
                                logger.log(Level.INFO,"HB--> WCP accessToken veified successfully. poolName="+ wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP()+" accessTokenStatus="+accessTokenStatus);
                                break;
                            case 1:
                                throw new WMSCommunicationException("WCP accessToken verification failed");
                            case 2:
                                throw new WMSCommunicationException("WCP accessToken expired");
                            default:
                                throw new WMSCommunicationException("Invalid accessToken statusCode:"+accessTokenStatus);
                    }
                }
                try
                {
                    // Characters 9 to 11 of "HTTP/1.1 101 Switching Protocols" are "101"; a
                    // shorter or non-numeric line is reported as an invalid status message.
                    responseStatusCode = Integer.parseInt(responseStatus.substring(9, 12));
                    if( responseStatusCode != 101 )
                    {
                        throw new WMSCommunicationException("Invalid status code : " + responseStatusCode);
                    }
                }
                catch(WMSCommunicationException ie)
                {
                    throw ie;
                }
                catch(Exception ex)
                {
                    throw new WMSCommunicationException("Invalid Status message in response");
                }

                // Both values are compared case-insensitively; a missing header throws on the null
                // and is reported as unable to verify the reply.
                if( !responseHeaderMap.get("upgrade").toLowerCase().equals("websocket")
                    || !responseHeaderMap.get("connection").toLowerCase().equals("upgrade") )
                {
                    throw new WMSCommunicationException("Headers on upgrade not found");
                }

                // Compression is enabled only when the server echoes exactly "permessage-deflate"
                // after trimming; a value with extra parameters leaves it off.
                if( responseHeaderMap.get("sec-websocket-extensions") != null 
					&& responseHeaderMap.get("sec-websocket-extensions").trim().equals("permessage-deflate") )
                {
                    isCompressionEnabled = true;
                    // The true flag selects raw deflate data without zlib header or checksum,
                    // matching what inflate and deflate exchange.
                    inflater = new Inflater(true);
                    deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
                }
                
                   if(responseHeaderMap.containsKey("x-wcp-initialised") && "false".equals(responseHeaderMap.get("x-wcp-initialised"))){
                    throw new WMSCommunicationException("WCPSessionManager is not initialised");
                }
				
				// Tells wcpConn whether to start paused; a missing header or any value but "true"
				// starts the stream.
				if(responseHeaderMap.containsKey("x-datastream-paused") && "true".equals(responseHeaderMap.get("x-datastream-paused")))
				{
					logger.log(Level.INFO,"HB--> Data Stream is paused. poolName="+ wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP());
					wcpConn.pauseDataStream();
				}
				else
				{
					logger.log(Level.INFO,"HB--> Started Data Stream. poolName="+ wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP());
					wcpConn.startDataStream();
				}

            }
            catch(WMSCommunicationException ie)
            {
                throw ie;
            }
            catch(Exception ex)
            {
                throw new WMSCommunicationException("Unable to verify response header : " + ex.getMessage());
            }
        }
        catch(WMSCommunicationException ie)
        {
            throw ie;
        }
        catch(IOException ioe)
        {
            throw new WMSCommunicationException("IOException : " + ioe.getMessage());
        }
        catch(Exception ex)
        {
            throw new WMSCommunicationException("Exception doHandshake : " + ex.getMessage());
        }
    }

    private void appendHeaderValue(String name, String value)
    {
        // Room for "name: value" plus CRLF, with two spare chars; e.g. a 4-char name and an
        // 11-char value need 4 + 11 + 4 + 2 = 21.
        int needed = name.length() + value.length() + 2 * newline.length() + 2;
        if( headerBuffer.remaining() < needed )
        {
            // flip then put copies what was written so far into the larger buffer, leaving its
            // position at the end so appending continues.
            CharBuffer grown = CharBuffer.allocate(headerBuffer.capacity() + needed);
            headerBuffer.flip();
            grown.put(headerBuffer);
            headerBuffer = grown;
        }
        headerBuffer.put(name);
        headerBuffer.put(": ");
        headerBuffer.put(value);
        headerBuffer.put(newline);
    }
	
	private synchronized void handleClose()
	{
            String handleCloseInvoker=Thread.currentThread().getName();
        	// The method is synchronized and the flag is checked and set inside it, so when both
        	// threads finish together the teardown runs once.
        	if(closed)
		{    
                        logger.log(Level.INFO,"HB--> handleClose - connection already closed. ThreadName={0}",handleCloseInvoker);
			return;
		}
        	closed = true;
                try
		{
			// The native resources of the compression objects are freed before the streams they
			// served are closed.
			if(deflater != null)
			{
				deflater.end();
                                logger.log(Level.INFO,"HB--> handleClose - deflater end. ThreadName={0}",handleCloseInvoker);
			}
			if(inflater != null)
			{
				inflater.end();
                                logger.log(Level.INFO,"HB--> handleClose - inflater end. ThreadName={0}",handleCloseInvoker);
			}
		}
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE,"HB--> handleClose - Exception in deflater/inflater end. ThreadName={0}"+handleCloseInvoker,ex);
                }
    
                try
                {
			// The calling thread is not interrupted; if the write thread was never started its
			// field is null and the resulting exception is swallowed.
			if(Thread.currentThread() != readThread)
			{
				readThread.interrupt();
                                logger.log(Level.INFO,"HB--> handleClose - read thread interruptted ThreadName={0}",handleCloseInvoker);
			}
                } 
		catch(Exception ex)
		{	
		}
                try
                {
			if(Thread.currentThread() != writeThread)
			{
				writeThread.interrupt();
                                logger.log(Level.INFO,"HB--> handleClose - write thread interruptted ThreadName={0}",handleCloseInvoker);
			}
                }
                catch(Exception ex)
                {  
		}
                try
                {
                        // Closing the streams and socket is what unblocks a thread waiting in a
                        // socket read, which an interrupt alone does not do.
                        in.close();
                }
                catch(Exception e)
                {}
                try
                {
                        out.close();
                }
                catch(Exception e)
                {}
                try
                {
                        socket.close();
                }
                catch(Exception e)
                {}
                finally
                {
                    // Cleared even if closing failed, so these objects are not reused.
                    readThread = null;
                    writeThread = null;
                    socket = null;
                }
                try
                {    
                        logger.log(Level.INFO,"HB--> handleClose - wcpConn.onClose ThreadName={0}",handleCloseInvoker);
                        // wcpConn is notified last, after the socket is shut, and then dropped.
                        wcpConn.onClose();
                        wcpConn = null;
                        logger.log(Level.INFO,"HB--> handleClose - wcpConn=null ThreadName={0}",handleCloseInvoker);
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE,"HB--> handleClose - Exception while closing wcpConn ThreadName="+handleCloseInvoker,e);
                }
	}
	

    class ReadFrame
    {
        /**
         * Stays -1 until a length is parsed, so an unparsed length gives the zero-length result.
         */
        private int payloadSize = -1;
        private ByteArrayOutputStream baos;
        byte[] data;
        private int opcode = 0;
        private boolean finSet = true;
        private boolean isCompressed = false;

        public int readFully() throws WMSCommunicationException
        {
            try
            {
                //read frame
                int header = readByte();

                // readByte returns a signed byte; for 0x81 the value is -127, -127 >> 7 is -1, and
                // its lowest bit gives FIN set.
                finSet = ( ((header >> 7) & 1) == 1 );

                boolean rsv1 = ((header & 0x40) != 0);
                boolean ctrl = ((header & 0x08) != 0);

                // Only a final, non-control frame with RSV1 set is treated as compressed; a
                // compressed message split over frames has FIN clear on its first frame and is not
                // inflated here.
                isCompressed = (finSet && !ctrl && rsv1);

                opcode = header & 0xf;

                // A close frame returns before its length and payload are read; the caller then
                // stops reading.
                if( opcode == OPCode.CLOSE )
                {
                    return 0;
                }

                int payloadInfo = readByte();

                // Values 1 to 125 are the length itself; a length byte with its top bit set is
                // negative as a signed byte, matches no branch, and leaves the size at -1.
                if( payloadInfo > 0 && payloadInfo < 126 )
                {
                    payloadSize = payloadInfo;
                }
                else if( payloadInfo == 126 )
                {
                    // For marker 126 the next two bytes give the length, e.g. 0x01 0x2C gives 300.
                    payloadSize = (int) readSize(2);
                }
                else if( payloadInfo == 127 )
                {
                    long size = readSize(8);
                    // Eight-byte lengths that are negative or above Integer.MAX_VALUE are
                    // rejected, since the payload is held in one array.
                    if( size < 0 || size > Integer.MAX_VALUE )
                    {
                        throw new WMSCommunicationException("Invalid frame length : " + size);
                    }
                    payloadSize = (int) size;
                }

                if( payloadSize < 1 )
                {
                    return 0;
                }

                //read data
                baos = new ByteArrayOutputStream(Math.min(payloadSize, maxdataperread));
                if(payloadSize <= maxdataperread){
                    readAndWriteInBAOS(payloadSize);
                }
                else{   
                    int sizeRemaining=payloadSize;
                    while(sizeRemaining > 0){
                        if(sizeRemaining< maxdataperread){
                           readAndWriteInBAOS(sizeRemaining);
                        }
                        else{
                           readAndWriteInBAOS(maxdataperread);
                        } 
                        sizeRemaining=sizeRemaining-maxdataperread;
                   }
                }
                // A mismatch would mean the chunk loop copied more or fewer bytes than the frame
                // declared.
                if( baos.size() != payloadSize )
                {
                    throw new WMSCommunicationException("Corrupted Stream");
                }

                if( isCompressed && isCompressionEnabled )
                {
                    // Inflation is done only when the handshake enabled compression; otherwise the
                    // bytes are returned as received even if RSV1 is set.
                    data = inflate(baos.toByteArray());
                }
                else
                {
                    data = baos.toByteArray();
                }

                return payloadSize;
            }
            catch(WMSCommunicationException ie)
            {
                throw ie;
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE, "WCPERR--> [Exception - readFrame][" + wcpConn.getPoolName() + "][" + wcpConn.getRemoteIP() + "]",ex);
                throw new WMSCommunicationException("Exception : " + ex.getMessage());
            }
        }
    /**
     * Loops because a stream read may return fewer bytes than asked; readData is filled from
     * offset 0 until exactly size bytes are in it.
     */
    private void readAndWriteInBAOS(int size) throws WMSCommunicationException,IOException{
        int offset = 0; 
        int remainingSize=size;
        while(remainingSize > 0){
            int bytesRead = readByte(readData, offset, remainingSize);
            offset +=bytesRead;
            remainingSize-=bytesRead;
        }

        // For a short chunk only the first size bytes are copied, so stale bytes from an earlier,
        // longer chunk are not added.
        if(size<maxdataperread){
            byte[] unfilledData = Arrays.copyOf(readData, size);
            baos.write(unfilledData);
        }
        else{
            baos.write(readData);
        }
    }

        public boolean isSingleFrame()
        {
            return finSet;
        }

        public boolean isCloseFrame()
        {
            return ( opcode == OPCode.CLOSE );
        }

        public boolean isTextFrame()
        {
            return ( opcode == OPCode.TEXT );
        }

        public String getText() throws WMSCommunicationException
        {
            try
            {
                return new String(data, "UTF-8");
            }
            catch(Exception ex)
            {
                throw new WMSCommunicationException("Unable to get text : " + ex.getMessage());
            }
        }

        public byte[] getData() throws WMSCommunicationException
        {
            try
            {
                // Returns the frame's own array without copying; a fresh ReadFrame is built for
                // every frame, so it is not overwritten later.
                return data;
            }
            catch(Exception ex)
            {
                throw new WMSCommunicationException("Unable to get text : " + ex.getMessage());
            }
        }

        private long readSize(int len) throws WMSCommunicationException
        {
            long size = 0;

            for(int i =0; i < len; i++)
            {
                // Big-endian: each byte is masked to 0..255 before being shifted in, e.g. 0x01
                // then 0x2C gives 0x012C = 300.
                size = (size << 8) | (readByte() & 0xff);
            }

            return size;
        }

        public void clear()
        {
            baos = null;
        }
    }

    private byte readByte() throws WMSCommunicationException
    {
        try
        {
            byte[] data = new byte[1];
            // One byte per call; a stream end of -1 becomes "Stream Closed" instead of returning
            // -1.
            if( in.read(data) == -1 )
            {
                throw new WMSCommunicationException("Stream Closed");
            }
            else
            {
                return data[0];
            }
        }
        catch(IOException ioe)
        {
            throw new WMSCommunicationException("IOException on read. errorMsg=" + ioe.getMessage());
        }
        catch(WMSCommunicationException ie)
        {
            throw ie;
        }
    }
    
    private int readByte(byte[] data, int offset, int len) throws WMSCommunicationException
    {
        try
        {
            // May return fewer than len bytes; readAndWriteInBAOS loops until its chunk is
            // complete.
            int bytesRead = in.read(data, offset, len);
            if( bytesRead == -1 )
            {
                throw new WMSCommunicationException("Stream Closed");
            }
            return bytesRead;
        }
        catch(IOException ioe)
        {
            throw new WMSCommunicationException("IOException on read. errorMsg=" + ioe.getMessage());
        }
        catch(WMSCommunicationException ie)
        {
            throw ie;
        }
    }

    private void writeBytes(byte[] data) throws WMSCommunicationException
    {
        try
        {
            out.write(data);
            // Flushed at once so each frame or handshake leaves immediately; both the handshake
            // and the write thread use this method.
            out.flush();
        }
        catch(IOException ioe)
        {
            throw new WMSCommunicationException("IOException on write. errorMsg=" + ioe.getMessage());
        }
    }

    class WriteFrame
    {
        private byte opcode;
        private byte[] data;

        public WriteFrame(int opcode, String data) throws WMSCommunicationException
        {
            // Frames are masked by default, as a client must mask what it sends.
            this(opcode, data, true);
        }

        public WriteFrame(int opcode, String data, boolean mask) throws WMSCommunicationException
        {
            try
            {
                this.opcode = (byte)opcode;
                // The frame is built at construction and kept only in its final wire form.
                this.data = prepareFrame(data.getBytes("UTF-8"), mask);
            }
            catch(WMSCommunicationException ie)
            {
                throw ie;
            }
            catch(Exception ex)
            {
                throw new WMSCommunicationException("Unable to prepare write frame : " + ex.getMessage());
            }
        }

        public WriteFrame(int opcode, byte[] data) throws WMSCommunicationException
        {
            this(opcode, data, true);
        }

        public WriteFrame(int opcode, byte[] data, boolean mask) throws WMSCommunicationException
        {
            try
            {
                this.opcode = (byte)opcode;
                this.data = prepareFrame(data, mask);
            }
            catch(WMSCommunicationException ie)
            {
                throw ie;
            }
            catch(Exception ex)
            {
                throw new WMSCommunicationException("Unable to prepare write frame : " + ex.getMessage());
            }
        }

        public byte[] getBytes()
        {
            return data;
        }

        private byte[] prepareFrame(byte[] rawData, boolean mask) throws WMSCommunicationException
        {
            try
            {
                int lf;
                int tmp;

                ByteArrayOutputStream wf = new ByteArrayOutputStream(rawData.length + 10);

                //will be single frame only
                if( isCompressionEnabled && (opcode & 0x08) == 0 )
                {
                    wf.write((byte)(0xC0 | opcode));
                    // Empty input is not deflated because deflate strips four trailing bytes,
                    // which an empty result would not have.
                    rawData = rawData.length == 0 ? rawData : deflate(rawData);
                }
                else
                {
                    wf.write((byte)(0x80 | opcode));
                }

                int length = rawData.length;

                if( length < 126 )
                {
                    tmp = length;
                    // The top bit marks a masked frame; a 5-byte masked payload gives 0x85.
                    lf = (mask) ? 0x80 | tmp : tmp;
                    wf.write((byte) lf);
                }
                else if( length <= 0xFFFF )
                {
                    // Marker 126 followed by a two-byte length; e.g. 300 bytes give 0xFE, 0x01,
                    // 0x2C when masked.
                    tmp = 126;
                    lf = (mask) ? 0x80 | tmp : tmp;
                    wf.write((byte) lf);

                    byte[] b = new byte[2];
                    b[0] = (byte) (length >>> 8);
                    b[1] = (byte) (length & 0xFF);
                    wf.write(b);
                }
                else if( length > 0xFFFF )
                {
                    // Lengths above 0xFFFF use marker 127 followed by eight length bytes.
                    tmp = 127;
                    lf = (mask) ? 0x80 | tmp : tmp;
                    wf.write((byte) lf);

                    byte[] b = new byte[8];
                    b[0] = (byte) (length >>> 56);
                    b[1] = (byte) (length >>> 48);
                    b[2] = (byte) (length >>> 40);
                    b[3] = (byte) (length >>> 32);
                    b[4] = (byte) (length >>> 24);
                    b[5] = (byte) (length >>> 16);
                    b[6] = (byte) (length >>> 8);
                    b[7] = (byte) (length);
                    wf.write(b);
                }

                if( mask )
                {
                    // A fresh random 4-byte mask is drawn for every frame and sent right after the
                    // length.
                    byte[] maskValue = getRandomBytes(4);
                    wf.write(maskValue);
                    rawData = Arrays.copyOf(rawData, rawData.length);
                    for(int i = 0; i < rawData.length; i++)
                    {
                        // Each payload byte is XORed with mask byte i mod 4, in a copy of rawData,
                        // so the caller's array is left unmasked.
                        rawData[i] ^= maskValue[i % 4];
                    }
                }

                wf.write(rawData);
                return wf.toByteArray();
            }
            catch(Exception ex)
            {
                throw new WMSCommunicationException("Unable to prepare write frame : " + ex.getMessage());
            }
        }

        public boolean isCloseFrame()
        {
            return (opcode == OPCode.CLOSE);
        }
    }

    //raw deflate decompression
    private byte[] inflate(byte[] data) throws IOException, DataFormatException
    {
        // Four extra bytes are appended because the sender strips the sync-flush tail 00 00 FF FF
        // from each compressed message; restoring it lets the inflater finish the block.
        ByteBuffer bb = ByteBuffer.allocate(data.length + 4);
        bb.put(data);
        bb.put(new byte[]{0x00, 0x00, (byte)0xFF, (byte)0xFF});
        data = bb.array();

        // The same inflater is used for every message, so its dictionary carries over from earlier
        // messages.
        inflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);   

        byte[] buffer2 = new byte[1024];
        while (true) 
        {
            // Inflates 1024 bytes at a time until a call produces nothing, i.e. all input is used.
            int count = inflater.inflate(buffer2, 0, buffer2.length);
            if( count <= 0 )
            {
                break;
            }
            outputStream.write(buffer2, 0, count);
        }

        outputStream.close();
        byte[] output = outputStream.toByteArray();

        return output;
    }

    //raw deflate compression
    private byte[] deflate(byte[] data) throws IOException
    {
        deflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);   

        byte[] buffer = new byte[1024];
        while (true) 
        {
            // SYNC_FLUSH makes the deflater emit everything for this input and end on a byte
            // boundary, without ending the stream, so later messages can share its state.
            int count = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
            if( count <= 0 )
            {
                break;
            }
            outputStream.write(buffer, 0, count);
        }

        outputStream.close();
        byte[] output = outputStream.toByteArray();
        // Drops the last four bytes, the 00 00 FF FF sync-flush tail, which the receiver adds back
        // before inflating.
        ByteBuffer bb = ByteBuffer.allocate(output.length - 4);
        bb.put(output, 0, output.length - 4);
        output = bb.array();

        return output;
    }

    private byte[] getRandomBytes(int len)
    {
        byte[] rb = new byte[len];
        // java.util.Random seeded from the clock at construction.
        random.nextBytes(rb);

        return rb;
    }

    static class OPCode
    {
        /**
         * Frame opcodes as carried in the low four bits of a frame's first byte; bit 0x08 marks
         * control frames.
         */
        public static final int CONTINUATION = 0x0;
        public static final int TEXT = 0x1;
        public static final int BINARY = 0x2;
        public static final int CLOSE = 0x8;
        public static final int PING = 0x9;
        public static final int PONG = 0xA;
    }

    static class Status
    {
        /**
         * Negative values are end states; ReadThread and WriteThread both end at ABORTED.
         */
        public static final int HOLD = 2;
        public static final int CONNECTED = 1;
        public static final int NOT_CONNECTED = 0;
        public static final int CLOSED = -1;
        public static final int ABORTED = -2;
        public static final int ERROR = -3;
    }
    
    /**
     * Tells wcpConn to resume and wakes the write thread if it is waiting while paused; signal
     * needs writeLock held.
     */
    public void resumeWrite(){
        writeLock.lock();
        try{
            
            wcpConn.resumeDataStream();
            logger.info("HB--> resuming connection signal");
            holdwrite.signal();
            
        }finally{
            writeLock.unlock();
        }

    }
    /**
     * Wakes a write thread waiting while paused so it can check the ack queue again, without
     * resuming the stream.
     */
    public void signalWrite(){
        writeLock.lock();
        try{
            
            logger.info("HB--> signal for ack");
            holdwrite.signal();
            
        }finally{
            writeLock.unlock();
        }
    }

}
