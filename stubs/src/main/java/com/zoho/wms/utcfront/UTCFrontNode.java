package com.zoho.wms.utcfront;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.zoho.wms.asyncweb.server.AsyncWebClient;
import com.zoho.wms.asyncweb.server.AsyncWebServer;
import com.zoho.wms.asyncweb.server.ClientManager;
import com.zoho.wms.asyncweb.server.ConnectionManager;
import com.zoho.wms.asyncweb.server.ProtocolConnection;
import com.zoho.wms.asyncweb.server.http.Cookie;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;
import com.zoho.wms.asyncweb.server.http.WebSocket;
import com.zoho.wms.asyncweb.server.http.WebSocketConnection;
import com.zoho.wms.asyncweb.server.utc.constants.UTCConstants;
import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;
import com.zoho.wms.asyncweb.server.utc.identifiers.UTCIdentifier;
import com.zoho.wms.asyncweb.server.utc.identifiers.UTCRoutingObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * STAND-IN for the UTC front node, a separate server product that holds clients' real HTTP and
 * WebSocket connections and forwards them to this program over WCP. It is not this program's code:
 * a plain replacement, for runs and tests on loopback.
 *
 *   java -cp <classes> com.zoho.wms.utcfront.UTCFrontNode <httpPort> <wcpPort> <serverWcpPort> <httpUrls> [<wsUrls>]
 *
 * It runs this program's web server from a server home of its own (a temporary folder, cluster
 * utcserver-main): <httpPort> takes the clients on the comma-separated URLs, <wcpPort> is its WCP
 * endpoint (the server's pools qtoutcdispatcher and psqutcdispatcher connect there: the server's
 * conf/utc.properties frontport). Its pool "utcforward" reaches the server's WCP port on loopback.
 *
 * An HTTP request (or a WebSocket, whose handshake the front node's web server answers itself)
 * gets a utcid and goes as a WCP request to the server's servlet utchttp (utcws for a WebSocket),
 * with the UTCRequest and UTCResponse events. Operations that come back (data type 14, context
 * utcresponse) are applied to the client: writes, headers, cookies, commits, errors, close, ping;
 * pushed messages (psqutcdispatcher, data type 1) are written as they are. A WebSocket's messages
 * are held until the servlet accepts the upgrade (operation 26) and then go to the server's
 * UTCNListener (context utc) as data type 1; its end goes as 2, write failures as 3 and write
 * acks as 6. Binary client messages go on as UTF-8 text (UTC servlets take text). With no answer
 * in time (or a refused request) the client gets 504 (502).
 */
public class UTCFrontNode {

	private static final Logger LOGGER = Logger.getLogger(UTCFrontNode.class.getName());

	static final String POOL = "utcforward";
	static final String ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();
	private static final String ENGINE = "default";
	private static final String SERVER_CLUSTER = "wms-main";
	private static final long TIMEOUT = 30000;
	private static final AtomicLong COUNTER = new AtomicLong();
	private static final ConcurrentHashMap<String, Client> clients = new ConcurrentHashMap<String, Client>();

	/** One client connection held here, by utcid. */
	static class Client {
		final HttpResponse res;
		final String connId;
		final boolean webSocket;
		boolean answered = false;
		boolean accepted = false;
		final ArrayList<String> pending = new ArrayList<String>();
		Hashtable<String, String> headers = new Hashtable<String, String>();

		Client(HttpResponse res, String connId, boolean webSocket) {
			this.res = res;
			this.connId = connId;
			this.webSocket = webSocket;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: UTCFrontNode <httpPort> <wcpPort> <serverWcpPort> <httpUrls> [<wsUrls>]");
			System.exit(1);
		}
		Path home = Files.createTempDirectory("utcfront");
		Path conf = Files.createDirectories(home.resolve("conf").resolve("webengine"));
		StringBuilder front = new StringBuilder();
		for (String url : args[3].split(",")) {
			front.append(url.trim()).append('=').append(HttpForward.class.getName()).append('\n');
		}
		if (args.length > 4) {
			for (String url : args[4].split(",")) {
				front.append(url.trim()).append('=').append(WSForward.class.getName()).append('\n');
			}
		}
		write(conf.resolve("front.properties"), front.toString());
		write(conf.resolve("wcp.properties"), "wsservletthreadsafe=false\n/wcpsrv=com.adventnet.wms.servercommon.components.net.WCPServerServlet\n");
		write(home.resolve("conf").resolve("webengine.properties"), "front=" + args[0] + "\nwcp=" + args[1] + "\n");
		write(home.resolve("conf").resolve("dc.conf"), "dcid=1\ncluster=utcserver-main\n");
		write(home.resolve("conf").resolve("wcpprops.properties"), "port=" + args[2] + "\nuri=/wcpsrv\niswcpsecurity-enabled=false\nreq-proc-bq-enabled=false\n");
		// No runtimes of its own: empty runtime confs.
		write(home.resolve("conf").resolve("runtime.properties"), "");
		write(home.resolve("conf").resolve("awsruntime.properties"), "");
		System.setProperty("server.home", home.toString());
		AsyncWebServer.main(new String[0]);

		WCPDispatcher.registerListener("utcresponse", new OperationListener());
		Hashtable<String, String> seeds = new Hashtable<String, String>();
		seeds.put(ADDRESS, "1");
		new WCPConnPoolConfig(POOL, "utcserver", SERVER_CLUSTER.split("-")[0], SERVER_CLUSTER).setContext("utc").setPort(Integer.parseInt(args[2])).setSeedsMap(seeds).create();
		System.out.println("UTC-FRONT-READY");
	}

	private static void write(Path file, String text) throws IOException {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the client's request to the server's WCP servlet (utchttp or utcws). */
	static void forward(String servlet, String utcid, Client c, HttpRequest req) throws Exception {
		AsyncWebClient client = ClientManager.getClient(req.getConnectionId());
		byte[] body = client == null ? null : client.getRawBodyContent();
		UTCRequest utcreq = new UTCRequest(ENGINE, req.getRequestType(), req.getRequestURL(), req.getRemoteAddr(),
				client == null ? null : client.getRequestHeaders(), req.getParameterMap(), body == null || body.length == 0 ? null : body);
		UTCResponse utcres = new UTCResponse(c.res, new UTCIdentifier(utcid, ADDRESS), new UTCRoutingObject(utcid, SERVER_CLUSTER, SERVER_CLUSTER.split("-")[0], "RW"),
				null, "200", false, false, false);
		WmsEvent event = new WmsEvent();
		event.putData("utcreq", HttpDataWraper.getString(utcreq.getUTCRequestEvent()));
		event.putData("utcres", HttpDataWraper.getString(utcres.getUTCResponseEvent()));
		event.putData("utcNetIp", ADDRESS);
		event.putData("utcid", utcid);
		event.putData("rkey", utcid);
		event.putData("clustername", SERVER_CLUSTER);
		WCPRequest wcpreq = new WCPRequest(servlet);
		wcpreq.addParam("event", HttpDataWraper.getString(event));
		wcpreq.setTimeOutInMillis(TIMEOUT);
		WCPDispatcher.sendRequest(POOL, wcpreq, new WCPResponseCBListener() {
			public void onResponse(WCPRequest request, WCPResponse response) {
				if (!"200".equals(response.getResponseCode())) {
					fail(utcid, 502, "Bad Gateway");
				}
			}

			public void onError(WCPRequest request, WCPResponse response) {
				fail(utcid, "408".equals(response.getResponseCode()) ? 504 : 502, "408".equals(response.getResponseCode()) ? "Gateway Timeout" : "Bad Gateway");
			}
		});
	}

	/** Ends a client that the server has not answered at all. */
	private static void fail(String utcid, int code, String msg) {
		Client c = clients.get(utcid);
		if (c == null) {
			return;
		}
		synchronized (c) {
			if (c.answered) {
				return;
			}
			clients.remove(utcid);
			try {
				if (c.webSocket) {
					c.res.close();
				} else {
					c.res.sendError(code, msg);
				}
			} catch (IOException ex) {
				LOGGER.log(Level.INFO, "UTCFRONT--> cannot end " + utcid, ex);
			}
		}
	}

	static void sendData(int type, String utcid, String data, boolean webSocket) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("utcid", utcid);
		if (data != null) {
			ht.put("data", data);
		}
		if (type == UTCConstants.ON_WRITEACK) {
			ht.put("isWebsocket", String.valueOf(webSocket));
		}
		try {
			WCPDispatcher.sendData(POOL, type, HttpDataWraper.getString(ht));
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "UTCFRONT--> cannot send data type " + type + " of " + utcid, ex);
		}
	}

	public static class HttpForward extends HttpServlet {
		public void service(HttpRequest request, HttpResponse response) throws IOException {
			String utcid = "utc" + COUNTER.incrementAndGet() + "-" + System.currentTimeMillis();
			Client c = new Client(response, request.getConnectionId(), false);
			clients.put(utcid, c);
			try {
				forward("utchttp", utcid, c, request);
			} catch (Exception ex) {
				clients.remove(utcid);
				throw new IOException("Unable to forward " + request.getRequestURL(), ex);
			}
		}
	}

	public static class WSForward extends WebSocket {
		private String utcid = null;
		private Client client = null;

		public void onConnect(HttpRequest request, HttpResponse response) throws IOException {
			utcid = "utc" + COUNTER.incrementAndGet() + "-" + System.currentTimeMillis();
			client = new Client(response, request.getConnectionId(), true);
			clients.put(utcid, client);
			try {
				forward("utcws", utcid, client, request);
			} catch (Exception ex) {
				clients.remove(utcid);
				throw new IOException("Unable to forward " + request.getRequestURL(), ex);
			}
		}

		public void handleRead(String message) throws IOException {
			synchronized (client) {
				if (!client.accepted) {
					client.pending.add(message);
					return;
				}
			}
			sendData(UTCConstants.ON_MESSAGE, utcid, message, true);
		}

		public void handleRead(byte[] message) throws IOException {
			handleRead(new String(message, StandardCharsets.UTF_8));
		}

		public void onWriteAck(long index) throws IOException {
			sendData(UTCConstants.ON_WRITEACK, utcid, String.valueOf(index), true);
		}

		public void onWriteFailure(HttpRequest request, HttpResponse response) throws IOException {
			sendData(UTCConstants.ON_WRITE_FAILURE, utcid, null, true);
		}

		public void handleClose() {
			if (utcid != null && clients.remove(utcid) != null) {
				sendData(UTCConstants.ON_CLOSE, utcid, null, true);
			}
		}
	}

	/** Operations (type 14) and pushed messages (type 1) from the server's pools. */
	static class OperationListener implements WCPListener {
		public void onMessage(String source, int type, String data) {
			try {
				Hashtable ht = (Hashtable) HttpDataWraper.getObject(data);
				if (type == UTCConstants.UTCRESPONSE) {
					WmsEvent event = HttpDataWraper.getEvent((String) ht.get("event"));
					String utcid = event.getDataAsString("utcid");
					Client c = clients.get(utcid);
					if (c == null) {
						LOGGER.log(Level.INFO, "UTCFRONT--> operation {0} for unknown utcid {1}", new Object[]{event.getDataAsString("methodname"), utcid});
						return;
					}
					Object params = HttpDataWraper.getObject(event.getDataAsString("parameters"));
					apply(utcid, c, event.getDataAsString("methodname"), params instanceof List ? (List) params : new ArrayList(), toBytes(event.getData("wsdata")));
				} else if (type == UTCConstants.PS_PUSHMSG) {
					Client c = clients.get((String) ht.get("utcid"));
					if (c != null) {
						apply((String) ht.get("utcid"), c, UTCConstants.WRITE, new ArrayList(), ((String) ht.get("msgstr")).getBytes(StandardCharsets.UTF_8));
					}
				}
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "UTCFRONT--> cannot apply " + data, ex);
			}
		}

		public void onError(String source, int errCode, String errMsg, String reqData) {
			LOGGER.log(Level.INFO, "UTCFRONT--> error {0} {1}", new Object[]{errCode, errMsg});
		}

		public Hashtable handleForward(String source, Hashtable reqData) {
			return new Hashtable();
		}
	}

	/** The bytes of wsdata: a list of byte values (binary data) or a text. */
	private static byte[] toBytes(Object data) {
		if (data instanceof List) {
			List list = (List) data;
			byte[] bytes = new byte[list.size()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(String.valueOf(list.get(i)));
			}
			return bytes;
		}
		if (data instanceof String) {
			Object parsed = HttpDataWraper.getObject((String) data);
			return parsed instanceof List ? toBytes(parsed) : ((String) data).getBytes(StandardCharsets.UTF_8);
		}
		return new byte[0];
	}

	private static int intParam(List params, int i) {
		return Integer.parseInt(String.valueOf(params.get(i)));
	}

	static void apply(String utcid, Client c, String method, List params, byte[] data) throws Exception {
		HttpResponse res = c.res;
		synchronized (c) {
			c.answered = true;
			switch (method) {
				case UTCConstants.SENDFILE:
				case UTCConstants.WRITE:
				case UTCConstants.WRITE_POST_CONTENT:
				case UTCConstants.WRITE_MOBILE_CONTENT:
					// write: [setsize, opcode]; opcode 2 is a binary frame
					if (c.webSocket && UTCConstants.WRITE.equals(method) && params.size() > 1 && intParam(params, 1) == 2) {
						res.write(data);
					} else if (c.webSocket) {
						res.writeText(data);
					} else {
						res.write(data);
					}
					break;
				case UTCConstants.SEQ_WRITE:
				case UTCConstants.WS_CALLBACK_WRITE: {
					// seqWrite: [index, opcode]; wsCallbackWrite: [opcode, index]
					boolean seq = UTCConstants.SEQ_WRITE.equals(method);
					long index = Long.parseLong(String.valueOf(params.get(seq ? 0 : 1)));
					int opcode = intParam(params, seq ? 1 : 0);
					if (opcode == 1) {
						res.write(new String(data, StandardCharsets.UTF_8), index);
					} else {
						res.write(data);
					}
					break;
				}
				case UTCConstants.SET_CONTENT_LENGTH:
					res.setContentLength(Long.parseLong(String.valueOf(params.get(0))));
					break;
				case UTCConstants.SET_CONTENT_TYPE:
					res.setContentType(String.valueOf(params.get(0)));
					break;
				case UTCConstants.ADD_HEADER:
					c.headers.put(String.valueOf(params.get(0)), String.valueOf(params.get(1)));
					res.addHeader(String.valueOf(params.get(0)), String.valueOf(params.get(1)));
					break;
				case UTCConstants.APPEND_HEADER_VALUE: {
					String name = String.valueOf(params.get(0));
					String value = c.headers.containsKey(name) ? c.headers.get(name) + ", " + params.get(1) : String.valueOf(params.get(1));
					c.headers.put(name, value);
					res.addHeader(name, value);
					break;
				}
				case UTCConstants.ADD_COOKIE: {
					Map cookie = (Map) params.get(0);
					Object maxAge = cookie.get("maxAge");
					res.addCookie(new Cookie((String) cookie.get("name"), (String) cookie.get("value"), (String) cookie.get("path"), maxAge == null ? -1 : Long.parseLong(maxAge.toString())));
					break;
				}
				case UTCConstants.COMMIT_PUSH_RESPONSE_HEADER:
					addHeaders(c, params.isEmpty() ? null : params.get(0));
					res.commitResponseHeader();
					break;
				case UTCConstants.COMMIT_RESPONSE_HEADER:
					res.commitResponseHeader();
					break;
				case UTCConstants.COMMIT_CHUNKED_TRANSFER:
					// [status, message, headers, appendheader]
					if (intParam(params, 0) != -1) {
						res.setStatusLine(intParam(params, 0), String.valueOf(params.get(1)));
					}
					addHeaders(c, params.get(2));
					res.commitResponseHeader();
					break;
				case UTCConstants.SEND_ERROR:
					clients.remove(utcid);
					if (c.webSocket) {
						res.close();
					} else {
						res.sendError(intParam(params, 0), String.valueOf(params.get(1)));
					}
					break;
				case UTCConstants.CLOSE:
				case UTCConstants.FORCE_CLOSE:
					clients.remove(utcid);
					res.close();
					break;
				case UTCConstants.UPGRADE_TO_WEBSOCKET:
					if (!c.webSocket) {
						clients.remove(utcid);
						res.sendError(400, "WebSocket Upgrade Expected");
						break;
					}
					// The handshake was answered by this node's web server; the servlet has now
					// taken the connection, so the held messages go on.
					c.accepted = true;
					for (String message : c.pending) {
						sendData(UTCConstants.ON_MESSAGE, utcid, message, true);
					}
					c.pending.clear();
					break;
				case UTCConstants.PING: {
					ProtocolConnection conn = ConnectionManager.getConnection(c.connId);
					if (conn instanceof WebSocketConnection) {
						((WebSocketConnection) conn).pingWebSocket();
					}
					break;
				}
				default:
					// Flow settings (limits, notifications) and the connect ack need nothing here.
					LOGGER.log(Level.FINE, "UTCFRONT--> operation {0} for {1} not applied", new Object[]{method, utcid});
			}
		}
	}

	private static void addHeaders(Client c, Object headers) {
		if (headers instanceof Map) {
			for (Object key : ((Map) headers).keySet()) {
				c.headers.put(key.toString(), String.valueOf(((Map) headers).get(key)));
				c.res.addHeader(key.toString(), String.valueOf(((Map) headers).get(key)));
			}
		}
	}
}
