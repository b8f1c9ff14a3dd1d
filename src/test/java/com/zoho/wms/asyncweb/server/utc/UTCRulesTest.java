/*
 * Checks three rules in-process, without a front node. A UTCRequest and a binary UTCData event
 * must survive conversion to HttpDataWraper's string form and back. WebEngine.doUTCFilter must
 * refuse a body or headers over the limits from ConfManager. UTCRequestProcessor must still call
 * the WCP response's sendResponse when a servlet runs against an unknown engine.
 */
package com.zoho.wms.asyncweb.server.utc;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.WebEngine;
import com.zoho.wms.asyncweb.server.utc.framework.UTCRequestProcessor;
import com.zoho.wms.asyncweb.server.utc.http.UTCData;
import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;
import com.zoho.wms.asyncweb.server.utc.identifiers.UTCIdentifier;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the UTC job rests on: what survives the event text form, and the engine's UTC filter. */
public class UTCRulesTest {

    /**
     * Covers zero, 127 and negative byte values; the assertions require every byte to come back
     * unchanged.
     */
    private static final byte[] BINARY = {0, (byte) 0xff, (byte) 0xc3, 0x28, 127, (byte) 0x80};

    @Test
    public void requestAndBinaryResponseDataSurviveTheEventText() {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Sec-WebSocket-Key", "k==");
        Hashtable<String, String> params = new Hashtable<>();
        params.put("Name", "bob");
        // Builds the request, turns its event into a string, parses that back into an event and
        // rebuilds the request from it.
        UTCRequest req = UTCRequest.getUTCRequestObj(HttpDataWraper.getEvent(HttpDataWraper.getString(
                new UTCRequest("default", "POST", "/hello", "127.0.0.21", headers, params, BINARY).getUTCRequestEvent())));
        assertEquals("default", req.getEngineName());
        assertEquals("/hello", req.getRequestURL());
        // The header was stored as "Sec-WebSocket-Key" and is read back in lower case.
        assertEquals("k==", req.getHeader("sec-websocket-key"));
        assertEquals("bob", req.getParameter("Name"));
        assertArrayEquals(BINARY, req.getBody());
        // A null body stays null after the round trip; it does not become an empty array.
        assertNull(UTCRequest.getUTCRequestObj(HttpDataWraper.getEvent(HttpDataWraper.getString(
                new UTCRequest("default", "GET", "/hello", null, null, null, null).getUTCRequestEvent()))).getBody());

        // A ByteBuffer written by UTCResponse (write, writeBinary, wsCallbackWrite) keeps its bytes.
        WmsEvent sent = new UTCData.Builder().setData(ByteBuffer.wrap(BINARY)).setUTCIDObj(new UTCIdentifier("u1", "127.0.0.1")).setMethodName("3").build().getUTCResponseEventData();
        WmsEvent got = HttpDataWraper.getEvent(HttpDataWraper.getString(sent));
        // The binary data comes back under "wsdata" as a list with one number per byte.
        List values = (List) got.getData("wsdata");
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Parsing each value's string form and casting to byte maps both "-1" and "255" to
            // 0xff, so either encoding passes.
            bytes[i] = (byte) Integer.parseInt(String.valueOf(values.get(i)));
        }
        assertArrayEquals(BINARY, bytes);
        assertEquals("u1", got.getDataAsString("utcid"));
    }

    @Test
    public void engineFilterRefusesRequestsOverTheServersLimits() throws Exception {
        WebEngine engine = new WebEngine("utcapp", new Properties());
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("x", "y");
        // A body of exactly the maximum size passes the filter, while one byte more (the next
        // line) is refused.
        assertTrue(engine.doUTCFilter(new UTCRequest("utcapp", "POST", "/a", null, headers, null, new byte[ConfManager.getMaxBodySize()]), null));
        assertFalse(engine.doUTCFilter(new UTCRequest("utcapp", "POST", "/a", null, headers, null, new byte[ConfManager.getMaxBodySize() + 1]), null));
        // A single value as long as the header limit is added next to the existing "x" header, and
        // the filter must refuse it.
        char[] big = new char[ConfManager.getMaxHeaderSize()];
        Arrays.fill(big, 'v');
        headers.put("big", new String(big));
        assertFalse(engine.doUTCFilter(new UTCRequest("utcapp", "GET", "/a", null, headers, null, null), null));
    }

    @Test
    public void theFrontNodesWcpRequestIsAnsweredOnceTheServletHasRun() throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        UTCResponse res = new UTCResponse("u2", "127.0.0.1", "wms-main", "wms", "u2", false, true, 0, 0, 0, "RW");
        // The anonymous subclass replaces sendResponse with a latch count, so the test sees
        // whether the WCP answer was sent.
        res.setWCPResponse(new WCPResponse("r2", "s2") {
            public void sendResponse() {
                answered.countDown();
            }
        });
        // No engine "none" here: the filter refuses and the servlet's 500 cannot go out; still answered.
        UTCRequestProcessor.processRequest(new UTCTestServlets.Hello(), new UTCRequest("none", "GET", "/hello", null, null, null, null), res);
        // await accepts the answer from any thread within 10 s.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
    }
}
