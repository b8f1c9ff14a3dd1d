/*
 * Starts the whole server in a child JVM with a temporary server home. The home holds the shipped
 * start and Redis conf, changed to point at the test Redis and a free HTTP port. The test then
 * queries the wmsredis runtime over HTTP. start blocks until the server's port accepts
 * connections, and stop ends the process after the tests. wmsredis wraps each request in the
 * HttpDataWraper form that /runtime reads and unwraps the wmsredis part of the reply.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Named Redis pools through the program's start: the shipped conf of the start and of Redis (its inventory,
 * pool "wms" and mdckms conf pointed at the test Redis), the program started in its own JVM, then
 * the wmsredis runtime over /runtime.
 */
public class WMSRedisStartTest {

	/**
	 * Uses the same port and availability probe as WMSRedisPoolTest.
	 */
	private static final int PORT = WMSRedisPoolTest.PORT;
	private static Process server;
	private static int httpPort;

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeTrue("no Redis on 127.0.0.1:" + PORT, WMSRedisPoolTest.redisUp());
		Path home = Files.createTempDirectory("wmsredishome");
		// The shipped conf of the start and of Redis, without the other components' conf.
		Path shipped = new File("serverhome/conf").toPath();
		// Each name may be a file or a directory; the walk copies whole trees and keeps their
		// layout under home/conf.
		for (String name : new String[]{"dc.conf", "runtime.properties", "awsruntime.properties", "webengine", "cli", "tpinventory.conf", "wmsredis.properties", "mdckms.properties"}) {
			// Files.walk throws NoSuchFileException if an entry is missing from serverhome/conf,
			// which fails the whole class.
			try (Stream<Path> files = Files.walk(shipped.resolve(name))) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path target = home.resolve("conf").resolve(shipped.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(target);
					} else {
						Files.createDirectories(target.getParent());
						Files.copy(p, target);
					}
				}
			}
		}
		// Binding port 0 finds a free port; the socket closes before the child starts so the child
		// can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			httpPort = probe.getLocalPort();
		}
		// Replaces the shipped webengine.properties with one line holding the chosen port.
		Files.write(home.resolve("conf/webengine.properties"), ("default=" + httpPort + "\n").getBytes());
		// The leading newline keeps the appended entry off the last line of the shipped file.
		Files.write(home.resolve("conf/wmsredis.properties"), ("\nwms.port=" + PORT + "\n").getBytes(), StandardOpenOption.APPEND);
		Files.write(home.resolve("conf/mdckms.properties"), ("\nport=" + PORT + "\n").getBytes(), StandardOpenOption.APPEND);
		// Runs the same java and class path as the test, with server.home set to the temporary
		// home; all output goes to out.txt.
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), AsyncWebServer.class.getName())
				.redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		// Allows the child 60 seconds to start listening.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// A successful connect means the server is listening, which ends the wait.
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
				break;
			} catch (IOException e) {
				// Gives up early if the child has already exited, and points to its output.
				if (!server.isAlive() || System.currentTimeMillis() > end) {
					throw new AssertionError("server did not start, see " + home.resolve("out.txt"));
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.destroy();
			// waitFor makes sure the child is gone before the test JVM goes on.
			server.waitFor();
		}
	}

	private static Map wmsredis(String... params) throws Exception {
		Hashtable<String, String> p = new Hashtable<>();
		// params is read as name/value pairs, so its length must be even.
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		Hashtable<String, Object> details = new Hashtable<>();
		details.put("wmsredis", p);
		HttpURLConnection con = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), httpPort, "/runtime").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body is opr=getinfo with details set to the URL-encoded wrapper text of {wmsredis:
		// params}.
		con.getOutputStream().write(("opr=getinfo&details=" + URLEncoder.encode(HttpDataWraper.getString(details), "UTF-8")).getBytes());
		assertEquals(200, con.getResponseCode());
		// Any reply status other than 200 has already failed the assertion above.
		return (Map) ((Map) HttpDataWraper.getObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8))).get("wmsredis");
	}

	@Test
	public void wmsredisRuntimeAnswersFromThePoolOfTheShippedConf() throws Exception {
		try (Jedis plain = new Jedis("127.0.0.1", PORT)) {
			// The runtime query below expects to find this key through pool "wms", so that pool's
			// database must be 2.
			plain.select(2);
			plain.set("wmsredisstart:k", "v");
			// A threshold of 0 logs every command, so the slowlogs request has entries; finally
			// sets it back to 10000.
			plain.configSet("slowlog-log-slower-than", "0");
			try {
				// With no parameters, the runtime returns the status of each pool, keyed by pool
				// name.
				Map status = (Map) wmsredis().get("wms");
				assertEquals(" UP ", status.get(" Health "));

				Map info = wmsredis("poolName", "wms", "info", "server");
				assertEquals("html", info.get("_ADD_CLI_RENDER_TYPE"));
				String html = (String) info.get("html");
				assertTrue(html, html.contains("<th scope=\"col\" style=\"text-align: center;padding: 6px 0px;\">\nServer</th>"));
				// INFO server, run through the pool, reports the test Redis port, which shows the
				// pool reached it.
				assertTrue(html, html.contains("<p>tcp_port:" + PORT + "</p>"));

				Map slowlogs = wmsredis("poolName", "wms", "slowlogs", "2");
				assertEquals("table", slowlogs.get("_ADD_CLI_RENDER_TYPE"));
				List rows = (List) slowlogs.get("rowValues");
				// Asking for 2 slow log entries returns exactly two rows.
				assertEquals(2, rows.size());
				assertTrue(((Map) rows.get(0)).containsKey("args"));

				// method and class give the command and its argument types, and key holds the
				// comma-separated arguments.
				Map query = wmsredis("poolName", "wms", "query", "", "method", "get", "class", "String", "key", "wmsredisstart:k");
				assertEquals("v", query.get("get(wmsredisstart:k)"));
				Map write = wmsredis("poolName", "wms", "query", "", "method", "set", "class", "String,String", "key", "wmsredisstart:k,w");
				// A SET through the runtime is refused, and the stored value stays "v".
				assertTrue(write.containsKey("   Not Supported   "));
				assertEquals("v", plain.get("wmsredisstart:k"));
				// An unknown pool name returns no html.
				assertFalse(wmsredis("poolName", "nopool", "info", "").containsKey("html"));
			} finally {
				plain.configSet("slowlog-log-slower-than", "10000");
			}
		}
	}
}
