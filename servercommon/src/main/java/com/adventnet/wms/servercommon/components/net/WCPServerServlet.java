package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.connection.WCPServerConn;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.WebSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WCP endpoint: the WebSocket servlet of the web engine that serves the WCP port, mapped at
 * WCPConfManager.getWCPURI() (server pools, uri "srv"), at "/idb" (the cross-DC relay's pool, uri
 * "idb") and at any other url for API clients (uri "api").
 *
 * Before the 101 answer it checks the session: WCPSessionManager initialised (else
 * "x-wcp-initialised: false"); with WCP security on, the client's cluster allowed (501), its IP
 * allowed when this server is in a grid (502), and the access token of
 * ServerAccessTokenProviderImpl (503 failed, 504 expired, with
 * "x-wcp-accesstoken-verification-status"); for API clients with API security on, the API allowed
 * (505). A refused session gets its answer and is closed. "x-datastream-paused: true" tells the
 * client that this uri is paused. An accepted session is a WCPServerConn registered with
 * WCPSessionManager; its messages go through a WCPIsolationHandler when the WCP conf enables
 * request-processing queues, else they run on the web server's thread; it is unregistered when the
 * socket ends.
 */
public class WCPServerServlet extends WebSocket {

    private static final Logger LOGGER = Logger.getLogger(WCPServerServlet.class.getName());

    private static WCPIsolationHandler serverReqHandler = null;
    private static WCPIsolationHandler apiReqHandler = null;

    private WCPConstants.ClientType clientType;
    private String refusal = null;
    private WCPServerConn conn = null;
    private WCPIsolationHandler handler = null;

