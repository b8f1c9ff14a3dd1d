package com.adventnet.wms.servercommon.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.stubs.gridadmin.GridAdminServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * QOSClient as DC drives it (init with its message handler, stopQOSDispatcher,
 * startQOSDispatcher, send) against the /qos WebSocket of the grid admin stand-in.
 */
public class QOSClientTest {

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static GridAdminServer startAdmin(File home, int qosPort) throws Exception {
        Files.write(new File(home, "gridadmin.properties").toPath(), ("port=0\nqosport=" + qosPort + "\n").getBytes());
        GridAdminServer admin = new GridAdminServer(home);
        admin.start();
        return admin;
    }

    // Messages both ways over /qos, and the link comes back after the admin restarts
    @Test
    public void messagesFlowBothWaysAndSurviveAnAdminRestart() throws Exception {
        File home = Files.createTempDirectory("qosadmin").toFile();
        GridAdminServer admin = startAdmin(home, 0);
        int qosPort = admin.getQOSPort();
        List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
        QOSClient.init("ws://127.0.0.1:" + qosPort + "/qos", true, new DC.QOSMessageHandler() {
            @Override
            public void handleMessage(Map<String, Object> message) {
                received.add(message);
            }
        });
        QOSClient.stopQOSDispatcher();
        QOSClient.startQOSDispatcher();
        try {
            QOSClient.send("{\"servingmode\":\"RW\"}");
            Hashtable<String, Object> log = new Hashtable<>();
            log.put("state", "started");
            QOSClient.GridLogger.ActiveReplacement.send(log);
            List<String> got = admin.getQOSMessages();
            await("messages at the admin", () -> got.contains("{\"servingmode\":\"RW\"}") && got.contains("{\"__activerep\":\"\",\"state\":\"started\"}"));
            // the first pass of the dispatcher also sends the components' build labels
            assertTrue(got.toString(), got.stream().anyMatch(m -> m.startsWith("{\"__components_blog\"")));
            HttpConnection push = new HttpConnection("http://127.0.0.1:" + admin.getPort() + "/qossend.do");
            push.addParameter("message", "{\"wmsdcinfo\":{\"2\":{\"wms\":[\"127.0.0.2\"]}}}");
            assertEquals("1", push.doPost());
            await("message from the admin", () -> !received.isEmpty());
            assertEquals("127.0.0.2", ((List) ((Map) ((Map) received.get(0).get("wmsdcinfo")).get("2")).get("wms")).get(0));

            // the admin goes away; once the dispatcher has seen it (its 4 s wait for a message is
            // over), what is sent waits and goes out when the reconnector (1, 2, 5 s apart) is back
            admin.stop();
            Thread.sleep(4500);
            QOSClient.send("{\"queued\":\"while down\"}");
            admin = startAdmin(home, qosPort);
            List<String> after = admin.getQOSMessages();
            await("queued message sent after the reconnect", () -> after.contains("{\"queued\":\"while down\"}"));
        } finally {
            QOSClient.stopQOSDispatcher();
            admin.stop();
        }
    }
}
