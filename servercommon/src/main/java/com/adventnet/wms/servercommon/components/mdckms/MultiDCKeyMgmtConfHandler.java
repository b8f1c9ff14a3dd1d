/*
 * Holds the Redis connection properties for the key-ownership store and registers the servlet path
 * that answers register requests. initialize builds the pool from properties passed in. setProps
 * instead decodes a table of cluster address, port and timeout into the static properties and
 * rebuilds the pool through reInitialize. Both paths register the servlet mapping again.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCKeyMgmtConfHandler {

    private static final Logger LOGGER = Logger.getLogger(MultiDCKeyMgmtHandler.class.getName());
    /**
     * Filled only by setProps; initialize's parameter shadows this field, so the first properties
     * are not kept here.
     */
    private static Properties redisConfProps = new Properties();

    public static final String REDIS_CLUSTERIP = "clusterIP";

    public static final String REDIS_PORT = "port";

    public static final String REDIS_TIMEOUT = "timeout";

    public static final String WCP_REGISTER_MDCKEY_SERVLET_NAME = "/registermdckey";

    private static final String WCP_REGISTER_MDCKEY_SERVLET_MAPPING = "com.adventnet.wms.servercommon.components.mdckms.servlet.RegisterMDCkey";

    protected static void initialize(Properties redisConfProps) throws Exception {
        RedisManager.initialize(redisConfProps);
        loadWcpServletMapping();
    }

    private static void initializeRedis() throws Exception {
        RedisManager.reInitialize(redisConfProps);
        loadWcpServletMapping();
    }

    public static void setProps(String props) {
        try {

            Hashtable<String, String> propsMap = (Hashtable) HttpDataWraper.getObject(props);
            // Properties rejects a null value, so a missing entry throws here; keys copied before
            // it stay set while the pool is not rebuilt.
            redisConfProps.setProperty(REDIS_CLUSTERIP, propsMap.get(REDIS_CLUSTERIP));
            redisConfProps.setProperty(REDIS_PORT, propsMap.get(REDIS_PORT));
            redisConfProps.setProperty(REDIS_TIMEOUT, propsMap.get(REDIS_TIMEOUT));

            // Builds a new pool from the merged properties, then destroys the old one.
            initializeRedis();
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal and the old pool stays in use.
            LOGGER.log(Level.SEVERE, "Error while setting props", e);
        }
    }

    private static void loadWcpServletMapping() throws Exception
    {
        WCPServletMapper.addServlet(WCP_REGISTER_MDCKEY_SERVLET_NAME, WCP_REGISTER_MDCKEY_SERVLET_MAPPING);
    }
}