    /**
     * The start of WCP from conf/wcpprops.properties (the "wcpprops" conf a grid would push, keys
     * of WCPConfManager.setWCPProps): the WCP props, WCPDispatcher, WCPSessionManager (servlets of
     * conf/wcpservlet.properties) and the request-processing queues. False, with nothing started,
     * when the file is not there.
     */
    public static synchronized boolean initialize(String serverHome) throws Exception {
        File file = new File(serverHome + File.separator + "conf" + File.separator + "wcpprops.properties");
        if (!file.isFile()) {
            return false;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        Hashtable<String, String> wcpProps = new Hashtable<String, String>();
        for (String key : props.stringPropertyNames()) {
            wcpProps.put(key, props.getProperty(key).trim());
        }
        WCPConfManager.setWCPProps(HttpDataWraper.getString(wcpProps));
        WCPDispatcher.initialize(false);
        WCPSessionManager.initialize();
        if (WCPConfManager.isReqProcessingBQEnabled() && serverReqHandler == null) {
            serverReqHandler = new WCPIsolationHandler("serverreqproc", "serverreqproc", WCPConfManager.getServerReqProcessingCorePool(), WCPConfManager.getServerReqProcessingMaxPool(),
                    WCPConfManager.getServerReqProcessingIsoMaxPool(), WCPConfManager.getServerReqProcessingQueueSize(), WCPConfManager.getServerReqProcessingIsolationThreshold(),
                    WCPConfManager.getServerReqProcessingMaxIsolationLimit(), WCPConfManager.isIsoEnabledInServerReqProc());
            apiReqHandler = new WCPIsolationHandler("apireqproc", "apireqproc", WCPConfManager.getApiReqProcessingCorePool(), WCPConfManager.getApiReqProcessingMaxPool(),
                    WCPConfManager.getApiReqProcessingIsoMaxPool(), WCPConfManager.getApiReqProcessingQueueSize(), WCPConfManager.getApiReqProcessingIsolationThreshold(),
                    WCPConfManager.getApiReqProcessingMaxIsolationLimit(), WCPConfManager.isIsoEnabledInApiReqProc());
        }
        LOGGER.log(Level.INFO, "HB--> WCP started. port={0} uri={1} security={2} reqProcessingBQ={3}",
                new Object[]{WCPConfManager.getWCPPort(), WCPConfManager.getWCPURI(), WCPConfManager.isWCPSecurityEnabled(), WCPConfManager.isReqProcessingBQEnabled()});
        return true;
    }

    private static String param(HttpRequest request, String name) {
        String value = request.getParameter(name);
        return (value == null) ? null : value.trim();
    }

    @Override
    public void onHandshake(HttpRequest request, HttpResponse response) throws IOException {
        String url = request.getRequestURL();
        if (WCPConfManager.getWCPURI().equals(url)) {
            clientType = WCPConstants.ClientType.SERVER;
        } else if (("/" + WCPConstants.WCP_IDB_URI).equals(url)) {
            clientType = WCPConstants.ClientType.IDB;
        } else {
            clientType = WCPConstants.ClientType.API;
        }
        String uri = clientType.getURI();
        String ip = request.getRemoteAddr();
        String sid = param(request, "sid");
        String poolName = param(request, "pname");
        String context = param(request, "context");
        String source = getSource(request);
        if (!WCPSessionManager.isInitialised()) {
            response.addHeader("x-wcp-initialised", "false");
            refusal = "WCPSessionManager not initialised";
            return;
        }
        if (CommonUtil.isEmpty(sid) || CommonUtil.isEmpty(poolName) || CommonUtil.isEmpty(source)) {
            refusal = "sid, pname and the source are needed. url=" + request.getRawRequestURL();
            return;
        }
        int failedStatus = -1;
        if (clientType == WCPConstants.ClientType.API) {
            if (WCPConfManager.isWCPSecurityEnabledForAPI() && !WCPConfManager.isAllowedAPI(param(request, "apiname"))) {
                failedStatus = WCPConstants.Security.ConnectionFailedStatusCode.API_NOT_ALLOWED;
            }
        } else if (WCPConfManager.isWCPSecurityEnabled()) {
            if (!WCPConfManager.isAllowedCluster(source)) {
                failedStatus = WCPConstants.Security.ConnectionFailedStatusCode.CLUSTER_NOT_ALLOWED;
            } else if (DC.getAdminUrl() != null && !WCPConfManager.isAllowedIp(source, ip)) {
                // The allowed IPs of a cluster come from the admin server, so only a server in a
                // grid checks them.
                failedStatus = WCPConstants.Security.ConnectionFailedStatusCode.IP_NOT_ALLOWED;
            } else {
                String token = request.getHeader(WCPConstants.Security.HeadersKeys.ACCESS_TOKEN);
                if (CommonUtil.isEmpty(token)) {
                    token = param(request, WCPConstants.Security.HeadersKeys.ACCESS_TOKEN);
                }
                int tokenStatus = ServerAccessTokenProviderImpl.verifyAccessToken(token, DC.getCluster());
                response.addHeader(WCPConstants.Security.HeadersKeys.ACCESS_TOKEN_VERIFICATION_STATUS, String.valueOf(tokenStatus));
                if (tokenStatus == WCPConstants.Security.AccessTokenStatus.FAILED) {
                    failedStatus = WCPConstants.Security.ConnectionFailedStatusCode.ACCESS_TOKEN_VERIFICATION_FAILED;
                } else if (tokenStatus == WCPConstants.Security.AccessTokenStatus.EXPIRED) {
                    failedStatus = WCPConstants.Security.ConnectionFailedStatusCode.ACCESS_TOKEN_EXPIRED;
                }
            }
        }
        if (failedStatus != -1) {
            response.addHeader(WCPConstants.Security.HeadersKeys.FAILED_STATUS, String.valueOf(failedStatus));
            WCPStats.addWCPSecurityFailure(uri, source, poolName, context, ip, String.valueOf(failedStatus));
            refusal = "security check failed, status " + failedStatus;
            return;
        }
        if (WCPSessionManager.isPaused(uri)) {
            response.addHeader("x-datastream-paused", "true");
        }
    }

    /**
     * The client's cluster, or apiName-prd-setup for an API client.
     */
    private String getSource(HttpRequest request) {
        if (clientType == WCPConstants.ClientType.API) {
            String apiName = param(request, "apiname");
            String prd = param(request, "prd");
            if (CommonUtil.isEmpty(apiName) || CommonUtil.isEmpty(prd)) {
                return null;
            }
            String setup = param(request, "setup");
            return apiName + "-" + prd + "-" + (CommonUtil.isEmpty(setup) ? "default" : setup);
        }
        return param(request, "sourcecluster");
    }

    @Override
    public void onConnect(HttpRequest request, HttpResponse response) throws IOException {
        String ip = request.getRemoteAddr();
        if (refusal != null) {
            LOGGER.log(Level.INFO, "WCPERR--> WCP session refused. ip={0} url={1} reason={2}", new Object[]{ip, request.getRequestURL(), refusal});
            response.close();
            return;
        }
        String uri = clientType.getURI();
        String sid = param(request, "sid");
        String poolName = param(request, "pname");
        String context = param(request, "context");
        String source = getSource(request);
        String remoteServerType;
        String remoteCluster = null;
        if (clientType == WCPConstants.ClientType.API) {
            remoteServerType = param(request, "prd");
        } else {
            remoteServerType = param(request, "rst");
            remoteCluster = source;
        }
        String reqSource = uri + "|" + source + "|" + ip + "|" + poolName;
        // The NIO client sends its token as a header too and takes any frame type; the blocking
        // client reads only text frames.
        boolean binaryFrames = request.getHeader(WCPConstants.Security.HeadersKeys.ACCESS_TOKEN) != null;
        WCPServerConn serverConn = new WCPServerConn(response, clientType, reqSource, source, remoteServerType, remoteCluster, ip, poolName, context, sid,
                param(request, "apiname"), param(request, "setup"), binaryFrames);
        try {
            WCPSessionManager.registerStream(reqSource, uri, source, ip, poolName, context, sid, serverConn);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WCPERR--> registerStream failed. reqSource=" + reqSource + " sid=" + sid, ex);
            response.close();
            return;
        }
        conn = serverConn;
        handler = (clientType == WCPConstants.ClientType.API) ? apiReqHandler : serverReqHandler;
        conn.onConnect();
    }

    @Override
    public void handleRead(byte[] message) throws IOException {
        WCPServerConn serverConn = conn;
        if (serverConn == null) {
            return;
        }
        // The 1-byte signals run in order on this thread; packets may go to the handler's pool.
        if (handler == null || message.length == 1) {
            serverConn.onMessage(message);
            return;
        }
        try {
            handler.handle(new WCPBQObject(serverConn.getSID(), message));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WCPERR--> Unable to queue WCP message. sid=" + serverConn.getSID(), ex);
        }
    }

    @Override
    public void handleRead(String message) throws IOException {
        handleRead(message.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handleClose() {
        WCPServerConn serverConn = conn;
        if (serverConn != null) {
            serverConn.onClose();
        }
    }
}
