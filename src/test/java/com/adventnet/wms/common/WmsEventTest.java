/*
 * Exercises WmsEvent as a routing envelope: headers carry opr, task manager and rkey, and data
 * holds the payload. The tests cover how routing values are derived from headers, the signature
 * that flags changed routing headers, independent copies, and the static tracking listener. They
 * also cover the HttpDataWraper round trip of both WmsEvent and WMSServiceCBEvent.
 */
package com.adventnet.wms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class WmsEventTest {

    /**
     * Builds an event with the three routing headers used by every test here.
     */
    private static WmsEvent event(String opr) {
        WmsEvent event = new WmsEvent();
        event.putHeader("opr", opr);
        event.putHeader("tmname", "tm1");
        event.putHeader("rkey", "r1");
        return event;
    }

    @Test
    public void routingFieldsComeFromTheHeaders() {
        WmsEvent event = event("chat.send.message");
        // opr is split at its first dot, so "chat.send.message" gives engine "chat" and task
        // "send.message".
        assertEquals("chat", event.getTaskEngine());
        assertEquals("send.message", event.getTaskName());
        assertEquals("tm1", event.getManager());
        // With no priority header the priority is 0, and a header of "-1" is parsed to -1.
        assertEquals(0, event.getTaskPriority());
        event.putHeader("priority", "-1");
        assertEquals(-1, event.getTaskPriority());
        assertEquals(0, event.getExpiryTime());
        assertNull(new WmsEvent().getTaskEngine());
        event.putData("flag", true);
        assertEquals("true", event.getDataAsString("flag"));
    }

    @Test
    public void signedEventIsTamperedOnlyWhenARoutingHeaderChanges() {
        WmsEvent event = event("chat.send");
        assertFalse(event.isTampered());
        // Signing fixes the routing headers; only a later change to one of them, here rkey, makes
        // isTampered true.
        event.sign();
        // Data and other headers may change after signing (inqueuetime, seqID).
        event.putData("inqueuetime", "1");
        event.putHeader("seqID", "null");
        assertFalse(event.isTampered());
        event.putHeader("rkey", "r2");
        assertTrue(event.isTampered());
    }

    @Test
    public void duplicateHasItsOwnTablesAndTrackOprReachesTheListener() {
        WmsEvent event = event("chat.send");
        WmsEvent copy = event.duplicate();
        copy.putHeader("opr", "chat.other");
        copy.putData("inqueuetime", "5");
        assertEquals("chat.send", event.getOpr());
        assertNull(event.getData("inqueuetime"));

        List<String> seen = new ArrayList<>();
        // The listener is static and shared, so finally resets it to null to keep it from reaching
        // other tests.
        WmsEvent.registerEventListner((e, type) -> seen.add(e.getOpr() + ":" + type));
        try {
            event.trackOpr("d");
            // This listener throws. trackOpr on the copy must swallow the exception, so seen keeps
            // only the first call.
            WmsEvent.registerEventListner((e, type) -> { throw new IllegalStateException("listener down"); });
            copy.trackOpr("c");
        } finally {
            WmsEvent.registerEventListner(null);
        }
        assertEquals(Arrays.asList("chat.send:d"), seen);
    }

    @Test
    public void eventsSurviveTheirHttpDataWraperText() {
        WmsEvent event = event("chat.send");
        event.putData("prd", "p1");
        event.putData("desdata", new ArrayList<Object>(Arrays.asList("a", "b")));
        event.sign();
        WmsEvent back = HttpDataWraper.getEvent(HttpDataWraper.getString(event));
        assertEquals("chat.send", back.getOpr());
        assertEquals("r1", back.getRKey());
        assertEquals("p1", back.getDataAsString("prd"));
        assertEquals(Arrays.asList("a", "b"), back.getData("desdata"));
        // The signature survives the text form, so the decoded event is not flagged as tampered.
        assertFalse(back.isTampered());

        Hashtable<String, Object> fields = new Hashtable<>();
        fields.put("apiname", "chat");
        fields.put("prd", "p1");
        fields.put("category", "msg");
        fields.put("listener", "l1");
        fields.put("timeout", "3000");
        WMSServiceCBEvent cb = new WMSServiceCBEvent(fields);
        cb.setRetryCount("2");
        cb.enableResponse();
        WMSServiceCBEvent cbBack = HttpDataWraper.getWMSServiceCBEvent(HttpDataWraper.getString(cb));
        // The engine joins category and listener with a dot, so "msg" and "l1" give "msg.l1".
        assertEquals("msg.l1", cbBack.getEngine());
        assertEquals("2", cbBack.getRetryCount());
        // isResponseEnabled returns text, not a boolean, while the timeout text "3000" comes back
        // as a long.
        assertEquals("true", cbBack.isResponseEnabled());
        assertEquals(3000L, cbBack.getTimeOut());
    }
}
