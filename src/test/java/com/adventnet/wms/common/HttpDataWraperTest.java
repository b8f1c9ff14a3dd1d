/*
 * Round-trips values through HttpDataWraper.getString and getObject. Maps of any kind come back as
 * Hashtable and arrays and lists as lists, with every scalar turned into its text. Text that is
 * not valid JSON is returned unchanged. A plain object is written as a JSON object of its instance
 * fields, skipping static and transient fields and a reference back to the object itself.
 */
package com.adventnet.wms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

public class HttpDataWraperTest {

    @Test
    public void roundTripsNestedMapsAndListsWithScalarsAsText() {
        Hashtable<String, Object> inner = new Hashtable<>();
        inner.put("k", "v");
        Map<String, Object> map = new HashMap<>();
        map.put("name", "wms");
        map.put("count", 5L);
        map.put("on", true);
        map.put("list", new ArrayList<Object>(Arrays.asList("x", inner, Arrays.asList(1, 2))));
        // An empty map must survive as an empty Hashtable rather than vanish or become a string.
        map.put("empty", new Hashtable<>());

        Hashtable<String, Object> expected = new Hashtable<>();
        expected.put("name", "wms");
        expected.put("count", "5");
        expected.put("on", "true");
        // The inner list of numbers is expected back as the strings "1" and "2", while the nested
        // map keeps its String value.
        expected.put("list", new ArrayList<Object>(Arrays.asList("x", inner, Arrays.asList("1", "2"))));
        expected.put("empty", new Hashtable<>());
        Object back = HttpDataWraper.getObject(HttpDataWraper.getString(map));
        assertEquals(Hashtable.class, back.getClass());
        assertEquals(expected, back);
        assertEquals(Arrays.asList("a", "b"), HttpDataWraper.getObject(HttpDataWraper.getString(new String[]{"a", "b"})));

        assertEquals("plain", HttpDataWraper.getString("plain"));
        assertEquals("true", HttpDataWraper.getString(true));
        assertEquals("42", HttpDataWraper.getString(42L));
        assertEquals("not json", HttpDataWraper.getObject("not json"));
        // Text that starts like JSON but does not parse is also handed back as is.
        assertEquals("{broken", HttpDataWraper.getObject("{broken"));
    }

    static class Event {
        /**
         * The static and the transient field are the two kinds the writer must skip.
         */
        static final String KIND = "static, not written";
        String opr = "engine.task";
        int priority = 1;
        transient String cache = "not written";
        Hashtable<String, Object> data = new Hashtable<>();
        Event parent;
    }

    /**
     * Its toString returns JSON text, and the test expects it to be written as a nested object,
     * not as a quoted string.
     */
    static class TableForm {
        public String toString() {
            Hashtable<String, String> ht = new Hashtable<>();
            ht.put("filepath", "/a/b");
            return HttpDataWraper.getString(ht);
        }
    }

    @Test
    public void writesAnEventAsAJsonObjectOfItsFieldsOrOfItsOwnTable() {
        Event event = new Event();
        event.data.put("rkey", "r1");
        event.data.put("file", new TableForm());
        event.parent = event;

        Hashtable<?, ?> back = (Hashtable<?, ?>) HttpDataWraper.getObject(HttpDataWraper.getString(event));
        assertEquals("engine.task", back.get("opr"));
        assertEquals("1", back.get("priority"));
        assertEquals("r1", ((Hashtable<?, ?>) back.get("data")).get("rkey"));
        assertEquals("/a/b", ((Hashtable<?, ?>) ((Hashtable<?, ?>) back.get("data")).get("file")).get("filepath"));
        assertFalse(back.containsKey("cache"));
        assertFalse(back.containsKey("KIND"));
        // The event's reference to itself is a cycle and is left out.
        assertFalse(back.containsKey("parent"));
    }
}
