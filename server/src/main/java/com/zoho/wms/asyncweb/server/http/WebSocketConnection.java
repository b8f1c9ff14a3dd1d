/*
 * Runs one client connection after it has been upgraded to WebSocket. Socket reads come in through
 * addData, are copied into a queue and drained by a single scheduled processData run. The first
 * chunk only completes the handshake request, and only GET is accepted; later chunks feed the
 * inner WebSocketReadFrame parser, either inline or through wsdatalist and doFrameProcess when
 * async frame processing is configured. Finished messages are unmasked, inflated if needed, joined
 * across fragments and pushed to wsPayloads, then AsyncRequestProcessor is notified so a thread
 * holding wsprocessorlock delivers them to the WebSocket servlet. Most remaining methods forward
 * to the AsyncWebClient looked up in the constructor.
 */
package com.zoho.wms.asyncweb.server.http;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.wms.asyncweb.server.AsyncRequestProcessor;
import com.zoho.wms.asyncweb.server.AsyncWebClient;
import com.zoho.wms.asyncweb.server.ClientManager;
import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.ProtocolDataProcessor;
import com.zoho.wms.asyncweb.server.WebEngine;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.asyncprocessor.AsyncFrameProcessor;
import com.zoho.wms.asyncweb.server.exception.AWSException;
import com.zoho.wms.asyncweb.server.exception.IllegalReqException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * One instance serves one connection id; client must exist when the constructor runs, because the
 * constructor and setWebSocket dereference it directly.
 */
public class WebSocketConnection extends Http1Connection {

    private static AsyncLogger logger = new AsyncLogger(WebSocketConnection.class.getName()); 
    private int localport = 0;

    /**
     * Parser for incoming frames, created in setWebSocket; clearWebSocket sets it to null, after
     * which the inline path in processWebSocketData drops incoming bytes.
     */
    private WebSocketReadFrame wsReadFrame;
    /**
     * wsdatalock guards wsdatalist, the raw chunks waiting for the async frame processor;
     * frameprocessing is true while doFrameProcess is draining that list.
     */
    private Object wsdatalock = new Object();
    private ArrayList wsdatalist = new ArrayList();
    private boolean frameprocessing = false;
    private boolean wsClosed = false;

    /**
     * Opcode of the first fragment of an open fragmented message, or -1 when none is open;
     * processContinuationData decodes text for 1 and bytes for 2, and isTextFrame reads it for
     * later fragments.
     */
    private int continuationFrame = -1;
    /**
     * Kept across frames because continuation frames carry opcode 0 and no RSV1 bit, so a
     * compressed message stays compressed until a new data frame starts.
     */
    private boolean msgCompressed = false;
    private int size = 0;

    private Object wsframeprocesslock = new Object();
    private Object clistlock = new Object();
    /**
     * Payloads of fragments collected until the final fragment arrives; processBinaryData joins
     * them and swaps in a new empty list.
     */
    private ArrayList clist = new ArrayList();
    private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    //Request Specific variables declaration
    private boolean reqComplete = false;
    private HttpRequest request = null;
    private HttpResponse response = null;
    private boolean webSocket = false;


    private long readBodyLength = 0;
    private String reqType = null;
    private String rawUrl = null;
    private String reqUrl = null;
    private String version = null;
    private String ipaddr = null;
    private HashMap originalHeaderMap = new HashMap();
    private HashMap headerMap = new HashMap();
    private HashMap paramsMap = new HashMap();
    private String webengineName = null;
    private HttpStream httpstream = null;
    private boolean isPerMessageDeflate = false;
    private HashMap compressionDetails = null;
    private Inflater inflater = null;
    private Deflater deflater = null;
    private static final byte[] DEFLATE_TAIL = { 0x00, 0x00, (byte) 0xFF, (byte) 0xFF };
    /**
     * Lookup table for bytesToHex; index 0 to 15 maps to one uppercase hex digit.
     */
    protected static final char[] HEXARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Complete messages, each a String or byte[], in arrival order; created in setWebSocket and
     * drained one at a time by pollWSPayload.
     */
    private ConcurrentLinkedQueue<Object> wsPayloads = null;


    private WebSocket wsServlet = null;
    /**
     * Messages finished during one prepareToDispatch pass, moved into wsPayloads before the
     * processor is notified.
     */
    private ArrayList plist = null;
    /**
     * Starts from configuration; setPingResponse can change it for this connection only.
     */
    private boolean isPingResponseEnabled = !ConfManager.discardPingResponse();
    private boolean asyncframeproc = false;
    private boolean wsservletthreadsafe = ConfManager.isWSServletThreadSafe();
	/**
	 * Held by the thread delivering payloads to the servlet; notifyProcessor(-1) is skipped while
	 * it is held, and releaseWSProcessorLock re-notifies if payloads are left, so messages are
	 * handled one delivery at a time per connection.
	 */
	private ReentrantLock wsprocessorlock = new ReentrantLock();
    /**
     * Last ping and pong payloads, never null once set; handlePing and handlePong read them after
     * notifyProcessor is called with states 20 and 21.
     */
    private byte[] pingMessage = null;
    private byte[] pongMessage = null;
    /**
     * dataQueue holds private copies of socket reads; processing is won by compareAndSet, so only
     * the caller that flips it from false to true schedules a ProtocolDataProcessor run.
     */
    private ConcurrentLinkedQueue<ByteBuffer> dataQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    private AtomicBoolean processing = new AtomicBoolean(false);


    private AsyncWebClient client;

    /**
     * The request fields must be read from the client before HttpRequest and HttpResponse are
     * built, and setWebSocket must run last because it reads reqUrl, webengineName, request and
     * response.
     */
    public WebSocketConnection(String clientId, String connId) throws Exception{
        super(clientId, connId);
        client = ClientManager.getClient(clientId);
        reqType = getRequestType();
        reqUrl = getRequestURL();
        rawUrl = getRawRequestURL();
        version = getRequestVersion();
        ipaddr = getIPAddress();
        headerMap = getRequestHeaders();
        originalHeaderMap = getOriginalHeaderMap();
        paramsMap = getParamMap();
        localport = getLocalPort();
        webengineName = getWebEngineName();
        request = new HttpRequest(connId, reqType, reqUrl, rawUrl, version, ipaddr, headerMap, originalHeaderMap, paramsMap, httpstream, localport, getScheme(), webengineName, getStatsRequestURL());
        response = new HttpResponse(this, getSelectionKey(), request.getRemoteAddr(), client.isChunked());
        setWebSocket();
    }


    public void onHeaderComplete() {

    }

    public AsyncWebClient getClient() {
        return this.client;
    }

    public HttpRequest getRequest() {
        return this.request;
    }

    public HttpResponse getResponse() {
        return this.response;
    }

