/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): the TLS set-up of its
 * https / wss connections. This replacement runs over the JDK's java.net.http.
 */
package com.adventnet.wms.nioclient;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * TLS settings of the client: the JDK's default trust (CA certificates and host name checks) and
 * the list of domains the program expects to reach over TLS.
 */
public class SSLManager
{
    private static final Logger LOGGER = Logger.getLogger(SSLManager.class.getName());

    private static volatile Set<String> validDomains = Collections.emptySet();
    private static volatile SSLContext clientContext = null;

    /**
     * @param domains comma separated domain names (null or empty for none)
     */
    public static void setValidDomains(String domains)
    {
        Set<String> set = new LinkedHashSet<String>();
        if(domains != null)
        {
            for(String domain : domains.split(","))
            {
                if(!domain.trim().isEmpty())
                {
                    set.add(domain.trim().toLowerCase());
                }
            }
        }
        validDomains = Collections.unmodifiableSet(set);
    }

    /**
     * Sets up the TLS context used by https and wss connections.
     */
    public static void initializeClientManager() throws NoSuchAlgorithmException
    {
        clientContext = SSLContext.getDefault();
        LOGGER.info("NIO--> SSL client manager initialised. validDomains=" + validDomains);
    }

    /**
     * The context set up by initializeClientManager, or the JDK default before it.
     */
    public static SSLContext getClientContext() throws NoSuchAlgorithmException
    {
        SSLContext context = clientContext;
        return context != null ? context : SSLContext.getDefault();
    }
}
