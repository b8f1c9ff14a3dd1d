/*
 * Sends queued QOS messages over one shared WebSocket and passes parsed incoming messages to a
 * registered handler. Callers queue strings with send, and a single dispatcher thread drains the
 * queue onto the socket, pinging when idle. When the socket closes, a ReConnector thread retries
 * until onOpen fires. These threads share the static flags: isReConnecting pauses dispatching, and
 * dispatchMsg together with the current qosDispatcher decides which dispatcher keeps looping.
 * sendMessage writes to ws without a check, so init must have created the socket first.
 */
package com.adventnet.wms.servercommon.qos;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketFactory;
import com.adventnet.wms.common.websocket.WebSocketHandler;
import com.adventnet.wms.servercommon.blog.ComponentsBlogRuntime;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QOSClient {
   
    private static final Logger LOGGER = Logger.getLogger(QOSClient.class.getName());
    /**
     * Each dispatcher reads this once per pass, so a stop takes effect after the current poll,
     * which waits up to 4 seconds.
     */
    private static volatile boolean dispatchMsg = false;
    private static boolean isInitialised = false;
    /**
     * True from a socket close until the next onOpen; it pauses the dispatcher and keeps onClose
     * from starting a second ReConnector.
     */
    private static volatile boolean isReConnecting = false;
    private static String sockurl;
    private static HashMap<String, String> headers;
    private static WebSocket ws;
    private static WSHandler wsHandler = new WSHandler();
    private static volatile QOSDispatcher qosDispatcher = new QOSDispatcher();
    /**
     * Holds at most 50 unsent messages; once it is full, send blocks its caller until the
     * dispatcher takes one.
     */
    private static BlockingQueue<String> blockingQueue = new ArrayBlockingQueue<>(50);
    private static DC.QOSMessageHandler qosMsghandler=null;

    public static void init(String url,boolean reInitialize,DC.QOSMessageHandler handler) throws WMSCommunicationException {
        init(url,null,reInitialize,handler);
    }

    /**
     * Returns at once when DC.isExternal() is true, or when already initialised and reInitialize
     * is false. Any failure, including a null url, is logged and leaves isInitialised false
     * instead of being thrown.
     */
    public static void init(String url,HashMap<String,String> headers,boolean reInitialize,DC.QOSMessageHandler handler) throws WMSCommunicationException {
        if (DC.isExternal()) {
            return;
        }
        try {
            if(isInitialised && !reInitialize){
                LOGGER.info("NS--> QOSClient is already initialised. ");
                return;
            }            
            if (url == null) {
                throw new Exception("NS--> QOS Connecting url is null. Unable to establish connection.");
            }
            qosMsghandler=handler;
            if (ws != null) {
                // The socket of an earlier init is closed without its close starting a reconnect.
                ws.setHandler(null);
                ws.close();
            }
            ws = WebSocketFactory.createSocket(url);
            sockurl = url;
            // Headers are stored only when non-empty, and the stored ones are what reconnect adds
            // again.
            if (headers != null && headers.isEmpty() == false) {
                QOSClient.headers = headers;
                ws.addHeaders(headers);
            }
            ws.setHandler(wsHandler);
            ws.connect();
            isInitialised = true;
        } catch (Exception e) {
            LOGGER.severe("NS--> Exception while initializing QOSClient. Exception: " + e.getMessage());
            isInitialised = false;
        }
    }

    /**
     * Rebuilds the socket from the url and headers saved by init. Only ReConnector calls it, and
     * it retries after any exception.
     */
    private static void reconnect() throws WMSCommunicationException {
        if (ws != null) {
            // The earlier socket is closed without its close starting another reconnect.
            ws.setHandler(null);
            try {
                ws.close();
            } catch (Exception e) {
                LOGGER.info("NS--> Exception while closing earlier QOS socket. Exception: " + e.getMessage());
            }
        }
        ws = WebSocketFactory.createSocket(sockurl);
        if (headers != null && headers.isEmpty() == false) {
            ws.addHeaders(headers);
        }
        ws.setHandler(wsHandler);
        ws.connect();
    }

    private static void sendMessage(String msg) throws WMSCommunicationException {
        ws.write(msg);
    }

    /**
     * Only queues the message for the dispatcher to write. A null message makes put throw, and an
     * interrupt while waiting for space does too; either is logged and the message is dropped.
     */
    public static void send(String msg) {
        if (DC.isExternal()) {
            return;
        }
        try {
            blockingQueue.put(msg);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NS--> Discarding message " + msg + " due to error while sending it. ", ex);
        }
    }

    /**
     * generateBlogInfo runs on every call, even when a running dispatcher makes the call return
     * early.
     */
    public static void startQOSDispatcher(){
        ComponentsBlogRuntime.generateBlogInfo();
        try {
            if (qosDispatcher.isAlive() && dispatchMsg){
                LOGGER.severe("NS--> QOSDispatcher is alive.");
                return;
            }
            dispatchMsg = true;
            // A thread runs once, so each start makes a new dispatcher; a stopped one still in its
            // wait ends there, as it is no longer the current one.
            qosDispatcher = new QOSDispatcher();
            qosDispatcher.start(); 
        } catch (Exception ex) {
            LOGGER.info("NS--> Exception while starting QOSDispatcher.. Exception: " + ex.getMessage());
        }
    }

    public static void stopQOSDispatcher() {
        dispatchMsg = false;
    }

    static class QOSDispatcher extends Thread {

        public QOSDispatcher() {
            super("QOS/QOSDispatcher");
        }

        @Override
        public void run() {
            // Starting at 0 makes the first pass send the blog info at once. After that it is sent
            // when more than 300000 ms (5 minutes) have passed since the last send.
            long lastSendBlogTime =0L;
            while (dispatchMsg && qosDispatcher == this) {
                try {
                    // While reconnecting, queued messages stay where they are and the check
                    // repeats each second.
                    if (isReConnecting) {
                        Thread.sleep(1000);
                        continue;
                    }                    
                     // When no message arrives within 4 seconds, a ping map is sent instead, so an
                     // idle connected socket sees a write about every 4 seconds.
                     String msg  = blockingQueue.poll(4,TimeUnit.SECONDS);
                     if(msg != null){
                         sendMessage(msg);
                     } else{
                         Map<String,Object> data = new HashMap<>();
                         data.put("ping","sastrue");
                         sendMessage(HttpDataWraper.getString(data));
                     }
                    if(System.currentTimeMillis() - lastSendBlogTime > (5*60*1000)){
                        lastSendBlogTime = System.currentTimeMillis();
                        sendMessage(ComponentsBlogRuntime.getComponentsBlogInfo());
                    }
               } catch (Exception ex) {
                    LOGGER.severe("Error inside QOSDispatcher. Unable to dispatch QOS message.  Exception: " + ex);
                }  
            }
        }
    }

    private static class WSHandler implements WebSocketHandler {

        @Override
        public void onOpen() {
            isReConnecting = false;
            LOGGER.info("NS--> QOS Connection opened.");
        }

        @Override
        public void onMessage(String msg) {
           
            try {
                // Parse errors and handler exceptions are logged with the raw text and not
                // rethrown.
                Map<String, Object> message = (Map) HttpDataWraper.getObject(msg);
                      if (message == null) {
                        LOGGER.severe("DK--> WSHandler Message is null");
                        return;
                      }
                if(qosMsghandler != null){
                            qosMsghandler.handleMessage(message);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "DK--> Error while WSHandler message : " + msg, ex);
            }
        }

        @Override
        public void onClose(int err) {
            LOGGER.info("NS--> QOS Connection closed. Status Code: " + err);
            // Closes of sockets replaced by init or reconnect never reach here, because their
            // handler is cleared first.
            if (!isReConnecting) {
                isReConnecting = true;
                new ReConnector().start();
            }
        }
    }

    private static class ReConnector extends Thread {

        /**
         * Delays in seconds between attempts, and the last one repeats. Attempts start at 0, 1, 3,
         * 8, 18, 48 and 108 seconds, then come every 60 seconds.
         */
        private int[] reconnectiontime = {1, 2, 5, 10, 30, 60};

        public ReConnector() {
            super("QOSReconnector/ReConnector");
        }

        @Override
        public void run() {
            int i = 0;
            try {
                LOGGER.info("NS--> QOS ReConnector Thread started.");
                // Loops until onOpen clears isReConnecting. A failed attempt is logged and tried
                // again after the next delay.
                while (isReConnecting) {
                    try {
                        reconnect();
                    } catch (Exception ex) {
                        LOGGER.severe("NS--> Error while re-connecting websocket connection. Exception: " + ex.getMessage());
                    }
                    // The sleep follows every attempt, a successful one included, and
                    // isReConnecting is only checked again after it.
                    if (i < reconnectiontime.length - 1) {
                        Thread.sleep(reconnectiontime[i] * 1000);
                        i++;
                    } else {
                        Thread.sleep(reconnectiontime[i] * 1000);
                    }
                }
                LOGGER.info("NS--> QOS ReConnector Thread closed.");
            } catch (Exception ex) {
                LOGGER.severe("NS--> Error whhile re-connecting websocket connection. Exception: " + ex.getMessage());
            }
        }
    }
    
    public static class GridLogger {
        
        public static class ActiveReplacement {
            public static void send(Hashtable<String, Object> message) {
                
                // The "__activerep" key goes into the caller's own table before the table is
                // serialised and queued through send.
                message.put("__activerep", "");                
                QOSClient.send(HttpDataWraper.getString(message));
            }
        }
    }      
}