    public void addData(ByteBuffer data) {
        // The caller's buffer is expected in write mode; flip exposes what was read, and the copy
        // lets the caller reuse its buffer. The copy ends with position equal to its length, e.g.
        // 10 bytes gives position 10 and limit 10.
        data.flip();
        ByteBuffer bb = ByteBuffer.allocate(data.remaining());
        bb.put(data);
        dataQueue.add(bb);
        // Callers that lose the race only enqueue; the running processData will reach their chunk
        // in its loop.
        if (processing.compareAndSet(false, true)) {
            ProtocolDataProcessor.process(getConnectionId());
        }
    }

    /**
     * Drains chunks in arrival order. An exception stops the loop with later chunks still queued,
     * and the finally block reschedules for them.
     */
    public void processData() throws Exception, IOException, AWSException {

        try {
            ByteBuffer data = null;
            while((data = dataQueue.poll()) != null) {
                processWebSocketData(data);
            }
        } finally {
            // Clearing the flag before checking the queue closes the gap where a chunk is added
            // after the last poll but while the flag is still set; without the recheck that chunk
            // would sit until the next read.
            processing.set(false);
            if (!dataQueue.isEmpty() && processing.compareAndSet(false, true)) {
                ProtocolDataProcessor.process(getConnectionId());
            }
        }
    }

    /**
     * Before the handshake request is complete a chunk only decides completion; after that every
     * chunk is a run of frame bytes.
     */
    private void processWebSocketData(ByteBuffer bb) throws Exception, IOException, AWSException{
        AsyncWebClient wsClient = client;
        if(reqComplete){
            endTimeLine("read time");
            // The copy from addData has position at its length, so flip yields exactly the read
            // bytes, e.g. 10 bytes read gives position 0 and limit 10.
            bb.flip();
            int len = bb.remaining();
            byte[] dataRF = new byte[len];
            bb.get(dataRF, 0, len);
            bb.clear();
            // With async frame processing the bytes are queued for AsyncFrameProcessor; otherwise
            // they are parsed on this thread.
            if(asyncframeproc) {
                addWSData(dataRF);
                notifyFrameProcessor();
            }
            else {
                if (wsReadFrame == null) {
                    return ; 
                }
                wsReadFrame.add(dataRF);
                if(wsReadFrame.isComplete()){
                    prepareToDispatch();
                    // After a close frame or parse error, interest ops are reset on a live, valid
                    // key so the selector can act on the connection, and the heartbeat update
                    // below is skipped.
                    if(wsClosed){
                        if(wsClient != null){
                            SelectionKey key = wsClient.getSelectionKey();
                            if (wsClient.isActive() && key != null && key.isValid()) {
                                wsClient.setReadOrWriteOps();
                            }
                        }
                        return ;
                    }
                }
            }
            if(wsClient != null){
                wsClient.updateRequestHeartBeat();
            }
            return ;
        }
        else{
            // notifyProcessor(12) fires once, when the handshake request is first accepted.
            reqComplete = isRequestComplete(bb);
            if(reqComplete){
                notifyProcessor(12);
            }
            if(wsClient != null){
                wsClient.updateRequestHeartBeat();
            }
            return ;
        }
    }


    /**
     * Returns false when nothing was read (position 0). Any method other than GET throws
     * AWSException, which leaves processData through its finally block.
     */
    protected boolean isRequestComplete(ByteBuffer bb) throws IOException, AWSException, IllegalReqException{
        boolean ret = false;
        if(bb.position() == 0){
            return ret;
        }
        // Cookie headers are removed only from a clone so the debug log omits them while headerMap
        // keeps them.
        HashMap headerClone = (HashMap)headerMap.clone();
        headerClone.remove("Cookie");
        headerClone.remove("cookie");
        if(reqType.equals("GET")){
            logger.addDebugLog(Level.FINE,"NEW_REQUEST client {0}, key {1}, sockport {2}, REQUEST TYPE {3}, RAW URL {4}, HEADERS {5}, PARAM MAP {6}, REQUEST URL {7}", WebSocketConnection.class.getName(), "isRequestComplete", new Object[]{client, getSelectionKey(), getSocketPort(), reqType, rawUrl, headerClone, paramsMap, getRequestURL()});
            client.printAccessLog();
            reqComplete = true;
            ret = true;
        }
        else{
            logger.log(Level.SEVERE, "UNSUPPORTED METHOD CALLED BY HOST "+getIPAddress()+", "+ client+" : "+reqType, WebSocketConnection.class.getName(), "isRequestComplete");
            throw new AWSException("UNSUPPORTED METHOD CALLED "+getIPAddress()+", "+ client+" : "+reqType);
        }
        return ret;
    }

    /**
     * Schedules the async processor only when it is not already draining and data is queued; a
     * running doFrameProcess picks up chunks added meanwhile, since it loops until the list is
     * empty.
     */
    public void notifyFrameProcessor(){
        if(!frameprocessing){
            if(!wsdatalist.isEmpty()){
                AsyncFrameProcessor.process(this);
            }
        }
    }

    /**
     * State 11 is ignored, and state -1 is dropped while any thread holds wsprocessorlock.
     * Exceptions from the processor are logged, not thrown.
     */
    public synchronized void notifyProcessor(int state){
        try {
            if (state == 11) {
                return ;
            }
            
            if (state == -1 && wsprocessorlock.isLocked()) {
                return;
            }

            // The condition reduces to state 14 or 15; only those mark the client as end-notified
            // before the state is passed on.
            if ((state == 14 || state == 15 || state == 13) && (state == 14 || state == 15))
            {
                setEndNotified(true);
            }

            if (request != null) {
                request.setState(state);
            }
            AsyncRequestProcessor.process(this.connId, state);
        }
        catch(Exception ex){
           logger.log(Level.INFO," Exception ",WebSocketConnection.class.getName(),"notifyprocessor",ex); 
        }
    }

    /**
     * Forwards the write acknowledgement index to the request processor; failures are only logged.
     */
    public synchronized void notifyWSWriteAck(long index){
        try{
            AsyncRequestProcessor.processWSWriteAck(this.connId, index);
        }
        catch(Exception ex){
            logger.addExceptionLog(Level.INFO, "Exception ", WebSocketConnection.class.getName(), "NotifyWSWriteAck", ex);
        }
    }

    protected void addWSData(byte[] data){
        synchronized(wsdatalock){
            wsdatalist.add(data);
        }
        return ;
    }

    /**
     * Returns chunks oldest first, or null when empty; frameprocessing is cleared under the same
     * lock addWSData uses, so the empty check and the flag change happen together.
     */
    private byte[] removeWSData(){
        synchronized(wsdatalock){
            if(wsdatalist.isEmpty()){
                frameprocessing = false;
                return null;
            }
            return (byte[])wsdatalist.remove(0);
        }
    }

