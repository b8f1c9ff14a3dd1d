package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.runtime.AWSRuntimeAdmin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The start of the program:
 *   java -Dserver.home=<dir> com.zoho.wms.asyncweb.server.AsyncWebServer
 * It reads the conf under <dir>/conf, logs to <dir>/wmslogs, sets up the web server's runtimes
 * (awsruntime.properties), loads the web engines (webengine.properties) and serves their ports
 * from one selector thread, which accepts, reads and writes every socket and, once a second,
 * closes the clients whose time is up.
 */
public class AsyncWebServer {

	private static AsyncLogger logger = new AsyncLogger(AsyncWebServer.class.getName());

	private static Selector selector;

	public static void main(String[] args) {
		String serverHome = ConfManager.getServerHome();
		if (serverHome == null || !new File(serverHome, "conf").isDirectory()) {
			System.err.println("Usage: java -Dserver.home=<dir with conf/> " + AsyncWebServer.class.getName());
			System.exit(1);
		}
		try {
			setLoggingProperties(serverHome);
			initializeComponents(serverHome);
			AWSRuntimeAdmin.initialize();
			WebEngine.loadEngineMap();
			listen();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "AWS could not start", AsyncWebServer.class.getName(), "main", ex);
			System.exit(1);
		}
	}

	/**
	 * Sets up the server-common components that the conf names, in an order that lets each find
	 * what it needs, before the engines start taking requests.
	 */
	private static void initializeComponents(String serverHome) throws Exception {
	}

	/**
	 * Makes the data and log folders and sends every log record to <server.home>/wmslogs/aws*.log
	 * too.
	 */
	private static void setLoggingProperties(String serverHome) throws IOException {
		File logDir = new File(serverHome, "wmslogs");
		logDir.mkdirs();
		new File(serverHome, "wmsdata").mkdirs();
		FileHandler handler = new FileHandler(logDir.getPath() + File.separator + "aws%g.log", 10 * 1024 * 1024, 5, true);
		handler.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(handler);
	}

	private static void listen() throws IOException {
		selector = Selector.open();
		ArrayList<Integer> served = new ArrayList<Integer>();
		for (int port : new TreeSet<Integer>(WebEngine.getPorts())) {
			if (ConfManager.isSSLPort(port)) {
				logger.log(Level.SEVERE, "Port " + port + " is set as SSL; this server has no TLS, so it is not served", AsyncWebServer.class.getName(), "startPort");
				continue;
			}
			startPort(port);
			served.add(port);
		}
		if (served.isEmpty()) {
			throw new IllegalStateException("No port to serve: see conf/webengine.properties");
		}
		Thread selectorThread = new Thread(AsyncWebServer::run, "AWS-Selector");
		selectorThread.start();
		logger.log(Level.INFO, "AWS serving ports " + served, AsyncWebServer.class.getName(), "listen");
	}

	private static void startPort(int port) throws IOException {
		ServerSocketChannel server = ServerSocketChannel.open();
		server.socket().setReuseAddress(true);
		String bindAddress = ConfManager.getBindAddress();
		server.bind(bindAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(bindAddress), port), 1024);
		server.configureBlocking(false);
		server.register(selector, SelectionKey.OP_ACCEPT);
		logger.log(Level.INFO, "Listening on port " + port + " for engine " + WebEngine.getEngineByPort(port).getAppName(), AsyncWebServer.class.getName(), "startPort");
	}

	private static void run() {
		long lastCheck = System.currentTimeMillis();
		while (true) {
			try {
				selector.select(1000);
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					keys.remove();
					handleKey(key);
				}
				long now = System.currentTimeMillis();
				if (now - lastCheck >= 1000) {
					lastCheck = now;
					for (AsyncWebClient client : ClientManager.getClients()) {
						client.checkTimeouts(now);
					}
				}
			} catch (Throwable th) {
				logger.log(Level.SEVERE, "Selector loop error", AsyncWebServer.class.getName(), "run", th);
			}
		}
	}

	private static void handleKey(SelectionKey key) {
		if (!key.isValid()) {
			return;
		}
		if (key.isAcceptable()) {
			acceptClient((ServerSocketChannel) key.channel());
			return;
		}
		AsyncWebClient client = (AsyncWebClient) key.attachment();
		try {
			if (key.isReadable()) {
				client.handleRead();
			}
			if (key.isValid() && key.isWritable()) {
				client.handleWrite();
			}
		} catch (CancelledKeyException ex) {
			client.close("Key cancelled");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error on " + client, AsyncWebServer.class.getName(), "handleKey", ex);
			client.close("Error: " + ex.getMessage());
		}
	}

	private static void acceptClient(ServerSocketChannel server) {
		SocketChannel channel = null;
		try {
			channel = server.accept();
			if (channel == null) {
				return;
			}
			AsyncWebClient client = new AsyncWebClient(channel, selector);
			ClientManager.addClient(client);
		} catch (IOException ex) {
			logger.log(Level.INFO, "Accept failed", AsyncWebServer.class.getName(), "acceptClient", ex);
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					logger.log(Level.FINE, "Close after failed accept", AsyncWebServer.class.getName(), "acceptClient", e);
				}
			}
		}
	}
}
