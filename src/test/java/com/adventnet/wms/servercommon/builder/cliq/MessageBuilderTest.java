package com.adventnet.wms.servercommon.builder.cliq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The Cliq message builders as a caller uses them: slides built and added to a message whose map,
 * in HttpDataWraper text, is the channel message (the form ActivityMonitorReport sends over QOS).
 */
public class MessageBuilderTest {

    // A message with a label, a table and a list slide, and its JSON
    @Test
    public void messageOfSlidesBecomesTheChannelMessageJSON() {
        Hashtable<String, Object> row = new Hashtable<>();
        row.put("Module", "wcp");
        row.put("Errors", 3);
        MessageBuilder message = new MessageBuilder("WMSAdmin Alerts", "wms Alerts", "today")
                .add("summary", new LabelBuilder().addLabel("Cluster", "wms-main").addEmptyLabel().addLabel("Errors", 3))
                .add("errors", new TableBuilder(Arrays.asList("Module", "Errors")).addRow(row))
                .add("notes", new ListBuilder().addText("restart pending").addText("disk at 80%"))
                .setApiEndpoint("default-alertapi");
        String expected = "{\"_bot_name\":\"WMSAdmin Alerts\",\"title\":\"wms Alerts\",\"text\":\"today\",\"_api_endpoint_key\":\"default-alertapi\","
                + "\"chat_slides\":{\"order\":[\"summary\",\"errors\",\"notes\"],"
                + "\"summary\":{\"_SLIDE_TYPE\":\"label\",\"Cluster\":\"wms-main\",\"Errors\":3,\"order\":[\"Cluster\",\"EMPTY\",\"Errors\"]},"
                + "\"errors\":{\"_SLIDE_TYPE\":\"table\",\"data\":{\"headers\":[\"Module\",\"Errors\"],\"rows\":[{\"Module\":\"wcp\",\"Errors\":3}]}},"
                + "\"notes\":{\"_SLIDE_TYPE\":\"list\",\"data\":[\"restart pending\",\"disk at 80%\"]}}}";
        JSONObject json = new JSONObject(HttpDataWraper.getString(message.build()));
        assertTrue(json.toString(), json.similar(new JSONObject(expected)));
        Hashtable<String, Object> plain = new MessageBuilder("b", "t", "x").add("t", new TableBuilder().addRow(row)).build();
        assertTrue(plain.toString().contains("headers=[]"));
    }

    @Test
    public void labelsKeepTheirPlaceUnlessMovedByIndex() throws Exception {
        LabelBuilder labels = new LabelBuilder().addLabel("a", 1).addLabel("b", 2).addLabel("c", 3);
        labels.addLabel("a", 10);                // same place, new value
        labels.addLabel(0, "c", 30);             // an existing name moves to the index
        labels.addLabel(0, "d", 4);              // a new name is appended whatever the index
        labels.removeLabel("b").addEmptyLabel(1);
        Hashtable<String, Object> slide = labels.build();
        assertEquals(Arrays.asList("c", "EMPTY", "a", "d"), slide.get(Constants.ORDER));
        assertEquals(10, slide.get("a"));
        assertEquals(30, slide.get("c"));
    }
}
