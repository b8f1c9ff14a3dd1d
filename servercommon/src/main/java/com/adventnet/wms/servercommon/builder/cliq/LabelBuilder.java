/*
 * Builds a label slide from name-value pairs plus an order list that sets their display sequence,
 * with the marker EMPTY standing for a blank row. build() adds the order and the slide type into
 * the same map and returns that map. Later calls on the builder therefore change a map already
 * handed out.
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class LabelBuilder extends Builder {

    private final Hashtable<String, Object> labelDetails;
    private final List<String> order;

    public LabelBuilder() {
        labelDetails = new Hashtable<>();
        order = new ArrayList<>();
    }

    /**
     * Re-adding an existing name replaces its value but keeps its original position.
     */
    public LabelBuilder addLabel(String name, Object value) {
        if (!labelDetails.containsKey(name)) {
            order.add(name);
        }
        labelDetails.put(name, value);
        return this;
    }

    /**
     * For a new name the index is ignored and the name is appended; an existing name is removed
     * first and then inserted at the index, which counts positions without it and throws
     * IndexOutOfBoundsException outside 0 to size.
     */
    public LabelBuilder addLabel(int index, String name, Object value) throws Exception {
        if (!labelDetails.containsKey(name)) {
            order.add(name);
        } else {
            order.remove(name);
            order.add(index, name);
        }
        labelDetails.put(name, value);
        return this;
    }

    /**
     * EMPTY gets no value entry and may appear many times.
     */
    public LabelBuilder addEmptyLabel() {
        order.add("EMPTY");
        return this;
    }

    public LabelBuilder addEmptyLabel(int index) throws Exception {
        order.add(index, "EMPTY");
        return this;
    }

    /**
     * Removes only the first occurrence of the name from the order, which matters when it is
     * EMPTY.
     */
    public LabelBuilder removeLabel(String name) {
        labelDetails.remove(name);
        order.remove(name);
        return this;
    }

    @Override
    protected Hashtable<String, Object> build() {
        // A label named "order" or "_SLIDE_TYPE" is overwritten here.
        labelDetails.put(Constants.ORDER, order);
        labelDetails.put(Constants.SLIDE_TYPE, "label");
        return labelDetails;
    }
}
