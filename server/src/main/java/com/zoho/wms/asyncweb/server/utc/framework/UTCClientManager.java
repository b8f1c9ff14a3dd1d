/*
 * Keeps one servlet object per UTC client id. loadServlet fills a table of prototype servlets from
 * utcservlets.properties, and register creates a new instance of the matching prototype's class
 * for each new client id, falling back to a baseservlet instance otherwise. register and getSevlet
 * stamp the last access time of a client id. A thread started when the class initialises wakes
 * once per client session time and drops client entries idle for at least that long.
 */
package com.zoho.wms.asyncweb.server.utc.framework;

import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.utc.servlets.UTCAbstractServlet;
import com.zoho.wms.asyncweb.server.util.Util;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class Manages the UTC instances in UTCServer
 **/
public class UTCClientManager extends Thread {

    	/**
    	 * Keyed by property name from utcservlets.properties and filled only by loadServlet; each
    	 * value is a prototype whose class register copies for new clients.
    	 */
    	private static ConcurrentHashMap<String,UTCAbstractServlet> servletMap=new ConcurrentHashMap<>(1000);
    	
    	/**
    	 * Per-client servlet instances keyed by utcid; removed by remove or by the idle sweep in
    	 * run.
    	 */
    	private static ConcurrentHashMap<String,UTCAbstractServlet> utcServletMap=new ConcurrentHashMap<>(1000);
    	
    	/**
    	 * Last access time in milliseconds for each utcid, refreshed by register and getSevlet and
    	 * read by the sweep in run.
    	 */
    	private static ConcurrentHashMap<String,Long> timemap = new ConcurrentHashMap<String,Long>(); 
    	
    	private static Logger logger=Logger.getLogger(UTCClientManager.class.getName());

    	/**
    	 * The class register falls back to when no client instance can be produced; if this class
    	 * cannot be loaded, register throws to its caller.
    	 */
    	private static String baseservlet="com.adventnet.wms.pserver.server.utc.servlets.DefaultServlet";

    	// Starts the timeout cleaner once the maps above are initialised
    	static
    	{
    		// Runs once, the first time the class is initialised; the map fields above are
    		// assigned earlier in the class, so the sweeper thread never sees them unassigned.
    		new UTCClientManager().start();
    	}

    	/**
    	 * This Method registers the Utc instances in servlet pool and return the instance
    	 */
    	public static UTCAbstractServlet register(String utcid,boolean isWebSocket,String reqUrl) throws InstantiationException, IllegalAccessException, ClassNotFoundException{
        	try{
        		// A null utcid or a reqUrl that loadServlet never stored skips to the baseservlet
        		// fallback; a null reqUrl makes the ConcurrentHashMap lookup throw
        		// NullPointerException, which the catch also turns into a baseservlet instance.
        		if(utcServletMap!=null && utcid!=null && servletMap.get(reqUrl)!=null)
        		{
		        	if(utcServletMap.get(utcid)==null)
		        	{
		        		// Calls the no-argument constructor of the prototype's class, so each
		        		// client id gets its own object rather than the shared prototype.
		        		UTCAbstractServlet wsobj=(UTCAbstractServlet)servletMap.get(reqUrl).getClass().newInstance();
		        		// Two threads can both find no entry above; putIfAbsent keeps whichever
		        		// instance was stored first, and the return below hands that same instance
		        		// to both callers.
		        		UTCAbstractServlet existing=utcServletMap.putIfAbsent(utcid, wsobj);
		        		timemap.put(utcid, System.currentTimeMillis());
		        		return existing!=null?existing:wsobj;
		        	}
		            else
		            {
		            	// Refreshing the timestamp keeps an active client from being expired by
		            	// the next sweep.
		            	timemap.put(utcid, System.currentTimeMillis());
		            	return utcServletMap.get(utcid);
		            }
        		}
        	}
        	catch(Exception e){
        		logger.log(Level.INFO, "Exception in registering servlet with utcid", e);
        		// Any failure in the block above yields a fresh baseservlet instance; only a
        		// failure to load or build baseservlet itself reaches the caller.
        		return (UTCAbstractServlet)Class.forName(baseservlet).newInstance();
        	}
        	return (UTCAbstractServlet)Class.forName(baseservlet).newInstance();
	}