    /**
     * Runs on the AsyncFrameProcessor; wsframeprocesslock serializes runs for this connection. It
     * feeds chunks to the parser until the list is empty or a close is seen. An IOException closes
     * the client, and frameprocessing is reset on every exit.
     */
    public void doFrameProcess(){
        AsyncWebClient wsClient = client;
        synchronized(wsframeprocesslock){
            frameprocessing = true;
            byte[] wsdata = null;
            try{
                while((wsdata = removeWSData()) != null){
                    wsReadFrame.add(wsdata);
                    if(wsReadFrame.isComplete()){
                        prepareToDispatch();
                        if(wsClosed){
                            return ;
                        }
                    }
                }
                return ;
            }
            catch(IOException iex){
                if(wsClient != null){
                    wsClient.close("IOException in Frame Processing");
                }
            }
            catch(Exception e){
            }
            finally{
                frameprocessing = false;
            }
            return ;
        }
    }


    /**
     * A null payload fails the instanceof String test and becomes an empty byte array, so the pong
     * goes out with no body. Strings are sent as UTF-8, other types send nothing, and failures are
     * logged.
     */
    private void sendPongFrame(Object data){
        try{
            if(data == null){
                if(data instanceof String){
                    data = "";
                } else {
                    data = new byte[0];
                }
            }
            if(data instanceof String){
                wsServlet.doPong(((String)data).getBytes("UTF-8"));
            } else if(data instanceof byte[]){
                wsServlet.doPong((byte[])data);
            }
        }
        catch(Exception ex){
            logger.addExceptionLog(Level.INFO, "Exception while sending pong frame. ", WebSocketConnection.class.getName(), "sendPongFrame", ex);
        }
        return ;
    }
    /**
     * Decoding after the fragments are joined keeps a multi-byte UTF-8 character that is split
     * across two fragments intact.
     */
    private Object processStrData()throws IOException{
        return new String((byte[])processBinaryData(), "UTF-8");
    }

    /**
     * Concatenates fragments in arrival order, e.g. fragments of 3 and 2 bytes give a 5-byte
     * array, then resets clist for the next message. The local stream shadows the outputStream
     * field.
     */
    private Object processBinaryData()throws IOException{
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try{
            for(Object data: clist){
                outputStream.write((byte[])data);
            }
            clist = new ArrayList();
            return outputStream.toByteArray();
        }
        finally{
            outputStream.close();
        }
    }

    /**
     * Returns null when continuationFrame is neither 1 nor 2; prepareToDispatch logs that case and
     * queues nothing.
     */
    private Object processContinuationData()throws IOException{
        if(continuationFrame == 1){
            return processStrData();
        }
        else if(continuationFrame == 2){
            return processBinaryData();
        }
        else{
            return null;
        }
    }



    /**
     * Called once the parser reports a complete frame. It loops because one read can hold several
     * frames: after each frame, bytes past it are fed to the reset parser and the loop continues
     * while another frame completes. The processor is notified once at the end, and only if
     * process was set.
     */
    protected void prepareToDispatch()throws IOException, AWSException{
        boolean process = false;
        while(true){
            logger.addDebugLog(Level.FINE, "{0} AWS --> dispatching payload", WebSocketConnection.class.getName(), "prepareToDispatch", new Object[]{client.getRawIPAddress()});
            // Close and parse error both set wsClosed and stop parsing; process is set so
            // notifyProcessor(-1) still runs even if no payloads were added.
            if(wsReadFrame.isClosed()){
                logger.addDebugLog(Level.INFO, "AWS --> Connection closed", WebSocketConnection.class.getName(), "prepareToDispatch");
                wsClosed = true;
                process = true;
                break;
            }
            if(wsReadFrame.isError()){
                logger.addDebugLog(Level.INFO, "AWS --> Connection error", WebSocketConnection.class.getName(), "prepareToDispatch");
                wsClosed = true;
                process = true;
                break;
            }
            // Must be read before reset below, which clears rawPayload.
            Object rdata = wsReadFrame.getRawPayload();
            // A ping records the ping time, stores its payload (empty array when there is none),
            // notifies state 20 and answers with a pong if enabled. Pings never set process, so
            // they do not trigger payload delivery alone.
            if(wsReadFrame.isPingFrame()){
                logger.addDebugLog(Level.FINE, "Received Ping Frame.", WebSocketConnection.class.getName(), "prepareToDispatch");
                wsServlet.updateWSPingTime();
                if(rdata == null){
                    pingMessage = new byte[0];
                    notifyProcessor(20);
                } else {
                    pingMessage = (byte[]) rdata;
                    notifyProcessor(20);
                }
                if(isPingResponseEnabled) {
                    sendPongFrame(rdata);
                }
            }
            else if(wsReadFrame.isPongFrame()){
                logger.addDebugLog(Level.FINE, "Received Pong Frame.", WebSocketConnection.class.getName(), "prepareToDispatch");
                if(rdata == null){
                    pongMessage = new byte[0];
                    notifyProcessor(21);
                } else {
                    pongMessage = (byte[]) rdata;
                    notifyProcessor(21);
                }
            }
            else if(rdata == null){
                break;
            }
            else if(wsReadFrame.isContinuationFrame()) {
                clist.add(rdata);
                if(wsReadFrame.isLastFrame()) {
                    Object cobj = processContinuationData();
                    continuationFrame = -1;
                    if(cobj != null){
                        plist.add(cobj);
                        process = true;
                    } else {
                        logger.log(Level.SEVERE, "Continuation frames processed should not be null. Kindly check.", WebSocketConnection.class.getName(), "prepareToDispatch");
                    }
                }
            }
            else{
                plist.add(rdata);
                process = true;
            }
            // Bytes after this frame in the same buffer; they must be taken before reset, which
            // clears the buffer.
            byte[] unconsumed = wsReadFrame.getUnconsumed();
            wsReadFrame.reset();
            if(unconsumed == null){
                break;
            }
            logger.addDebugLog(Level.FINE, "{0} AWS --> ReadFrame has consumed data size={1}", WebSocketConnection.class.getName(), "prepareToDispatch", new Object[]{client.getRawIPAddress(), unconsumed.length});
            // Adding them reruns process; if the next frame is incomplete its bytes stay in the
            // parser until the next read completes it.
            wsReadFrame.add(unconsumed);
            if(!wsReadFrame.isComplete()){
                logger.addDebugLog(Level.FINE, "{0} AWS --> ReadFrame incomplete unconsumed data", WebSocketConnection.class.getName(), "prepareToDispatch", new Object[]{client.getRawIPAddress()});
                break;
            }
        }
        // Moving plist into wsPayloads front to back keeps messages in arrival order before a
        // single notification.
        if(process){
            if(plist.size() > 0){
                logger.addDebugLog(Level.FINE, "{0} AWS --> prepare to batch process {1}", WebSocketConnection.class.getName(), "prepareToDispatch", new Object[]{client.getRawIPAddress(), plist.size()});
            }
            while(plist.size() > 0){
                wsPayloads.add(plist.remove(0));
            }
            notifyProcessor(-1);
        }
    }

