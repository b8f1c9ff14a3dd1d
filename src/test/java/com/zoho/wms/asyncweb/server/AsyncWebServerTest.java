/*
 * Starts the whole server once through AsyncWebServer.main on a copy of the shipped serverhome
 * conf, adding one engine "test" on a free loopback port that maps /echo to EchoSocket and
 * /runtime to RuntimeServlet, plus a runtime entry for ProbeRuntime. The WebSocket test speaks raw
 * frames over a plain Socket: sendFrame masks client frames, while readFrame and inflate decode
 * the server's compressed replies with one Inflater kept for the connection. The other tests post
 * to /runtime through runtime, which packs key and params pairs with HttpDataWraper, and through
 * cli, which runs a command line as a given role. All tests share one server and its loaded conf.
 */
package com.zoho.wms.asyncweb.server;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.WebSocket;
import com.zoho.wms.asyncweb.server.http2.Http2ConnectionManager;
import com.zoho.wms.asyncweb.server.runtime.AWSRuntime;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The program's start with the shipped server home, then a WebSocket client, the /runtime admin
 * and the admin command line on a loopback port.
 */
public class AsyncWebServerTest {

	/**
	 * Chosen in start and used by every client in the class.
	 */
	private static int port;

	/** Echoes text as "echo:<text>" and binary as it is. */
	public static class EchoSocket extends WebSocket {
		public void onConnect(HttpRequest request, HttpResponse response) {
		}

		public void handleRead(String message) throws IOException {
			// The prefix lets the tests tell an echo apart from their own text.
			getResponse().write("echo:" + message);
		}

		public void handleRead(byte[] message) throws IOException {
			getResponse().write(message);
		}

		public void handleClose() {
		}
	}

	/** An AWS runtime listed in the test home's awsruntime.properties: answers its params and "aws". */
	public static class ProbeRuntime extends AWSRuntime {
		public Hashtable getInfo(Hashtable params) {
			// Copies the request params, so the answer is the params plus aws=yes.
			Hashtable info = new Hashtable(params);
			info.put("aws", "yes");
			return info;
		}
	}

