package com.zoho.wms.asyncweb.server;

import com.adventnet.wms.servercommon.blog.ComponentsBlogRuntime;
import com.adventnet.wms.servercommon.cassandra.CassandraConfManager;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.TaskManagerModule;
import com.adventnet.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.adventnet.wms.servercommon.components.fts.FTGetListener;
import com.adventnet.wms.servercommon.components.fts.FTPutListener;
import com.adventnet.wms.servercommon.components.net.WCPARModule;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPServerServlet;
import com.adventnet.wms.servercommon.components.scn.SCNInitializer;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.components.sqm.SQMInitializer;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsUtil;
import com.adventnet.wms.servercommon.redis.WMSRedisInitializer;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.runtime.cli.CLIRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.adventnet.wms.servercommon.wfs.WFS;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.runtime.AWSConfRuntime;
import com.zoho.wms.asyncweb.server.runtime.AWSRuntimeAdmin;
import com.zoho.wms.asyncweb.server.runtime.AWSRuntimeBridge;
import com.zoho.wms.asyncweb.server.runtime.AWSTPERuntime;
import com.zoho.wms.asyncweb.server.utc.framework.UTCInitializer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The start of the program:
 *   java -Dserver.home=<dir> com.zoho.wms.asyncweb.server.AsyncWebServer
 * It reads the conf under <dir>/conf, logs to <dir>/wmslogs, loads the web engines
 * (webengine.properties), sets up the components and the runtime admin (initializeComponents) and
 * serves the engines' ports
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
			WebEngine.loadEngineMap();
			initializeComponents(serverHome);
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
		// 1. Who this server is: its DC and cluster (conf/dc.conf).
		initializeDC(serverHome);
		// The server's keys: the _wmssecurityconf conf that a grid admin pushes; standalone, the
		// file conf/_wmssecurityconf when it is there (WCP tokens, the FTS stream token).
		File securityConf = new File(serverHome + File.separator + "conf" + File.separator + "_wmssecurityconf");
		if (securityConf.isFile()) {
			WMSSecurityUtil.initialize(new String(Files.readAllBytes(securityConf.toPath()), StandardCharsets.UTF_8));
		}
		// 2. The components, each after what it uses: executors and task engines, then stats,
		//    grid, WCP, Redis, storage.
		initializeExecutors(serverHome);
		initializeStats(serverHome);
		// Grid: with an admin server named in dc.conf, associate and load the server confs it gives
		// (TP inventory, proxy, trace, shared confs, ...), then attach when a provision handler has
		// read conf/<pid>.properties. No adminurl: standalone.
		if (DC.getAdminUrl() != null) {
			if (!DC.loadConf()) {
				logger.log(Level.SEVERE, "Server confs could not be loaded from the admin server " + DC.getAdminUrl(), AsyncWebServer.class.getName(), "initializeComponents");
			}
			if (DC.getProvisionType() != -1 && !DC.attachToGrid()) {
				logger.log(Level.SEVERE, "Could not attach to the grid of " + DC.getAdminUrl(), AsyncWebServer.class.getName(), "initializeComponents");
			}
		}
		// WCP, when conf/wcpprops.properties is there: its props, pools, sessions and the servlets of
		// conf/wcpservlet.properties; the endpoint is WCPServerServlet in an engine (conf/webengine/wcp.properties).
		WCPServerServlet.initialize(serverHome);
		if (WCPDispatcher.isInitialised()) {
			// an active replacement pauses this server's WCP sessions and drains its pools
			ARManager.registerModule(new WCPARModule());
		}
		// FTS (files between servers, on WCP) when conf/fts.properties says enabled=true: the /fts
		// WCP servlet with the permissions and listeners named there; the HTTP stream receivers are
		// in the WCP engine (conf/webengine/wcp.properties).
		Properties ftsConf = ConfManager.getProperties(serverHome + File.separator + "conf" + File.separator + "fts.properties");
		if (ftsConf != null && Boolean.parseBoolean(ftsConf.getProperty("enabled", "false").trim())) {
			com.adventnet.wms.servercommon.components.fs.File.registerFTS(Boolean.parseBoolean(ftsConf.getProperty("allowread", "true").trim()),
					Boolean.parseBoolean(ftsConf.getProperty("allowwrite", "true").trim()),
					(FTGetListener) Class.forName(ftsConf.getProperty("getlistener").trim()).getDeclaredConstructor().newInstance(),
					(FTPutListener) Class.forName(ftsConf.getProperty("putlistener").trim()).getDeclaredConstructor().newInstance());
		}
		// UTC, when conf/utc.properties is there (on WCP): servlets of conf/utcservlets.properties,
		// UTCNListener, the pools qtoutcdispatcher and psqutcdispatcher to the front nodes.
		UTCInitializer.initialize(serverHome);
		// Redis: TP inventory (standalone: conf/tpinventory.conf), pools of conf/wmsredis.properties,
		// multi-DC key ownership (standalone: conf/mdckms.properties).
		WMSRedisInitializer.initialize(serverHome);
		// Service callback notifications on WCP and a Redis pool (conf/scn.properties), then the
		// activity monitor and the session-quality recorders (conf/sqm.properties).
		SCNInitializer.initialize(serverHome);
		SQMInitializer.initialize(serverHome);
		// Cassandra (conf/cassandra.conf; its seeds from the TP inventory) for business logs and
		// TimeSeries, then WFS on it when conf/wfs.conf says enabled=true.
		if (CassandraConfManager.initialize(serverHome)) {
			Properties wfsConf = ConfManager.getProperties(serverHome + File.separator + "conf" + File.separator + "wfs.conf");
			if (wfsConf != null && Boolean.parseBoolean(wfsConf.getProperty("enabled", "false").trim())) {
				System.setProperty("server.dir", serverHome);
				if (!WFS.initialize()) {
					throw new IllegalStateException("WFS could not start from conf/wfs.conf");
				}
			}
		}
		// RocksDB databases of conf/rocksdb/<db>/<db>.cf, and the backup client (its queue is the
		// "backupclient" db) when conf/backupclient.properties says enabled=true.
		Properties bkpConf = ConfManager.getProperties(serverHome + File.separator + "conf" + File.separator + "backupclient.properties");
		if (bkpConf != null && Boolean.parseBoolean(bkpConf.getProperty("enabled", "false").trim())) {
			if (!BackupClient.initialize()) {
				throw new IllegalStateException("Backup client could not start (conf/rocksdb/backupclient)");
			}
		} else if (new File(serverHome + File.separator + "conf" + File.separator + "rocksdb").isDirectory()) {
			RocksDBManager.initialize(false);
		}
		// 3. Last, the runtime admin and the command line, whose runtimes report on the above.
		initializeRuntimeAdmin(serverHome);
	}

	/**
	 * DC learns this server's DC id and cluster (and so its server type) from conf/dc.conf. With
	 * no adminurl there the server runs standalone, outside a grid.
	 */
	private static void initializeDC(String serverHome) {
		Properties dcConf = ConfManager.getProperties(serverHome + File.separator + "conf" + File.separator + "dc.conf");
		if (dcConf == null || dcConf.getProperty("cluster") == null) {
			throw new IllegalStateException("conf/dc.conf with dcid and cluster is needed");
		}
		HashMap<String, String> dcProp = new HashMap<String, String>();
		for (String key : dcConf.stringPropertyNames()) {
			dcProp.put(key, dcConf.getProperty(key).trim());
		}
		if (!DC.initialise(dcProp)) {
			throw new IllegalStateException("DC could not take conf/dc.conf");
		}
		logger.log(Level.INFO, "DC " + DC.getDCId() + " cluster " + DC.getCluster() + (DC.getAdminUrl() == null ? ", standalone" : ", admin server " + DC.getAdminUrl()), AsyncWebServer.class.getName(), "initializeDC");
	}

	/**
	 * The runtimes: RuntimeAdmin's (conf/runtime.properties and its fixed keys), the web server's
	 * (conf/awsruntime.properties, plus "updateconf" and "tpe" that the aws* commands use, also
	 * reachable from RuntimeAdmin as "aws/<name>"), and the command line (conf/cli/command.conf).
	 * RuntimeAdmin.audit sends to this server's own /runtime.
	 */
	private static void initializeRuntimeAdmin(String serverHome) {
		if (!RuntimeAdmin.initialize(getRuntimeAddress(), serverHome)) {
			throw new IllegalStateException("RuntimeAdmin could not start from conf/runtime.properties");
		}
		if (!AWSRuntimeAdmin.initialize()) {
			throw new IllegalStateException("AWSRuntimeAdmin could not start from conf/awsruntime.properties");
		}
		AWSRuntimeAdmin.registerRuntime("updateconf", new AWSConfRuntime());
		AWSRuntimeAdmin.registerRuntime("tpe", new AWSTPERuntime());
		RuntimeAdmin.registerRuntime("aws/updateconf", new AWSRuntimeBridge("updateconf"));
		RuntimeAdmin.registerRuntime("aws/tpe", new AWSRuntimeBridge("tpe"));
		CLIRuntime.initialize();
	}

	/** host:port of the first served port whose engine maps /runtime, or null when none does. */
	private static String getRuntimeAddress() {
		String host = ConfManager.getBindAddress() != null ? ConfManager.getBindAddress() : InetAddress.getLoopbackAddress().getHostAddress();
		for (int port : new TreeSet<Integer>(WebEngine.getPorts())) {
			if (!ConfManager.isSSLPort(port) && WebEngine.getEngineByPort(port).getEngineConf().containsKey("/runtime")) {
				return host + ":" + port;
			}
		}
		return null;
	}

	/**
	 * Thread pools, task managers and their logging, each when its conf is there. The pools come
	 * first, as a task may hand work to one; the engines put each event's request id in the log
	 * client's per-thread fields while its task runs and hand the event to the external logger of
	 * conf/elogger.properties (loaded by ServerUtil). The legacy task manager takes the events
	 * that name no manager. The servercommon AsyncLogger pool needs no call: it sets itself up
	 * from conf/asynclogs.properties when the first record is logged through one. The build labels
	 * of <server.home>/blog are read once, for the "componentsblog" runtime.
	 */
	private static void initializeExecutors(String serverHome) {
		String conf = serverHome + File.separator + "conf" + File.separator;
		ComponentsBlogRuntime.generateBlogInfo();
		ZohoLogsUtil.enableCustomFields();
		if (new File(conf + "wmstpexecutor.properties").isFile() && !WMSTPExecutorFactory.initialize()) {
			logger.log(Level.SEVERE, "Not every pool of conf/wmstpexecutor.properties started", AsyncWebServer.class.getName(), "initializeExecutors");
		}
		if (new File(conf + "taskengine" + File.separator + "taskengine.conf").isFile()) {
			TaskManager.initialize();
		}
		if (new File(conf + "taskmanager" + File.separator + "taskmanager.conf").isFile()) {
			if (TaskExecutorService.initialise()) {
				// an active replacement drains the task managers
				ARManager.registerModule(new TaskManagerModule());
			} else {
				logger.log(Level.SEVERE, "Not every task manager of conf/taskmanager/taskmanager.conf started", AsyncWebServer.class.getName(), "initializeExecutors");
			}
		}
	}

	/**
	 * Stats to InfluxDB, when conf/stats.properties (this server's "stats" conf, as the grid would
	 * push it) turns them on. The InfluxDB server of each stat type comes from dc.conf
	 * (influx.clusters, <name>.ip), read when DC loads; the definitions are the built-in ones and
	 * conf/influxstats.properties.
	 */
	private static void initializeStats(String serverHome) {
		Properties statsProps = ConfManager.getProperties(serverHome + File.separator + "conf" + File.separator + "stats.properties");
		if (statsProps == null) {
			return;
		}
		Hashtable<String, String> statsConf = new Hashtable<String, String>();
		for (String key : statsProps.stringPropertyNames()) {
			statsConf.put(key, statsProps.getProperty(key).trim());
		}
		if (StatsConf.initialize(statsConf, serverHome) && StatsConf.isStatsEnabled()) {
			StatsDB.initialize();
		}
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