    /**
     * Invoked after state 20; servlet exceptions are swallowed so one failing callback does not
     * stop the caller.
     */
    public void handlePing(){
        try {
            if(wsServlet != null) {
                wsServlet.onPingMessage(pingMessage);
            }
        } catch (Exception e){}
    }

    public void handlePong(){
        try {
            if(wsServlet != null) {
                wsServlet.onPongMessage(pongMessage);
            }
        } catch (Exception e){}
    }

    public boolean isWSClosed(){
        return wsClosed;
    }

    public boolean isWebSocket(){
        return webSocket;
    }

    /**
     * Returns null when no message is waiting.
     */
    public Object pollWSPayload(){
        return wsPayloads.poll();
    }

    /**
     * The two overloads deliver byte and text messages to the servlet's matching handleRead.
     */
    public void handleWSRead(byte[] data)throws IOException{
        wsServlet.handleRead(data);
    }

    public void handleWSRead(String data) throws IOException{
        wsServlet.handleRead(data);
    }

    public void handleWSWriteAck(long index) throws IOException{
        wsServlet.onWriteAck(index);
    }

    public void handleWSWriteFailure() throws Exception {
        if(wsServlet != null){
            wsServlet.onWriteFailure(wsServlet.request, wsServlet.response);
        }
    }

    public String getWSEngineName() {
        if(wsServlet != null) {
             return wsServlet.getEngineName();
        }
        return null;
   }

    /**
     * Called from the constructor. Resolves the servlet for the URL, enables async frame
     * processing and servlet thread safety only when both global and engine settings agree, sets
     * up compression, applies the write limit, holds reads, then creates the parser and payload
     * queue. An exception is logged and the remaining steps are skipped.
     */
    public void setWebSocket(){
        try {
	        webSocket = true;
	        wsServlet = (WebSocket)WebEngine.getEngineByAppName(webengineName).getServlet(reqUrl);
            response.startInstrumentation(request);
            asyncframeproc = ConfManager.isAsyncFrameProcEnabled() && WebEngine.getEngineByAppName(webengineName).getWebEngineConf().isAsyncFrameProcEnabled();
            clist = new ArrayList();
            plist = new ArrayList();
            wsdatalist = new ArrayList();
            wsservletthreadsafe = ConfManager.isWSServletThreadSafe() && WebEngine.getEngineByAppName(client.getWebEngineName()).isWSServletThreadSafe();

            // The inflater and deflater exist only when compression was negotiated; inflate passes
            // data through unchanged when the inflater is null.
            if (request.isCompressionEnabled()) {
                this.isPerMessageDeflate = request.isCompressionEnabled();
                this.compressionDetails = request.getCompressionDetails();
                // Inflater(true) and Deflater(level 2, true) work on raw deflate data without a
                // zlib header; both live for the whole connection, so compression context carries
                // across messages.
                inflater = new Inflater(true);
                deflater = new Deflater(2, true);
            }
            // Example: an engine write limit of -1 falls back to ConfManager.getWriteLimit(),
            // while 65536 is used as is; with no engine on the local port no limit is set.
            int i = -1;
            if (WebEngine.getEngineByPort(client.getLocalPort()) != null) {
                int tempWriteLimit = WebEngine.getEngineByPort(client.getLocalPort()).getWebEngineConf().getWriteLimit();
                i = tempWriteLimit != -1 ? tempWriteLimit : ConfManager.getWriteLimit();
                setWriteLimit(i);
            }
            // A failure to hold reads is logged at FINE and setup continues.
            try {
                holdRead();
            } catch (Exception ex) {
                logger.addExceptionLog(Level.FINE, "Unable to put client on hold " + client + " , Message ", WebSocketConnection.class.getName(), "setWebSocket", ex);
    		}
    		wsReadFrame = new WebSocketReadFrame();

            wsPayloads = new ConcurrentLinkedQueue<Object>(); 
        }
        catch(Exception ex){
	        logger.addExceptionLog(Level.INFO, "Exception while initializing websocket", WebSocketConnection.class.getName(), "setWebSocket", ex);
        }
        return ;
    }

    // Restores the empty-block tail stripped by permessage-deflate before inflating the last fragment of a message
    private byte[] inflate(byte[] data, boolean last) throws DataFormatException {
        // Example: with a limit of 1000 and 1024-byte output chunks, the first chunk gives 0 +
        // 1024 > 1000 and throws. A limit of 0 or less disables the cap. The loop stops once
        // inflate returns 0, when it needs more input or has finished.
        if (inflater == null) {
            return data;
        }

        byte[] input = data;
        // The tail goes on a new array only for the final fragment of a message, so the caller's
        // data is not changed.
        if (last) {
            input = new byte[data.length + DEFLATE_TAIL.length];
            System.arraycopy(data, 0, input, 0, data.length);
            System.arraycopy(DEFLATE_TAIL, 0, input, data.length, DEFLATE_TAIL.length);
        }

        inflater.setInput(input);

        // The initial size of twice the input is only a starting capacity; the stream grows as
        // needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 2);
        byte[] buf = new byte[1024];
        int maxInflated = getMaxDataPerWSRead();
        int n;
        while ((n = inflater.inflate(buf)) > 0) {
            if (maxInflated > 0 && baos.size() + n > maxInflated) {
                throw new DataFormatException("Inflated payload exceeds " + maxInflated + " bytes");
            }
            baos.write(buf, 0, n);
        }

        return baos.toByteArray();
    }

    /**
     * True only when the request negotiated compression during setWebSocket.
     */
    public boolean isPerMessageDeflate () {
        return this.isPerMessageDeflate;
    }

    /**
     * Returns 0 before the payload queue exists.
     */
    public int getwsPayloadSize(){
        return (wsPayloads != null) ? wsPayloads.size() : 0;
    }

    public int getwsdatalistSize(){
        return wsdatalist.size();
    }

    public Deflater getDeflater() {
        return deflater;
    }

    /**
     * Non-blocking; returns false when another thread holds the lock and true again for a thread
     * that already holds it, which then needs a matching release.
     */
    public synchronized boolean acquireWSProcessorLock(){
        return wsprocessorlock.tryLock();
    }

    /**
     * Reports ownership by the calling thread only, not whether any thread holds the lock.
     */
    public boolean isWSProcessorLocked() {
        return wsprocessorlock.isHeldByCurrentThread();
    }

    /**
     * Must be called by the owning thread. After unlocking it re-notifies if payloads arrived
     * while locked, because notifyProcessor(-1) ignored them during that time.
     */
    public synchronized void releaseWSProcessorLock(){
        wsprocessorlock.unlock();
        if(isActive() && wsPayloads != null && wsPayloads.size() > 0) {
            notifyProcessor(-1);
        }
    }

    /**
     * Overrides the value computed in setWebSocket for this connection.
     */
    public void setWSServletThreadSafe(boolean status) {
        wsservletthreadsafe = status;
    }

    public boolean isWSServletThreadSafe(){
        return wsservletthreadsafe;
    }

