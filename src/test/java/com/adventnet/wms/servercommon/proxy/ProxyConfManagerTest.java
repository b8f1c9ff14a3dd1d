package com.adventnet.wms.servercommon.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.components.fts.FTUrlConnection;
import com.adventnet.wms.servercommon.components.fts.RemoteFile;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The proxy conf as the grid admin gives it (the HttpDataWraper text of "_proxyconf", handed over
 * by DC.loadConf), used by FTUrlConnection for its file streams. A loopback HTTP server stands
 * for the proxy.
 */
public class ProxyConfManagerTest {

    // An FTS stream made while the conf names a proxy goes through it
    @Test
    public void ftsStreamGoesThroughTheConfiguredProxy() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("streamid") + " " + body);
            byte[] out = "stored".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        proxy.start();
        try {
            assertTrue(ProxyConfManager.initialise("{\"host\":\"127.0.0.1\",\"port\":" + proxy.getAddress().getPort() + ",\"username\":\"fts\",\"password\":\"pw\"}"));
            // port 9 (discard) has no listener here: only the proxy can answer
            FTUrlConnection con = new FTUrlConnection("127.0.0.1", 9, new RemoteFile("127.0.0.1", false), 5, "stream-1");
            con.connect();
            con.writeChunkData("hello".getBytes(StandardCharsets.UTF_8));
            con.close();
            assertEquals("stored", con.getResponseData());
            assertEquals("[POST http://127.0.0.1:9/ftsput stream-1 hello]", seen.toString());
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void confWithoutANumericPortIsRefused() {
        assertFalse(ProxyConfManager.initialise("{\"host\":\"127.0.0.1\",\"port\":\"http\"}"));
        assertFalse(ProxyConfManager.initialise("{\"host\":\"127.0.0.1\"}"));
        assertFalse(ProxyConfManager.initialise("127.0.0.1:3128"));
    }
}
