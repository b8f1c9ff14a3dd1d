// Stand-in for the outside instrumentation product's RedisConnectionCall: times one borrow of a
// Redis connection and logs its duration and outcome.
package com.zoho.instrument.redis;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisConnectionCall {

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionCall.class.getName());

	private final String ip;
	private final String poolName;
	private final int db;
	private long startTime;

	private RedisConnectionCall(String ip, String poolName, int db) {
		this.ip = ip;
		this.poolName = poolName;
		this.db = db;
	}

	public static RedisConnectionCall newInstance(String ip, String poolName, int db) {
		return new RedisConnectionCall(ip, poolName, db);
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void complete() {
		LOGGER.log(Level.FINE, "Redis connection of pool {0} ({1} db {2}) taken in {3} ms",
				new Object[]{poolName, ip, db, System.currentTimeMillis() - startTime});
	}

	public void complete(Exception ex) {
		LOGGER.log(Level.WARNING, "Redis connection of pool " + poolName + " (" + ip + " db " + db + ") failed after "
				+ (System.currentTimeMillis() - startTime) + " ms", ex);
	}
}