    /**
     * Both helpers are no-ops, returning false, once the client has been cleared by close.
     */
    private void setEndNotified(boolean notify){
        if(client != null){
            client.setEndNotified(notify);
        }
    }

    private boolean getEndNotified(){
        if(client != null){
            return client.getEndNotified();
        }
        return false;
    }


    /**
     * A two-byte frame: the first byte sets FIN with the ping opcode, the second byte sets no mask
     * bit and zero length. Output size is set before writing with index -1; errors are logged.
     * Nothing is sent unless setWebSocket ran.
     */
    public void pingWebSocket(){
        try{
            if(!webSocket){
                return ;
            }
            byte[] d = new byte[2];
            d[0] = (byte) 0x89;
            d[1] = 0;
            setOutputDataSize(d.length);
            writeData(ByteBuffer.wrap(d), -1L);
        }
        catch (Exception e){
            logger.addExceptionLog(Level.INFO, ipaddr + "AWS --> Error while pinging ", WebSocketConnection.class.getName(), "pingWebSocket", e);
        }
        return ;
    }

    /**
     * Same layout as the ping with the close opcode. setCloseAfterWrite and then
     * invokeWriteIfNeeded make the connection close once the frame has been flushed.
     */
    public void sendCloseFrame(){
        try{
            if(!webSocket){
                return ;
            }
            byte[] d = new byte[2];
            d[0] = (byte) 0x88;
            d[1] = 0;
            setOutputDataSize(d.length);
            writeData(ByteBuffer.wrap(d), -1L);
            setCloseAfterWrite();
            invokeWriteIfNeeded();
        }
        catch (Exception e){
            logger.addExceptionLog(Level.INFO, ipaddr + "AWS --> Error while sending close frame ", WebSocketConnection.class.getName(), "sendCloseFrame", e);
        }
        return ;
    }

    /**
     * Each byte becomes two uppercase digits, e.g. 0x1F gives "1F". Masking with 0xFF keeps bytes
     * at or above 0x80 from giving negative table indexes.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEXARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEXARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * wsClosed is set first so ongoing frame processing stops dispatching, the parser buffer is
     * dropped, and then the servlet is told the socket closed.
     */
    public void clearWebSocket() {
    	wsClosed = true;
    	if(wsReadFrame != null){
    		wsReadFrame.clear();
    	}
    	wsReadFrame = null;
    	if(wsServlet != null) {
    		wsServlet.handleClose();
    	}
    }

    /**
     * Incremental frame parser, one frame at a time. readFrame stays in write mode between calls;
     * lastReadPosition is the parse cursor and lastPosition the write position. Each process call
     * completes at most one stage, and reset prepares it for the next frame.
     */
    class WebSocketReadFrame{

        /**
         * The buffer starts at the client read limit and add may grow it up to
         * getMaxDataPerWSRead.
         */
        private int wread_limit = getReadLimit();
        private ByteBuffer readFrame = ByteBuffer.allocate(wread_limit);
        private int stage = 0;
        /**
         * Bytes the current stage needs before process can advance; stage 0 needs one header byte.
         */
        private int bytesToRead = 1;
        private int opcode = -1;
        private boolean isMasked = false;
        private byte[] mask;
        private int maskIndex = 0;
        private int payloadSize = -1;
        private boolean completed = false;
        private boolean error = false;
        private boolean fclosed = false;
        private int lastReadPosition = 0;
        private int lastPosition = 0;
        private boolean isCompressed = false;
        private boolean fin = true;
        private Object rawPayload = null;




        /**
         * Clears only this frame's state; msgCompressed and continuationFrame in the outer class
         * persist so a fragmented message keeps its state across frames. The buffer is reallocated
         * only if the read limit changed.
         */
        public void reset(){
        	stage = 0;
        	bytesToRead = 1;
        	opcode = -1;
        	isMasked = false;
        	mask = null;
        	maskIndex = 0;
        	payloadSize = -1;
        	completed = false;
        	error = false;
        	fclosed = false;
        	lastReadPosition = 0;
        	lastPosition = 0;
        	isCompressed = false;
            fin = true;
            rawPayload = null;
        	wread_limit = getReadLimit();
        	readFrame.clear();
        	if(wread_limit != readFrame.limit()){
        		readFrame = ByteBuffer.allocate(wread_limit);
        	}
        }