        /**
    	 * This Method return the utc instances in servlet pool
    	 */
	public static UTCAbstractServlet getSevlet(String utcid){
		try{
			if(servletMap==null)
	        		return null;
				// Stamps an access even when the utcid has no instance yet; a null utcid throws
				// here and the catch returns null.
				timemap.put(utcid, System.currentTimeMillis());
	            return utcServletMap.get(utcid);
		}catch(Exception e){
			return null;
		}
	}

	/**
    	 * This Method remove the Utc instance from servlet pool
    	 */
        public static void remove(String utcid){
                try{
                        // Both entries go, so the sweep will not later find a timestamp for a
                        // client that no longer exists.
                        utcServletMap.remove(utcid);
                        timemap.remove(utcid);
                }catch(Exception e){
                	logger.log(Level.INFO, "Exception While removing utcid from Map --> UTCClientManager remove()", e);
                }
        }

        /**
    	 * This Method return the Utc instance count
    	 */
	public static int getUTCInstances(){
		return utcServletMap.size();
	}

	/**
    	 * This Method loads the servlets from utcservlets.properties file
    	 */
    	public static void loadServlet(){
		try {
			// Resolves to <server home>/conf/utcservlets.properties using the platform's path
			// separator.
			String SERVLET_PROPFILE = ConfManager.getServerHome()+File.separator+"conf"+File.separator+"utcservlets.properties";
			Properties servletprops = Util.getProperties(SERVLET_PROPFILE);

			// Skip the servlet load when utcservlets.properties is missing
			if(servletprops == null)
			{
				logger.log(Level.WARNING, "utcservlets.properties not found at {0} - skipping UTC servlet load", new Object[]{SERVLET_PROPFILE});
				return;
			}

			Enumeration en = servletprops.propertyNames();
			while(en.hasMoreElements())
			{
				String servletName=(String) en.nextElement();
				// Only the text before the first comma is the class name, so a value of
				// "a.b.MyServlet,x" loads "a.b.MyServlet".
				String servletClass=servletprops.getProperty(servletName).split(",")[0];
				try
				{
					// A class that fails to load or instantiate is logged and skipped, so the
					// remaining entries still load.
					UTCAbstractServlet servlet=(UTCAbstractServlet)Class.forName(servletClass).newInstance();
					// Loading again replaces prototypes of the same name, but instances already
					// handed to clients keep their old class.
					servletMap.put(servletName, servlet);
				}
				catch (Exception exp)
				{
					logger.log(Level.INFO, "Unable to load servlet - "+servletName+" class - "+servletClass+" - ", exp);
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Error while loading servlets", e);
		}
	}

/**
 * UsedBy UTCClientManager to Clear Instances after UTCClientSessionTime
 */
@Override
    public void run()
    {
       	try{
           		while(true)
           		{
           			try{
           			// Waits one session time between sweeps; an interrupt is swallowed and the
           			// sweep runs early.
           			Thread.sleep(ConfManager.getUTCClientSessionTime());
           			}
           			catch(Exception e){}
	                	// The key set of a ConcurrentHashMap is weakly consistent, so entries
	                	// added or removed during the loop do not cause
	                	// ConcurrentModificationException.
	                	for(String utcid:timemap.keySet())
	                	{
	                		Long lastAccess = timemap.get(utcid);
		               		// With a session time of 60000 ms, an entry last touched at 1000 is
		               		// expired once now reaches 61000, since 60000 >= 60000; because sweeps
		               		// are one session time apart, an idle entry can live for almost two
		               		// session times.
		               		if(lastAccess != null && (System.currentTimeMillis() - lastAccess) >= ConfManager.getUTCClientSessionTime())
		               		{
		               			// Removes only if the timestamp is unchanged, so a register or
		               			// getSevlet refresh racing the sweep keeps the client's servlet.
		               			if(timemap.remove(utcid, lastAccess))
		               			{
		               				utcServletMap.remove(utcid);
		               			}
		               		}
	                	}
           		}
		}
           	catch(Exception e)
           	{
           		// An exception reaching here ends the loop and the thread, and no further sweeps
           		// run.
           		logger.log(Level.INFO, "Exception while removing utcid instances via timeoutlistner --> UTCClientManager", e);
           	}
    	}

}
