/*
 * Keeps the registry of named runtime collectors and their timers. initialize reads
 * awsruntime.properties in the server's conf directory, where each key is a runtime name and each
 * value is a class name with an optional interval in minutes. It instantiates each class, names
 * it, registers it and, when an interval is given, schedules it on its own Timer. registerRuntime
 * adds instances from code, and execute and getInfo look runtimes up by name and call their
 * getInfo.
 */
package com.zoho.wms.asyncweb.server.runtime;

import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;

public class AWSRuntimeAdmin {

	private static AsyncLogger logger = new AsyncLogger(ConfManager.class.getName());

	private static HashMap<String, AWSRuntime> runtimeMap = new HashMap<String, AWSRuntime>();
	private static HashMap<String, AWSRuntime> periodicRuntimeMap = new HashMap<String, AWSRuntime>();

	private static String runtimeConfFile = null;
	private static Properties runtimeConf;

	public static boolean initialize() {
		String serverHome = ConfManager.getServerHome();

		try {
			runtimeConfFile = serverHome + File.separator + "conf" + File.separator + "awsruntime.properties";
			runtimeConf = ConfManager.getProperties(runtimeConfFile);

			// Staggers the first run of each scheduled runtime by 10 seconds. For example, two
			// runtimes at 5 minutes first run after 300000 ms and 310000 ms.
			long intdiff = 0l;

			for (Enumeration e = runtimeConf.keys(); e.hasMoreElements();) {

				String runtimeName = (String) e.nextElement();
				String[] runtimeValues = ((String) runtimeConf.get(runtimeName)).split(",");
				logger.info("Initing ... runtimeName :: " + runtimeName + ", runtimeConf.get(runtimeName) :: "
						+ ((String) runtimeConf.get(runtimeName)));

				// Any failure here, such as a missing class or no usable no-argument constructor,
				// aborts the whole loop, and initialize returns false with earlier runtimes left
				// registered.
				AWSRuntime runtimeInstance = (AWSRuntime) Class.forName(runtimeValues[0]).getDeclaredConstructor()
						.newInstance();

				runtimeInstance.setName(runtimeName);

				runtimeMap.put(runtimeName, runtimeInstance);

				// Only a value with exactly two parts is scheduled; a bare class name is
				// registered for lookups but never run by a timer.
				if (runtimeValues.length == 2) {
					periodicRuntimeMap.put(runtimeName, runtimeInstance);
					Timer profiler = new Timer("AWSRuntimeProfiler-" + runtimeName);
					// Minutes to milliseconds, for example "15" becomes 900000.
					long interval = Long.parseLong(runtimeValues[1]) * 60l * 1000l;
					profiler.scheduleAtFixedRate(runtimeInstance, interval + intdiff, interval);

					intdiff += 10000l;
				}
			}

			logger.log(Level.INFO, "AWS Runtime Admin initialized successfully.", AWSRuntimeAdmin.class.getName(),
					"runtimeinitialize");

			return true;
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Failed to initialize AWSRuntimeAdmin.", AWSRuntimeAdmin.class.getName(),
					"runtimeinitialize", exp);
		}

		return false;
	}

	/**
	 * An interval of -1 registers the runtime without scheduling it.
	 */
	public static synchronized boolean registerRuntime(String runtimeName, AWSRuntime runtime) {
		return registerRuntime(runtimeName, runtime, -1);
	}

	public static synchronized boolean registerRuntime(String runtimeName, AWSRuntime runtime, long periodicInterval) {

		// Rejects a reused name or a reused instance; a TimerTask can be scheduled only once, so
		// scheduling the same instance again would throw.
		if (runtimeMap.containsKey(runtimeName) || runtimeMap.containsValue(runtime)) {
			logger.log(Level.WARNING, "Runtime already registered: " + runtimeName, AWSRuntimeAdmin.class.getName(),
					"registerRuntime");
			return false;
		}

		runtimeMap.put(runtimeName, runtime);

		if (periodicInterval > 0) {
			periodicRuntimeMap.put(runtimeName, runtime);
			long interval = periodicInterval * 60l * 1000l;
			Timer profiler = new Timer("AWSRuntimeProfiler-" + runtimeName);
			profiler.scheduleAtFixedRate(runtime, interval, interval);
		}
		return true;
	}

	private static synchronized AWSRuntime getRuntime(String rkey) {
		return runtimeMap.get(rkey);
	}

	public static Hashtable execute(String rkey, Hashtable params) {

		Hashtable rhash = new Hashtable();

		try {
			// An unknown key makes getRuntime return null, and the resulting exception is
			// swallowed, so the caller gets the empty table built above.
			rhash = getRuntime(rkey).getInfo(params);
		} catch (Exception e) {
		}

		return rhash;
	}

	public static Hashtable<String, Object> getInfo(Hashtable<String, Hashtable> rkeys) {

		Hashtable<String, Object> retval = new Hashtable<String, Object>();

		for (Enumeration<String> e = rkeys.keys(); e.hasMoreElements();) {

			String rkey = e.nextElement();

			try {
				Hashtable params = rkeys.get(rkey);
				Hashtable rhash = getRuntime(rkey).getInfo(params);
				retval.put(rkey, rhash);
			} catch (Exception exp) {
				// A failure for one key yields an empty table for that key, so the other keys are
				// still answered.
				retval.put(rkey, new Hashtable());
			}
		}
		return retval;
	}
}