        // Stages: 0 header byte, 1 length byte, 2 extended length, 3 mask, 4 payload, 5 done
        public boolean process()throws IOException, AWSException{
        	// Saves the write position, flips, and moves to the parse cursor to get a read view.
        	// Example: 10 bytes written with the cursor at 2 gives 8 bytes in hand. Every exit
        	// restores limit and position so add can keep appending.
        	lastPosition = readFrame.position();
        	readFrame.flip();
        	readFrame.position(lastReadPosition);
        	int dataInHand = readFrame.limit()-readFrame.position();
        	// Not enough bytes for this stage: back to write mode and wait for more data.
        	if(dataInHand < bytesToRead){
        		readFrame.limit(wread_limit);
        		readFrame.position(lastPosition);
        		return false;
        	}
        	switch(stage){
        		case 0: 
        			byte header = readFrame.get();
        			// The low 4 bits are the opcode, 0x80 is FIN, 0x40 is RSV1, and 0x08 is set
        			// for control opcodes 8 to 15.
        			opcode = header & 0x0F;
                    fin = ((header & 128) != 0);
                    boolean rsv1 = (header & 64) != 0;
                    boolean ctrl = (header & 8) != 0;

                    // RSV1 on a data frame starts a compressed message and is allowed only if
                    // compression is globally enabled and negotiated. A new uncompressed data
                    // frame clears the flag, and continuation frames (opcode 0) inherit it.
                    if (!ctrl && rsv1) {
                    	if(ConfManager.isWebSocketCompressionEnabled() && isPerMessageDeflate){
                    		msgCompressed = true;
                    	}
                    	else{
                    		throw new AWSException("Websocket Invalid read frame : Compressed data on Uncompressed Stream");
                    	}
                    }
                    else if (!ctrl && opcode != 0) {
                    	msgCompressed = false;
                    }
                    // Control frames are never inflated, even within a compressed message.
                    isCompressed = !ctrl && msgCompressed;

        			// A close frame completes at once without reading its length or payload;
        			// returning false stops add's loop.
        			if(opcode == 8){
        				completed = true;
        				fclosed = true;
        				return false;
        			}

                    // A non-final frame with a real opcode opens a fragmented message. A new data
                    // frame while one is open throws, while ping and pong may be interleaved.
                    if(!fin && opcode != 0){//start of continuation frame
                    	continuationFrame = opcode;
                    }
                    else if(continuationFrame != -1 && opcode != 0){//continuation frame already in process, since non-control frame is not allowed to be interleaved
                    	if(isPingFrame() || isPongFrame() || isCloseFrame()){
                    	    logger.addDebugLog(Level.FINE, "PING / PONG / CLOSE Frame received in between WS Continuation frame processing. OPCODE : {0}", WebSocketConnection.class.getName(), "process", new Object[]{opcode});
                    	}
                    	else{
                    		logger.log(Level.SEVERE, "Protocol Error : fin : {0}, opcode : {1}, Initial Frame : {2}", WebSocketReadFrame.class.getName(), "process", new Object[]{fin, opcode, continuationFrame});
                    		throw new AWSException("Frame MisMatch Error");
                    	}
                    }

                    stage = 1;
                    bytesToRead = 1;
                    break;
         		case 1:
         			// The high bit is the mask flag and the low 7 bits the length; 126 means a
         			// 2-byte extended length and 127 an 8-byte one. Example: 0x85 gives masked,
         			// length 5, then the mask stage.
         			byte payloadByte = readFrame.get();
                    isMasked = (((payloadByte >> 7) & 1)  == 1 ? true : false);
                    payloadSize = payloadByte & 0x7F;
                    if(payloadSize < 126){
                        if(isMasked){
                           stage = 3;
                           bytesToRead = 4;
                        }
                        else{
                           stage = 4;
                           bytesToRead = payloadSize;
                        }
                    }
                    else if(payloadSize == 126){
                        stage = 2;
                        bytesToRead = 2;
                    }
                    else if(payloadSize == 127){
                        stage = 2;
                        bytesToRead = 8;
                    }
                    break;
         		case 2:
         			// Big-endian accumulation, e.g. bytes 0x01 0x00 give 256. A negative value
         			// (top bit set in the 8-byte form) or one beyond int range throws.
         			byte[] extnByte = new byte[bytesToRead];
         			readFrame.get(extnByte);
         			long extnSize = 0;
         			for(int i = 0; i < bytesToRead; i++){
         				extnSize = extnSize << 8 | (extnByte[i] & 0xFF);
         			}
         			if(extnSize < 0 || extnSize > Integer.MAX_VALUE){
         				throw new AWSException("Websocket Invalid read frame : Payload length " + extnSize);
         			}
         			payloadSize = (int) extnSize;
           			if(isMasked){
                        stage = 3;
                        bytesToRead = 4;
           			}
           			else{
           				stage = 4;
           				bytesToRead = payloadSize;
           			}
           			break;
         		case 3:
         			mask = new byte[4];
                    readFrame.get(mask);
                    stage = 4;
           			bytesToRead = payloadSize;
           			break;
           		case 4:
           			// Byte i is XORed with mask[i % 4]; maskIndex starts at 0 for each frame after
           			// reset.
           			if(payloadSize > 0){
           				byte[] payload = new byte[payloadSize];
           				readFrame.get(payload);
           				if(isMasked){
           					for(int i = 0; i < payload.length; i++){
           						payload[i] ^= mask[maskIndex];
           						maskIndex = (maskIndex+1)%4;
           					}
           				}
                        // Inflated payloads are capped by getMaxDataPerWSRead inside inflate; a
                        // DataFormatException is rethrown as AWSException, which add turns into a
                        // parser error.
                        if(isCompressed){
                        	try{
                        		// Only a whole text frame becomes a String here; text fragments
                        		// stay bytes and are decoded after joining in processStrData.
                        		if(isTextFrame() && !isContinuationFrame()){
                                    rawPayload = new String(inflate(payload, fin), "UTF-8");
                                }
                                else{
                                	rawPayload = inflate(payload, fin);
                                }
                        	}
                        	catch(DataFormatException dfe){
                        		throw new AWSException("Websocket Decompression Error : "+dfe.getMessage());
                        	}
                        }
                        else{
                            if(isTextFrame() && !isContinuationFrame()){
                        	    rawPayload = new String(payload, "UTF-8");
                            }
                            else{
                            	rawPayload = payload;
                            }
                        }
           			}
           			else if(opcode < 8){
           				rawPayload = (isTextFrame() && !isContinuationFrame()) ? "" : new byte[0];
           			}
           			// Stage 5 with bytesToRead 0 marks the frame done; further bytes remain in the
           			// buffer for getUnconsumed.
           			completed = true;
                    stage = 5;
                    bytesToRead = 0;
           			break;
        	}
            // Saves the cursor and returns true only while the next stage already has its bytes
            // and the frame is unfinished, so add keeps looping.
            dataInHand = readFrame.limit()-readFrame.position();
            lastReadPosition = readFrame.position();
        	readFrame.limit(wread_limit);
        	readFrame.position(lastPosition);
        	return dataInHand >= bytesToRead && !completed;
        }

        public Object getRawPayload(){
        	return rawPayload;
        }

        /**
         * Counts characters for a String and bytes for an array; returns 0 when rawPayload is null
         * because the cast then fails.
         */
        public int getRawPayloadLength(){
        	try{
        		return (rawPayload instanceof String) ? ((String)rawPayload).length() : ((byte[])rawPayload).length;
        	}
        	catch(Exception e){
        		return 0;
        	}
        }

        /**
         * Uses the outer continuationFrame, so later fragments of a text message count as text.
         * Example: a first frame with opcode 1 and FIN clear sets continuationFrame to 1, and its
         * fragments then return true.
         */
        public boolean isTextFrame(){
        	if(opcode >= 8){
        		return false;
        	}
        	if(fin && (opcode == HttpResponse.OPCODE_TEXT || continuationFrame == HttpResponse.OPCODE_TEXT)){
        		return true;
        	}
        	else if(!fin && continuationFrame == HttpResponse.OPCODE_TEXT){
        		return true;
        	}
        	else{
        		return false;
        	}
        }

        public boolean isComplete(){
        	return completed;
        }

        public boolean isPingFrame(){
        	return (opcode == 9);
        }

        public boolean isPongFrame(){
        	return (opcode == HttpResponse.OPCODE_PONG);
        }

        public boolean isCloseFrame(){
        	return (opcode == 8);
        }

        /**
         * True for every non-final frame, including the first one of a fragmented message, and for
         * a final frame with opcode 0.
         */
        public boolean isContinuationFrame(){
            if(!fin){
                return true;
            }
            else if(fin && opcode == 0){
                return true;
            }
            else{
                return false;
            }
        }

        public boolean isLastFrame(){
        	return fin;
        }

        public boolean isClosed(){
            return fclosed;
        }

        public boolean isError(){
            return error;
        }

        /**
         * Returns the bytes between the parse cursor and the write position, the start of the next
         * frame, or null if none; it must run before reset.
         */
        public byte[] getUnconsumed(){
        	byte[] unconsumed = null;
        	readFrame.position(lastReadPosition);
        	int dataInHand = lastPosition-readFrame.position();
        	if(dataInHand > 0){
        		logger.addDebugLog(Level.FINE, "{0} AWS --> hasUnconsumed data {1}", WebSocketReadFrame.class.getName(), "getUnconsumed", new Object[]{client.getRawIPAddress(), dataInHand});
        		unconsumed = new byte[dataInHand];
        		readFrame.get(unconsumed);
        	}
        	return unconsumed;
        }