	/** The shipped server home's conf, with one engine of the test's own on a free port. */
	@BeforeClass
	public static void start() throws Exception {
		// The socket is closed at once, so the port was free when checked but is not reserved.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Path home = Files.createTempDirectory("awshome");
		Path shipped = Paths.get("serverhome", "conf");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk lists a directory before its contents, so each target directory exists
			// before files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = home.resolve("conf").resolve(shipped.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					// Without options Files.copy fails if the target exists; the home is new and
					// empty.
					Files.copy(file, target);
				}
			}
		}
		Path conf = home.resolve("conf");
		// Replaces the copied webengine.properties, so test is the only engine and runs on the
		// chosen port.
		Files.write(conf.resolve("webengine.properties"), ("test=" + port + "\n").getBytes());
		// conf/webengine must already exist in the shipped conf, since Files.write does not create
		// directories.
		Files.write(conf.resolve("webengine").resolve("test.properties"), ("/echo=" + EchoSocket.class.getName() + "\n/runtime=com.zoho.wms.asyncweb.server.runtime.RuntimeServlet\n").getBytes());
		// APPEND keeps the shipped runtimes and adds probe; the file must already exist, because
		// APPEND without CREATE does not make it.
		Files.write(conf.resolve("awsruntime.properties"), ("probe=" + ProbeRuntime.class.getName() + "\n").getBytes(), StandardOpenOption.APPEND);
		System.setProperty("server.home", home.toString());
		AsyncWebServer.main(new String[0]);
	}

	private static void sendFrame(OutputStream out, int first, byte[] payload) throws IOException {
		// Client frames must be masked: the fixed mask 1,2,3,4 is XORed over the payload by index
		// mod 4.
		byte[] mask = {1, 2, 3, 4};
		out.write(first);
		// Mask bit plus a 7-bit length, so the payload must be under 126 bytes for this one-byte
		// form.
		out.write(0x80 | payload.length);
		out.write(mask);
		for (int i = 0; i < payload.length; i++) {
			out.write(payload[i] ^ mask[i % 4]);
		}
		out.flush();
	}

	/** One server frame: [first byte, payload...]; server frames are short and unmasked here. */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		int first = in.readUnsignedByte();
		int len = in.readUnsignedByte();
		assertEquals("server frames are not masked", 0, len & 0x80);
		// Byte 0 holds the first header byte with FIN, RSV and opcode bits, and the rest is the
		// payload.
		byte[] frame = new byte[len + 1];
		frame[0] = (byte) first;
		in.readFully(frame, 1, len);
		return frame;
	}

	private static String text(byte[] frame) {
		// Skips the header byte.
		return new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8);
	}

	@Test
	public void webSocketUpgradeEchoesFramesAndCloses() throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// A 16-byte value, Base64 encoded, as the handshake requires of the key.
			String key = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes());
			// Offering permessage-deflate makes the server compress its data frames and set RSV1
			// on them.
			out.write(("GET /echo HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
					+ "\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Extensions: permessage-deflate\r\n\r\n").getBytes());
			// A text frame in the same write as the handshake is kept for after it.
			sendFrame(out, 0x81, "first".getBytes());
			String head = readHead(in);
			assertTrue(head, head.startsWith("HTTP/1.1 101"));
			// The expected accept value is the SHA-1 of the key joined with the fixed WebSocket
			// GUID, Base64 encoded.
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
			assertTrue(head, head.contains("Sec-WebSocket-Accept: " + accept));
			assertTrue(head, head.contains("Sec-WebSocket-Extensions: permessage-deflate"));
			// The open WebSocket is a registered connection, but not an HTTP/2 one.
			String connId = ConnectionManager.getConnectionMap().keySet().iterator().next();
			assertEquals(0, Http2ConnectionManager.getActiveHttp2ConnectionCount());
			assertNull(Http2ConnectionManager.getStream(connId, 1));
			// true means raw deflate without a zlib header; one Inflater serves the whole
			// connection because the server keeps its window between messages.
			Inflater inflater = new Inflater(true);
			assertEquals("echo:first", new String(inflate(inflater, readFrame(in))));

			// An empty message, fragmented text with a ping between its parts, binary, deflated text.
			sendFrame(out, 0x81, new byte[0]);
			assertEquals("echo:", new String(inflate(inflater, readFrame(in))));
			// 0x01 starts a text message without FIN; the ping between the fragments is answered
			// at once with an uncompressed pong, and 0x80 is the final continuation.
			sendFrame(out, 0x01, "ab".getBytes());
			sendFrame(out, 0x89, "p".getBytes());
			assertEquals("p", text(readFrame(in)));
			sendFrame(out, 0x80, "cd".getBytes());
			assertEquals("echo:abcd", new String(inflate(inflater, readFrame(in))));
			sendFrame(out, 0x82, new byte[]{0, 1, 2});
			byte[] binary = readFrame(in);
			// 0xC2 is FIN, RSV1 and the binary opcode, so binary echoes are compressed too.
			assertEquals((byte) 0xC2, binary[0]);
			assertArrayEquals(new byte[]{0, 1, 2}, inflate(inflater, binary));
			Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			deflater.setInput("packed".getBytes());
			byte[] buf = new byte[64];
			// SYNC_FLUSH ends the output with the empty block 00 00 FF FF, which
			// permessage-deflate leaves out, hence n - 4.
			int n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			byte[] packed = new byte[n - 4];
			System.arraycopy(buf, 0, packed, 0, n - 4);
			// 0xC1 is FIN, RSV1 and text: a compressed message from the client.
			sendFrame(out, 0xC1, packed);
			assertEquals("echo:packed", new String(inflate(inflater, readFrame(in))));
			// A deflated message in two fragments: only the first carries RSV1.
			deflater.setInput("fragmented".getBytes());
			n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			// 0x41 sets RSV1 and text without FIN on the first 3 bytes; 0x80 carries the rest
			// without the 4-byte tail.
			sendFrame(out, 0x41, Arrays.copyOfRange(buf, 0, 3));
			sendFrame(out, 0x80, Arrays.copyOfRange(buf, 3, n - 4));
			assertEquals("echo:fragmented", new String(inflate(inflater, readFrame(in))));

			// Ping is answered by a pong with the same data; close by a close frame and the end.
			sendFrame(out, 0x89, "hi".getBytes());
			byte[] pong = readFrame(in);
			assertEquals((byte) 0x8A, pong[0]);
			assertEquals("hi", text(pong));
			// A close with no payload: the server answers with a close frame and then ends the
			// stream, so read returns -1.
			sendFrame(out, 0x88, new byte[0]);
			assertEquals((byte) 0x88, readFrame(in)[0]);
			assertEquals(-1, in.read());
			// Removal can lag behind the socket close, so this polls up to 50 times at 20 ms.
			for (int i = 0; i < 50 && ConnectionManager.getConnection(connId) != null; i++) {
				Thread.sleep(20);
			}
			assertNull("closed connections are removed", ConnectionManager.getConnection(connId));
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads one byte at a time up to the blank line, so no byte after the head is taken from
		// the stream that readFrame reads next.
		while (!head.toString().endsWith("\r\n\r\n")) {
			head.write(in.read());
		}
		return head.toString();
	}

	/** The data of a compressed frame (RSV1 set), inflated with the window kept between messages. */
	private static byte[] inflate(Inflater inflater, byte[] frame) throws Exception {
		// RSV1, bit 0x40, marks a compressed message.
		assertEquals("compressed frame", 0x40, frame[0] & 0x40);
		// Adds four bytes and sets the last two to FF; a new array starts zeroed, so this rebuilds
		// the 00 00 FF FF tail the sender left out.
		byte[] data = new byte[frame.length - 1 + 4];
		System.arraycopy(frame, 1, data, 0, frame.length - 1);
		data[data.length - 2] = (byte) 0xFF;
		data[data.length - 1] = (byte) 0xFF;
		inflater.setInput(data);
		// Each decompressed message in these tests fits in 256 bytes.
		byte[] buf = new byte[256];
		int n = inflater.inflate(buf);
		byte[] data2 = new byte[n];
		System.arraycopy(buf, 0, data2, 0, n);
		return data2;
	}

	private static Hashtable runtime(Object... keyAndParams) throws IOException {
		Hashtable details = new Hashtable();
		// Arguments alternate a runtime key and its params table, so their count must be even.
		for (int i = 0; i < keyAndParams.length; i += 2) {
			details.put(keyAndParams[i], keyAndParams[i + 1]);
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/runtime").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The form body is opr=getinfo plus details, the URL-encoded HttpDataWraper string of that
		// table.
		con.getOutputStream().write(("opr=getinfo&details=" + URLEncoder.encode(HttpDataWraper.getString(details), "UTF-8")).getBytes());
		assertEquals(200, con.getResponseCode());
		return (Hashtable) HttpDataWraper.getObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Hashtable params(String... keyValues) {
		Hashtable params = new Hashtable();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/** One command line through the "cli" runtime of runtime.properties; the answer's table. */
	private static Hashtable cli(String command, String role) throws IOException {
		// The command and _role are passed as params of the cli runtime; the answer's cli entry
		// holds data, cmdStatus and sometimes render.
		return (Hashtable) runtime("cli", params("command", command, "_role", role)).get("cli");
	}

	@Test
	public void runtimeAnswersFromBothRuntimeAdmins() throws Exception {
		// One request mixes plain keys with keys under aws/, which the runtime answers with one
		// entry per key.
		Hashtable answer = runtime("threadinfo", params("opr", "start"), "wmstpe", params("opr", "ts"), "componentsblog", new Hashtable(),
				"aws/probe", params("b", "2"), "aws/tpe", new Hashtable());
		assertTrue(answer.toString(), ((Hashtable) answer.get("threadinfo")).containsKey("Time Taken"));
		assertTrue(answer.toString(), ((Hashtable) answer.get("wmstpe")).containsKey("TotalCorePoolSize"));
		assertTrue(answer.toString(), ((Hashtable) answer.get("componentsblog")).containsKey("AWSFramework"));
		assertEquals(params("b", "2", "aws", "yes"), answer.get("aws/probe"));
		assertTrue(answer.toString(), ((Hashtable) answer.get("aws/tpe")).containsKey("AWS/AsyncRequestProcessor"));

		HttpURLConnection bad = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/runtime?opr=nothing").openConnection();
		// An opr other than getinfo is answered with 400.
		assertEquals(400, bad.getResponseCode());
	}

	@Test
	public void commandLineUsageManAndRoles() throws Exception {
		// usage lists commands by role: admin sees wmstpe, but dev does not.
		Hashtable adminUsage = (Hashtable) cli("usage", "admin").get("data");
		Hashtable devUsage = (Hashtable) cli("usage", "dev").get("data");
		assertTrue(adminUsage.containsKey("wmstpe") && adminUsage.containsKey("viewawsportmap"));
		assertTrue(devUsage.containsKey("viewawsportmap"));
		assertFalse("wmstpe is not a dev command", devUsage.containsKey("wmstpe"));

		Hashtable man = cli("man editawsadapterconf", "admin");
		assertEquals("man", man.get("render"));
		assertTrue(man.toString(), ((String) man.get("data")).startsWith("editawsadapterconf -key <setting> -value <value>"));
		assertEquals("You are not allowed to view the Man Pages of this command : editawsadapterconf", cli("man editawsadapterconf", "dev").get("data"));

		// An unknown command fails with only data and cmdStatus in the answer.
		assertEquals(params("data", "Invalid command/command params", "cmdStatus", "failed"), cli("nosuch -a b", "admin"));
		assertEquals("undeclared option", "Invalid command/command params", cli("awstpestats -bogus 1", "dev").get("data"));
		assertEquals("You are not allowed to execute this command.", cli("editawsadapterconf -key discardpingresponse -value true", "dev").get("data"));
	}

	@Test
	public void awsCommandsReachTheLoadedConf() throws Exception {
		// The edit changes the loaded adapter conf, so ConfManager reflects it at once.
		Hashtable edit = cli("editawsadapterconf -key discardpingresponse -value true", "admin");
		assertEquals("success", edit.get("cmdStatus"));
		assertTrue(ConfManager.discardPingResponse());
		assertEquals("true", ((Hashtable) cli("viewawsadapterconf", "dev").get("data")).get("discardpingresponse"));
		assertEquals("success", cli("removeawsadapterconf -key discardpingresponse", "admin").get("cmdStatus"));
		assertFalse(ConfManager.discardPingResponse());
		// Removing a key that is already gone fails.
		assertEquals("failed", cli("removeawsadapterconf -key discardpingresponse", "admin").get("cmdStatus"));

		// The port map has a single entry, the test engine on its port, because start replaced
		// webengine.properties.
		assertEquals(params(String.valueOf(port), "test"), cli("viewawsportmap", "dev").get("data"));
		Hashtable engines = (Hashtable) cli("viewawswebengineconf", "dev").get("data");
		assertEquals(EchoSocket.class.getName(), ((Hashtable) engines.get("test")).get("/echo"));
		Hashtable pools = (Hashtable) cli("awstpestats -name AWS/AsyncRequestProcessor", "dev").get("data");
		// -name narrows the pool stats to the one named pool.
		assertEquals(Collections.singleton("AWS/AsyncRequestProcessor"), pools.keySet());
	}
}
