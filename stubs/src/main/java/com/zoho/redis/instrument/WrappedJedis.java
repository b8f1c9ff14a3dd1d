// Stand-in for the outside Redis instrumentation product's WrappedJedis: a Jedis that issues its
// commands over the connection of a pooled Jedis, logs each pool name and host it serves, and on
// close hands that pooled Jedis back to its pool.
package com.zoho.redis.instrument;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSocketFactory;

public class WrappedJedis extends Jedis {

	private static final Logger LOGGER = Logger.getLogger(WrappedJedis.class.getName());

	private final Jedis jedis;

	public WrappedJedis(Jedis jedis, String ip, String poolName) {
		super(new PooledSocket(jedis));
		this.jedis = jedis;
		LOGGER.fine("Instrumented redis connection of pool " + poolName + " to " + ip);
	}

	/**
	 * Hands the pooled Jedis back. When this wrapper's connection broke, the shared socket is
	 * closed first, so the pooled Jedis connects afresh on its next use.
	 */
	@Override
	public void close() {
		if (isBroken()) {
			jedis.getClient().disconnect();
		}
		jedis.close();
	}

	/** Hands the pooled connection's open socket to the wrapper's client. */
	private static class PooledSocket implements JedisSocketFactory {
		private final Jedis jedis;

		PooledSocket(Jedis jedis) {
			this.jedis = jedis;
		}

		@Override
		public Socket createSocket() throws IOException {
			jedis.getClient().connect();
			return jedis.getClient().getSocket();
		}

		@Override
		public void updateHostAndPort(HostAndPort hostAndPort) {
			jedis.getClient().setHost(hostAndPort.getHost());
			jedis.getClient().setPort(hostAndPort.getPort());
		}

		@Override
		public String getDescription() {
			return getHost() + ":" + getPort();
		}

		@Override
		public String getHost() {
			return jedis.getClient().getHost();
		}

		@Override
		public void setHost(String host) {
			jedis.getClient().setHost(host);
		}

		@Override
		public int getPort() {
			return jedis.getClient().getPort();
		}

		@Override
		public void setPort(int port) {
			jedis.getClient().setPort(port);
		}

		@Override
		public int getConnectionTimeout() {
			return jedis.getClient().getConnectionTimeout();
		}

		@Override
		public void setConnectionTimeout(int connectionTimeout) {
			jedis.getClient().setConnectionTimeout(connectionTimeout);
		}

		@Override
		public int getSoTimeout() {
			return jedis.getClient().getSoTimeout();
		}

		@Override
		public void setSoTimeout(int soTimeout) {
			jedis.getClient().setSoTimeout(soTimeout);
		}
	}
}