        /**
         * Appends bytes and parses as far as they allow. Any exception sets error and completed so
         * prepareToDispatch closes the connection rather than waiting for more data.
         */
        public void add(byte[] data)throws IOException, AWSException{
		    int newcapacity = -1;
            try{
	        	if(data == null){
		        	return ;
		        }
		        logger.addDebugLog(Level.FINE, "{0} AWS --> RF add {1}", WebSocketReadFrame.class.getName(), "add", new Object[]{client.getRawIPAddress(), data.length});
		        // Growth example: capacity 4096, position 4000, 500 new bytes: 4500 < 8192 so
		        // capacity doubles to 8192, lowered to the per-read maximum when that is 4500 or
		        // more. Past the maximum it throws.
		        if(readFrame.remaining() < data.length){
		        	if(readFrame.position() + data.length < readFrame.capacity() * 2){
			        	newcapacity = (readFrame.capacity() * 2);	
			        	if(newcapacity > getMaxDataPerWSRead() && readFrame.position() + data.length <= getMaxDataPerWSRead()){
			        		newcapacity = getMaxDataPerWSRead();
			        	}
		        	}
		        	else{
		        		newcapacity = readFrame.position() + data.length;
		        	}
		        	if(newcapacity > getMaxDataPerWSRead()){
		        		throw new AWSException("Buffer exhaust");
		        	}
		        	// Copying from offset 0 keeps every byte at the same index, so
		        	// lastReadPosition and lastPosition stay valid in the new buffer.
		        	ByteBuffer newBB = ByteBuffer.allocate(newcapacity);
		        	readFrame.flip();
		        	newBB.put(readFrame);	
		        	readFrame = newBB;
		        	// process restores the limit to wread_limit, so it must track the new
		        	// capacity.
		        	wread_limit = newBB.capacity();
		        }
		        readFrame.put(data);
		        while(process()) {
                    logger.addDebugLog(Level.FINE, "Useless code check", WebSocketReadFrame.class.getName(), "add");
                }
            }
            catch(Exception e){
        		error = true;
        		completed = true;
                logger.log(Level.SEVERE, "[Exception] AWS DEBUG --> rf:" + readFrame + ", data.length:" + data.length + ", newcapacity:" + newcapacity + ", macdataperwsread:" + getMaxDataPerWSRead() + ", lastPosition:" + lastPosition + ", lastReadPosition:" + lastReadPosition + ", bytesToRead:" + bytesToRead + ", wread_limit:" + wread_limit + ", lastpayloadSize:" + payloadSize + ", this:" + client, WebSocketReadFrame.class.getName(), "add", e);
            }
        }

        /**
         * Drops the payload and buffered bytes; exceptions here are ignored during teardown.
         */
        public void clear() {
            try {
               rawPayload = null;
               readFrame.clear();
            } catch(Exception e) {
            }
        }




    }

    public WebSocket getWSServlet() {
        return wsServlet;
    }

    public void setWSServlet (WebSocket wsServlet){
        this.wsServlet = wsServlet;
    }

    /**
     * Protocol tag for this connection type.
     */
    public String getProtocolType() {
        return "ws";
    }

    public int getSocketPort() {
        return client.getSocketPort();
    }

    public String getRawIPAddress(){
        return client.getRawIPAddress();
    }

    public void updateExternalHit(String domain) {
        client.updateExternalHit(domain);
    }

    public boolean isStreamModeEnabled() {
        return client.isStreamModeEnabled();
    }

    public String getRequestType() {
        return client.getRequestType(); 
    }

    public String getRequestVersion() {
        return client.getRequestVersion();
    }

    public String getRequestURL() {
        return client.getRequestURL();
    }

    public String getRawRequestURL() {
        return client.getRawRequestURL(); 
    }

    public String getStatsRequestURL() {
        return client.getStatsRequestURL();
    }

    public String getIPAddress() {
        return client.getIPAddress();
    }

    public HashMap getRequestHeaders() {
        return client.getRequestHeaders();
    }

    public HashMap getOriginalHeaderMap() {
        return client.getOriginalHeaderMap();
    }

    public HashMap getParamMap() {
        return client.getParamMap();
    }

    public byte[] getRawBodyContent() {
        return client.getRawBodyContent(); 
    }

    public int getLocalPort() {
        return client.getLocalPort();
    }

    /**
     * Falls back to "http" when there is no client.
     */
    public String getScheme() {
    	if( client == null ) {
    		return "http";
    	}
        return client.getScheme();
    }

    /**
     * Returns null once close has cleared the client.
     */
    public String getWebEngineName(){
        return client != null ? client.getWebEngineName() : null;
    }

    /**
     * Lowercases the key before lookup, so only lowercase keys in headerMap can match.
     */
    public String getHeader(String headerKey) {
        return (String) headerMap.get(headerKey.toLowerCase());
    }

    public HashMap getHeaderMap() {
        return headerMap;
    }

    /**
     * This and most later delegations call client directly, so they must not be used after close
     * sets it to null.
     */
    public void setReqPayloadSize(long size) {
        client.setReqPayloadSize(size);
    }

    public void setOutputDataSize(long size) {
        client.setOutputDataSize(size);
    }

    public void setRequestState(int state) {
        client.setRequestState(state);
    }

    public void setOPDataSizeConfigured(boolean status) {
        client.setOPDataSizeConfigured(status);
    } 

    public boolean isOPDataSizeConfigured() {
        return client.isOPDataSizeConfigured();
    }

    /**
     * The three writeData overloads log client failures instead of throwing them.
     */
    public void writeData(ByteBuffer data) {
        try{
            client.writeData(data);
        }
        catch(Exception e){
            logger.addExceptionLog(Level.INFO, "Exception in writeData for client " + client + ", ipAddr " + getIPAddress() + " - Details ", WebSocketConnection.class.getName(), "writeData", e);
        }
    }

    public void writeData(ByteBuffer data, long index) {
        try {
            client.writeData(data, index);
        }
        catch(Exception e){
            logger.addExceptionLog(Level.INFO, "Exception in writeData for client " + client + ", ipAddr " + getIPAddress() + " - Details ", WebSocketConnection.class.getName(), "writeData", e);
        }
    }


    public void writeData(ByteBuffer data, long index, boolean error){
        try{
            client.writeData(data, index, error);
        }
        catch(Exception e){
            logger.addExceptionLog(Level.INFO, "Exception in writeData for client " + client + ", ipAddr " + getIPAddress() + " - Details ", WebSocketConnection.class.getName(), "writeData", e);
        }
    }

    public boolean isWriteDataInQueueEnabled(){
    	return (client != null && client.isWriteDataInQueueEnabled());
    }

    /**
     * Routes a write failure through notifyProcessor with state 15, which also marks the client
     * end-notified.
     */
    public void notifyWSWriteFailure(){
        notifyProcessor(15);
    }

