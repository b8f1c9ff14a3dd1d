package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;

/**
 * A servlet that serves WCP requests; registered by name in WCPServletMapper.
 */
public interface WCPServlet {

    public void wcpService(WCPRequest req, WCPResponse res) throws Exception;

    /**
     * Runs before wcpService; a false result skips it.
     */
    default boolean doFilter(WCPRequest req, WCPResponse res) {
        return true;
    }

    /**
     * The API name of the calling client, read from the serving thread.
     */
    public static String getApiName() {
        return WCPThreadLocal.getApiName();
    }

    public static String getPRD() {
        return WCPThreadLocal.getPRD();
    }
}
