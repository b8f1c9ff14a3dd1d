/*
 * Starts a loopback HTTP server for each test and drives HttpConnection against it. /echo sends
 * back each request's method, form fields and header as HttpDataWraper text, so the asserts see
 * what the client actually sent. /error and /records cover an error status and a streamed JSON
 * array. The server is created in start and stopped in stop around every test, so each test gets a
 * fresh port.
 */
package com.adventnet.wms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.wms.common.pex.io.ProgressiveJSONInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpConnectionTest {

    private HttpServer server;
    /**
     * Scheme, host and port of the running server; each test appends its path.
     */
    private String base;

    /**
     * Answers every request with a JSON object of what it got: method, the form fields of the
     * query and body, and the header "x-h"; /error answers 500 with a JSON body; /records streams
     * an array of records.
     */
    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server off
        // other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", this::echo);
        server.createContext("/error", ex -> reply(ex, 500, "{\"error\":\"down\"}"));
        server.createContext("/records", ex -> reply(ex, 200, "[{\"n\":\"1\"}, {\"n\":\"2\",\"s\":\"a]b\"}]"));
        server.start();
        String host = server.getAddress().getAddress().getHostAddress();
        // An IPv6 loopback address contains colons and must be wrapped in brackets inside a URL.
        base = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void echo(HttpExchange ex) throws IOException {
        Hashtable<String, Object> got = new Hashtable<>();
        got.put("method", ex.getRequestMethod());
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Query fields are stored first and body fields after, so a name sent in both places keeps
        // the body's value.
        for (String form : new String[]{query, body}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                // The limit of 2 keeps any further '=' inside the value.
                String[] kv = pair.split("=", 2);
                got.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        if (ex.getRequestHeaders().getFirst("x-h") != null) {
            got.put("x-h", ex.getRequestHeaders().getFirst("x-h"));
        }
        // Answering in HttpDataWraper text lets the client decode the reply into a Hashtable.
        reply(ex, 200, HttpDataWraper.getString(got));
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Giving the exact byte length makes the server send a fixed Content-Length rather than a
        // chunked body.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Test
    public void sendsParametersAsFormFieldsAndDecodesTheAnswer() throws Exception {
        Hashtable<String, Object> details = new Hashtable<>();
        details.put("threadinfo", new Hashtable<String, String>());

        HttpConnection post = new HttpConnection(base + "/echo");
        post.addParameter("opr", "getinfo");
        post.addParameter("details", details);
        // A boolean parameter arrives at the server as the text "true".
        post.addParameter("isprogressive", true);
        post.addHeader("x-h", "v");
        Hashtable<?, ?> got = (Hashtable<?, ?>) post.doPost();
        assertEquals(200, post.getStatusCode());
        assertEquals("POST", got.get("method"));
        assertEquals("getinfo", got.get("opr"));
        assertEquals("true", got.get("isprogressive"));
        assertEquals("v", got.get("x-h"));
        // A map parameter travels as its HttpDataWraper text.
        assertEquals(details, HttpDataWraper.getObject((String) got.get("details")));

        HttpConnection get = new HttpConnection(base + "/echo", 5000, 5000);
        // The space and '&' must be percent-encoded in the query; otherwise the echo would split
        // the value at '&'.
        get.addParameter("entityid", "a b&c");
        got = (Hashtable<?, ?>) get.doGet();
        assertEquals("GET", got.get("method"));
        assertEquals("a b&c", got.get("entityid"));

        Hashtable<String, String> params = new Hashtable<>();
        params.put("opr", "13");
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("x-h", "admin");
        // This overload takes parameters and headers as two maps in one call instead of
        // addParameter and addHeader.
        got = (Hashtable<?, ?>) new HttpConnection(base + "/echo").doPost(params, headers);
        assertEquals("13", got.get("opr"));
        assertEquals("admin", got.get("x-h"));
    }

    @Test
    public void errorStatusIsReportedWithItsBodyAndStreamsAreReadRecordByRecord() throws Exception {
        HttpConnection con = new HttpConnection(base + "/error");
        // A 500 answer is not thrown: doPost still decodes the JSON body, and the status is read
        // afterwards.
        Hashtable<?, ?> got = (Hashtable<?, ?>) con.doPost();
        assertEquals(500, con.getStatusCode());
        assertEquals("down", got.get("error"));

        HttpConnection records = new HttpConnection(base + "/records");
        // getStream hands back the response body unread, so records are parsed one at a time. The
        // "a]b" value checks that a bracket inside a string does not end the array, and null marks
        // the end.
        try (ProgressiveJSONInputStream in = new ProgressiveJSONInputStream(records.getStream())) {
            assertEquals(200, records.getStatusCode());
            assertEquals("1", ((Hashtable<?, ?>) in.readObject()).get("n"));
            assertEquals("a]b", ((Hashtable<?, ?>) in.readObject()).get("s"));
            assertNull(in.readObject());
        }
    }

    @Test
    public void aConnectionForTheCallersBodyStreamsItWithTheGivenLength() throws Exception {
        HttpConnection con = new HttpConnection(base + "/echo", 5000, 5000);
        byte[] body = "a=1&b=2".getBytes(StandardCharsets.UTF_8);
        // The caller sets these headers because getConnection returns the connection for the
        // caller to write the body to.
        con.addHeader("Content-Length", "" + body.length);
        con.addHeader("Content-Type", "application/x-www-form-urlencoded");
        HttpURLConnection uc = (HttpURLConnection) con.getConnection();
        try (OutputStream os = uc.getOutputStream()) {
            os.write(body);
        }
        assertEquals(200, uc.getResponseCode());
        // The reply is read straight from the HttpURLConnection, bypassing HttpConnection's own
        // decoding.
        Hashtable<?, ?> got = (Hashtable<?, ?>) HttpDataWraper.getObject(new String(uc.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(got.get("a"), got.get("b")));
    }
}