    public void setPingResponse(boolean status) {
        isPingResponseEnabled = status;
    }

    /**
     * Guarded by a null check, so it is a no-op after close.
     */
    public void setWSMsgSuccessCallback(boolean status){
    	if(client != null){
            client.setWSMsgSuccessCallback(status);
    	}
    }

	public void enableHearBeatTracker() {
		client.enableHearBeatTracker();
	}

	public void disableAndRemoveFromRequestHeartBeatTracker() {
		client.disableAndRemoveFromRequestHeartBeatTracker();

    }



    public boolean isSecuredAccess() {
    	return client.isSecuredAccess();
    }

    public boolean isSSL() {
        return  ConfManager.isSSLPort(localport);
    }

    private int responseCode = -1;
    public int getResponseCode() {
        return responseCode;
    }
    private String responseMessage = null;
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * -1 and null mean keep the current value, so code and message can be set separately.
     */
    public void setStatusLine(int responseCode, String responseMessage){
    	if(responseCode != -1){
    		this.responseCode = responseCode;
    	}
    	if(responseMessage != null){
    		this.responseMessage = responseMessage;
    	}
    }

	public void setCloseAfterWrite()
	{
		if( client != null )
		{
			client.setCloseAfterWrite();
		}
	}

	public void reinit()
	{
		if( client != null )
		{
			client.reinit();
		}
	}

	public boolean isReinitSet()
	{
		return (client != null && client.isReinitSet());
	}

	public void invokeWriteIfNeeded()
	{
		if( client != null )
		{
			client.invokeWriteIfNeeded();
		}
	}

	/**
	 * No-op when the client is gone; otherwise may throw IOException from the client.
	 */
	public void holdRead()
	throws IOException
	{
		if( client != null )
		{
			client.holdRead();
		}
	}

	public boolean isOnHold()
	{
		return (client != null && client.isOnHold());
	}

	public void enable()
	throws IOException
	{
		if( client != null )
		{
			client.enable();
		}
	}


    public Object updateTimeLine(String key, Object value) {
        return client.updateTimeLine(key, value); 
	}

    public void enableKeepAlive() {
       client.enableKeepAlive();
    }

    public boolean isKeepAliveValid() {
        return client.isKeepAliveValid();
    }
    public void setKeepAliveTimeout(long timeout) {
        client.setKeepAliveTimeout(timeout);
    }

    public boolean isKeepAliveEnabled() {
        return client.isKeepAliveEnabled();
    }

    public ConcurrentHashMap getTimeLineInfo(String key) {
        return client.getTimeLineInfo(key);

    }
    public void startTimeLine(String key) {
        client.startTimeLine(key);
    }

    public void endTimeLine(String key) {
        client.endTimeLine(key);
    }

    public LinkedHashMap getTimeLine() {
        return client.getTimeLine();
    }

    public ConcurrentHashMap removeTimeLineInfo(String key) {
        return client.removeTimeLineInfo(key);
    }

    public void setEndAccessLogs(ZLMap zlmap) {
        client.setEndAccessLogs(zlmap);
    }

    /**
     * Passes any notification code through notifyProcessor, with its filtering of states 11 and
     * -1.
     */
    public void invokeNotification(int notification) {
         notifyProcessor(notification);
    }

	/**
	 * False after close or when the client reports itself inactive.
	 */
	public boolean isActive() {
		return (client != null && client.isActive());
	}

	public void setMaxDataPerWSRead(int wsreadlimit) {
		client.setMaxDataPerWSRead(wsreadlimit);
	}
	/**
	 * The per-read cap used by the parser's buffer growth and by inflate.
	 */
	public int getMaxDataPerWSRead() {
		return client.getMaxDataPerWSRead();
	}

	public long getInittime() {
		return client.getInittime();
	}

	public long getTimeTakenForHandshake() {
		return client.getTimeTakenForHandshake();
	}

	public boolean isNewConnection() {
		return client.isNewConnection();
	} 

	public void removeFromTimeoutTracker() {
		client.removeFromTimeoutTracker();
	}

	public void addServletTimeTaken(long timetaken) {
		client.addServletTimeTaken(timetaken);
	}

	public void readNextRequest() {
		client.readNextRequest();
	}

	public boolean isCloseBooleanSet() {
		return client.isCloseBooleanSet();
	}

	/**
	 * isSecurityFilterDisabled returns whatever setSecurityFilterStatus last stored, false by
	 * default.
	 */
	private boolean securityfilter = false;
	public void setSecurityFilterStatus(boolean status) {
		securityfilter = status;
	}

	public boolean isSecurityFilterDisabled() {
		return securityfilter;
	}

	private long reqproctime = 0;
	/**
	 * Adds each diff to a running total for this connection rather than replacing it.
	 */
	public void updateReqProcTime(long diff)
	{
		reqproctime += diff;
	}
	public long getRequestProcessorTime()
	{
		return reqproctime;
	}

	private long reqqueueinserttime = 0;
	public void setReqQueueInsertTime(long time)
	{
		reqqueueinserttime = time;
	}
	public long getReqQueueInsertTime()
	{
		return reqqueueinserttime;
	}

	public void setReadLimit(int limit)
	{
		client.setReadLimit(limit);
	}
	/**
	 * The read limit also sets the parser's starting buffer size, rechecked on each reset.
	 */
	public int getReadLimit()
	{
		return client.getReadLimit();
	}

	public void setWriteLimit(int length)
	{
		client.setWriteLimit(length);
	}

	public long getWriteLimit()
	{
		return client.getWriteLimit();
	}

	public void setReuseConnection (){
    	if(client != null){
    		client.setReuseConnection();
    	}
    }

	public void setReuseConnection(boolean value){
		if(client != null){
    		client.setReuseConnection(value);
		}
	}

    public void setMaxDataPerWrite(int maxdataperwrite)
    {
		client.setMaxDataPerWrite(maxdataperwrite);
    }
    public int getMaxDataPerWrite()
    {
		return client.getMaxDataPerWrite();
    }
	
	public void setWriteCapacity(int limit)
    {
		client.setWriteCapacity(limit);
    }
	public int getWriteCapacity()
    {
		return client.getWriteCapacity();
    }

	public int getPendingWriteBufferSize()
	{
		return client.getPendingWriteBufferSize();
	}

    public void setMaxZeroReadCount(int count)
    {
		client.setMaxZeroReadCount(count);
    }
	public int getZeroReadCount()
    {
		return client.getZeroReadCount();
    }
	
    public int getMaxZeroReadCount()
    {
		return client.getMaxZeroReadCount();
    }
    
    public boolean isWriteInitiated()
    {
		return client.isWriteInitiated();
    }

	/**
	 * Clears client after closing it, so later calls to null-guarded methods return defaults and a
	 * repeated close does nothing.
	 */
	public void close(String reason)
	{
		if( client != null )
		{
			client.close(reason);
			client = null;
		}
	}

}
