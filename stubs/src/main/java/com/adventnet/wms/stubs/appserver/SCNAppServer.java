/*
 * Stand-in for an application server that subscribes to service callback events (SCN): a WCP API
 * client of another product, which opens a WCP API session to an SCN server, registers its
 * subscriptions through the WCP servlet scn/registerservicecb and answers the callback requests
 * the SCN server sends it (scn/sendservicecb). It speaks WCP packets over a WebSocket (one packet
 * a binary message, in this program's WCPPacketizer layout): 7 request, 8 response, 14 callback
 * request, 15 callback response, 2 ack.
 *
 *   java -cp <classes> com.adventnet.wms.stubs.appserver.SCNAppServer <host:wcpport> <apiname> <prd> <category> <listener> [maxcount]
 *
 * connects to ws://<host:wcpport>/wcpapi, subscribes and answers each callback 200 with
 * "done:<nfid or alsnfid>", printing each callback it gets.
 */
package com.adventnet.wms.stubs.appserver;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class SCNAppServer implements WebSocket.Listener {

    /** What the application answers a callback event with. */
    public static class Answer {
        final int code;
        final String data;

        public Answer(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    private final String apiName;
    private final String prd;
    private final String poolName;
    private final Function<Hashtable, Answer> handler;
    private final AtomicLong reqIds = new AtomicLong();
    private final ConcurrentHashMap<String, CompletableFuture<Hashtable>> pending = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private final ConcurrentHashMap<String, AtomicLong> callbacks = new ConcurrentHashMap<>();
    private WebSocket socket;

    /**
     * @param handler answers each callback event (its fields), or gives null to leave it
     *                unanswered; a null handler answers none
     */
    public SCNAppServer(String apiName, String prd, Function<Hashtable, Answer> handler) {
        this.apiName = apiName;
        this.prd = prd;
        this.poolName = apiName + "-servicecb";
        this.handler = handler;
    }

    public void connect(String hostPort) throws Exception {
        String url = "ws://" + hostPort + "/wcpapi?sid=" + UUID.randomUUID() + "&pname=" + enc(poolName) + "&context=scn"
                + "&apiname=" + enc(apiName) + "&prd=" + enc(prd);
        // With the access-token header the server writes binary frames (API sessions are not
        // token-checked).
        socket = HttpClient.newHttpClient().newWebSocketBuilder().header("x-wcp-accesstoken", "api")
                .buildAsync(URI.create(url), this).get(10, TimeUnit.SECONDS);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Subscribes (opr register) or unsubscribes (unregister); the servlet's answer data. */
    public String subscribe(String opr, String category, String listener, int maxCount) throws Exception {
        Hashtable<String, String> sub = new Hashtable<>();
        sub.put("apiname", apiName);
        sub.put("prd", prd);
        sub.put("category", category);
        sub.put("listener", listener);
        sub.put("maxcount", String.valueOf(maxCount));
        ArrayList<String> subs = new ArrayList<>();
        subs.add(HttpDataWraper.getString(sub));
        WCPRequest req = new WCPRequest("scn/registerservicecb");
        req.addParam("cbsubscriber", HttpDataWraper.getString(subs));
        req.addParam("opr", opr);
        String reqId = "app" + reqIds.incrementAndGet();
        req.setReqId(reqId);
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("reqid", reqId);
        CompletableFuture<Hashtable> answer = new CompletableFuture<>();
        pending.put(reqId, answer);
        send(WCPPacketizer.getPacketFromData(-1, 7, 0, headers, -1, req.getReqAsData()));
        Object data = answer.get(20, TimeUnit.SECONDS).get("resdata");
        return data == null ? null : data.toString();
    }

    private synchronized void send(WCPPacket packet) {
        socket.sendBinary(ByteBuffer.wrap(packet.getCompletePacketData()), true).join();
    }

    /** How many callback requests of the operation have come. */
    public long callbacks(String opr) {
        AtomicLong count = callbacks.get(opr);
        return count == null ? 0 : count.get();
    }

    public void close() {
        if (socket != null) {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
        }
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        partial.write(bytes, 0, bytes.length);
        if (last) {
            byte[] message = partial.toByteArray();
            partial.reset();
            if (message.length > 1) {
                handle(WCPPacketizer.getDataFromPacket(message));
            }
        }
        webSocket.request(1);
        return null;
    }

    private void handle(WCPPacket packet) {
        if (packet == null) {
            return;
        }
        String reqId = packet.getHeader("reqid");
        String payload = new String(packet.getPayLoadData(), StandardCharsets.UTF_8);
        if (packet.getPacketType() == 8) {
            CompletableFuture<Hashtable> answer = pending.remove(reqId);
            if (answer != null) {
                answer.complete((Hashtable) HttpDataWraper.getObject(payload));
            }
        } else if (packet.getPacketType() == 14) {
            WCPRequest request = new WCPRequest((Hashtable) HttpDataWraper.getObject(payload));
            Hashtable event = (Hashtable) HttpDataWraper.getObject(request.getData());
            System.out.println("SCN-APP callback " + request.getURI() + " " + event);
            callbacks.computeIfAbsent(String.valueOf(event.get("opr")), k -> new AtomicLong()).incrementAndGet();
            Answer result = handler == null ? null : handler.apply(event);
            if (result == null) {
                return;
            }
            Hashtable<String, String> res = new Hashtable<>();
            res.put("reqid", reqId);
            res.put("rescode", String.valueOf(result.code));
            res.put("resstr", result.code == 200 ? "success" : "failure");
            if (result.data != null) {
                res.put("resdata", result.data);
            }
            Hashtable<String, String> headers = new Hashtable<>();
            headers.put("reqid", reqId);
            send(WCPPacketizer.getPacketFromData(-1, 15, 0, headers, -1, HttpDataWraper.getString(res)));
        }
    }

    public static void main(String[] args) throws Exception {
        SCNAppServer app = new SCNAppServer(args[1], args[2], event -> new Answer(200, "done:" + (event.get("nfid") != null ? event.get("nfid") : event.get("alsnfid"))));
        app.connect(args[0]);
        System.out.println("SCN-APP subscribe " + app.subscribe("register", args[3], args[4], args.length > 5 ? Integer.parseInt(args[5]) : 1));
        Thread.currentThread().join();
    }
}
