/*
 * Starts the AsyncWebServer and the UTCFrontNode as two child JVMs on loopback and drives the
 * front node over real HTTP and WebSocket. The @BeforeClass method builds a temporary server home
 * from part of the shipped conf and adds UTC settings and the three test servlets. It then starts
 * the server, waits until the server's WCP port accepts connections, and only then starts the
 * front node aimed at that port, waiting for its ready marker. The tests share the static
 * processes and the front node's HTTP port, and most requests go through send, which retries while
 * the server-to-front link is still coming up.
 */
package com.zoho.wms.asyncweb.server.utc;

import com.zoho.wms.utcfront.UTCFrontNode;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * UTC as it runs: the program (AsyncWebServer, from the shipped conf with UTC on and the servlets of
 * UTCTestServlets) and the front-node stand-in, each in its own JVM on free loopback ports; this
 * test is the real HTTP / WebSocket client of the front node.
 */
public class UTCFrontNodeTest {

    /**
     * Used for the client URLs, the port probes and the frontseeds entry, so the test, the server
     * and the front node all use the same address.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static Process server;
    private static Process front;
    private static int frontHttpPort;
    /**
     * One client serves every test; each request sets its own 40 s timeout on top of this 10 s
     * connect timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed before the number is
     * returned, so the port is only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Runs the same java binary and the test's own classpath, so the child can load UTCFrontNode,
     * AsyncWebServer and UTCTestServlets. For example, three args give a six-element command.
     */
    private static Process start(Path out, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Stderr is merged into stdout and both go to the file that waitFor reads.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /**
     * Polls every 200 ms for up to 60 s. The process counts as ready when its output contains text
     * (if text is non-null) or when port accepts a TCP connection (if port > 0). It fails early if
     * the process has exited.
     */
    private static void waitFor(Process p, Path out, String text, int port) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            if (text != null && new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
            if (port > 0) {
                // A successful connect is enough; try-with-resources closes the probe connection
                // at once.
                try (Socket s = new Socket(LOOPBACK, port)) {
                    return;
                } catch (Exception notYet) {
                }
            }
            // This check comes after both probes, so a process that has already shown it is ready
            // is accepted even if it has since stopped.
            if (!p.isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("did not start, see " + out);
            }
            Thread.sleep(200);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        int serverHttpPort = freePort(), serverWcpPort = freePort(), frontWcpPort = freePort();
        frontHttpPort = freePort();
        Path home = Files.createTempDirectory("utchome");
        // The path is relative, so the test must run from the directory that holds
        // serverhome/conf.
        Path shipped = Paths.get("serverhome", "conf");
        // Each name may be a file or a directory. Files.walk yields the entry itself before its
        // contents, so each directory is created before anything is copied into it.
        for (String name : new String[]{"awsruntime.properties", "runtime.properties", "webengine", "cli", "wcpservlet.properties", "wcpprops.properties", "utc.properties", "utcservlets.properties"}) {
            try (Stream<Path> files = Files.walk(shipped.resolve(name))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = home.resolve("conf").resolve(shipped.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        // Files.copy without REPLACE_EXISTING throws if the target exists; the new
                        // temp directory keeps that from happening.
                        Files.copy(p, target);
                    }
                }
            }
        }
        Path conf = home.resolve("conf");
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(conf.resolve("dc.conf"), "dcid=1\ncluster=wms-main\n".getBytes());
        Files.write(conf.resolve("webengine.properties"), ("default=" + serverHttpPort + "\nwcp=" + serverWcpPort + "\n").getBytes());
        // APPEND without CREATE needs the copied utc.properties to exist already; the new keys go
        // after the shipped ones.
        Files.write(conf.resolve("utc.properties"), ("enabled=true\nfrontseeds=" + LOOPBACK + "\nfrontport=" + frontWcpPort + "\n").getBytes(), StandardOpenOption.APPEND);
        // Maps /hello, /boom and /chat to the servlets in UTCTestServlets.
        Files.write(conf.resolve("utcservlets.properties"), ("/hello=" + UTCTestServlets.Hello.class.getName() + "\n/boom=" + UTCTestServlets.Boom.class.getName() + "\n/chat=" + UTCTestServlets.Chat.class.getName() + "\n").getBytes(), StandardOpenOption.APPEND);
        server = start(home.resolve("server.txt"), "-Dserver.home=" + home, "com.zoho.wms.asyncweb.server.AsyncWebServer");
        // Waits on the WCP port rather than the HTTP port, because the front node is later pointed
        // at the server's WCP port.
        waitFor(server, home.resolve("server.txt"), null, serverWcpPort);
        // The arguments, in order, are the front node's HTTP port, its WCP port (the frontport
        // written into utc.properties), the server's WCP port, the comma-separated HTTP paths, and
        // the path the WebSocket test uses.
        front = start(home.resolve("front.txt"), UTCFrontNode.class.getName(), "" + frontHttpPort, "" + frontWcpPort, "" + serverWcpPort, "/hello,/nothere,/boom", "/chat");
        // Port 0 turns off the socket probe, so only the UTC-FRONT-READY text counts as ready.
        waitFor(front, home.resolve("front.txt"), "UTC-FRONT-READY", 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops the front node before the server. The null check covers a start that failed before
        // the process existed, and waitFor blocks until each process has exited.
        for (Process p : new Process[]{front, server}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
    }

    /** The first request may find the server's pools to the front node still connecting. */
    private static HttpResponse<String> send(HttpRequest req) throws Exception {
        // Retries on 502 and 504 up to 20 times, 500 ms apart, and then returns the last response
        // whatever its status.
        HttpResponse<String> res = null;
        for (int i = 0; i < 20; i++) {
            res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 504 && res.statusCode() != 502) {
                return res;
            }
            Thread.sleep(500);
        }
        return res;
    }

    @Test
    public void httpRequestIsServedByTheUTCServletAndUnknownUrlsGet404() throws Exception {
        // The body "été" is sent as UTF-8; the expected reply shows that the servlet decoded those
        // bytes back to the same text.
        HttpResponse<String> res = send(HttpRequest.newBuilder(URI.create("http://" + LOOPBACK + ":" + frontHttpPort + "/hello?name=bob"))
                .timeout(Duration.ofSeconds(40)).POST(HttpRequest.BodyPublishers.ofString("\u00e9t\u00e9")).header("Content-Type", "text/plain; charset=UTF-8").build());
        assertEquals(200, res.statusCode());
        assertEquals("served", res.headers().firstValue("X-UTC").orElse(null));
        // This is the rendering expected from the servlet's Cookie("utcsid", "42", "/", 60).
        assertEquals("utcsid=42; Path=/; Max-Age=60", res.headers().firstValue("Set-Cookie").orElse(null));
        assertEquals("text/plain", res.headers().firstValue("Content-Type").orElse(null));
        assertEquals("hello bob by POST with \u00e9t\u00e9", res.body());

        // /nothere is in the front node's path list but has no servlet in utcservlets.properties,
        // and the test expects 404.
        HttpResponse<String> missing = send(HttpRequest.newBuilder(URI.create("http://" + LOOPBACK + ":" + frontHttpPort + "/nothere")).timeout(Duration.ofSeconds(40)).build());
        assertEquals(404, missing.statusCode());
    }

    @Test
    public void aServletThatThrowsGivesItsClientAnErrorAtOnce() throws Exception {
        // A warm-up through send, so the timed call below is not slowed by the link to the front
        // node still connecting.
        assertEquals(200, send(HttpRequest.newBuilder(URI.create("http://" + LOOPBACK + ":" + frontHttpPort + "/hello")).timeout(Duration.ofSeconds(40)).build()).statusCode());
        long start = System.currentTimeMillis();
        // Calls HTTP.send directly because send would retry on 502 and hide the status being
        // checked.
        HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create("http://" + LOOPBACK + ":" + frontHttpPort + "/boom")).timeout(Duration.ofSeconds(40)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(502, res.statusCode());
        // Under 3 s, far below the 40 s request timeout, so the error must arrive without waiting
        // out a timeout.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void webSocketMessagesGoBothWaysAndTheServletCloses() throws Exception {
        // The listener adds frames from the client's own thread; the queue lets the test thread
        // block on them.
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        WebSocket ws = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://" + LOOPBACK + ":" + frontHttpPort + "/chat"), new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                got.add(data.toString());
                // The JDK WebSocket delivers messages only as they are requested, so without this
                // no further onText calls would arrive.
                webSocket.request(1);
                return null;
            }

            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                closed.complete(statusCode);
                return null;
            }
        }).get(20, TimeUnit.SECONDS);
        ws.sendText("hi", true).get(10, TimeUnit.SECONDS);
        // One answer through the response operations, one pushed through psqutcdispatcher.
        Set<String> answers = new HashSet<>();
        // The two replies may come in either order, hence the set. poll returns null on timeout,
        // which makes the set comparison fail.
        for (int i = 0; i < 2; i++) {
            String m = got.poll(30, TimeUnit.SECONDS);
            answers.add(m);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("echo:hi", "push:hi")), answers);
        // Chat closes its response on "bye", and the test then waits for the close frame.
        ws.sendText("bye", true).get(10, TimeUnit.SECONDS);
        closed.get(30, TimeUnit.SECONDS);
        // Checks that no extra message came after the two replies.
        assertTrue(got.isEmpty());
    }
}
