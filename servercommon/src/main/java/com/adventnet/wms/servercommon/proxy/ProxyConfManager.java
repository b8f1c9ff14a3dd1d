/*
 * Parses a serialised proxy settings string into a map and keeps its username, password, host and
 * port in static fields that the getters read. initialise returns false on any failure instead of
 * throwing. Until a call gets that far, the getters give null, or 0 for the port.
 */
package com.adventnet.wms.servercommon.proxy;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyConfManager {
    private static final Logger LOGGER = Logger.getLogger(ProxyConfManager.class.getName());

    private static String userName = null;
    private static String password = null;
    private static String host = null;
    private static int port;

    public static boolean initialise(String props) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> proxyDetails = (Map<String, Object>) HttpDataWraper.getObject(props);
            // Fields are assigned one by one, so a failure keeps the values already set: a bad
            // port still updates the user name, password and host before false is returned.
            userName = (String) proxyDetails.get("username");
            password = (String) proxyDetails.get("password");
            host = (String) proxyDetails.get("host");
            // Parsing throws when "port" is missing or not a number, which sends control to the
            // catch and returns false.
            port = Integer.parseInt(String.valueOf(proxyDetails.get("port")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "proxyconfmanager--> Error while initialising proxy confs.",e);
            return false;
        }
        return true;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getPassword() {
        return password;
    }

    public static String getHost() {
        return host;
    }

    public static int getPort() {
        return port;
    }
}
