/*
 * Builds a list slide from text lines kept in insertion order. build() places the list itself
 * under the data key with slide type list.
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ListBuilder extends Builder {

    private final List<String> list;

    public ListBuilder() {
        super();
        list = new ArrayList<>();
    }

    public ListBuilder addText(String data) {
        list.add(data);
        return this;
    }

    /**
     * The index must be in 0 to size, or IndexOutOfBoundsException is thrown.
     */
    public ListBuilder addText(int index, String data) throws Exception {
        list.add(index, data);
        return this;
    }

    /**
     * Removes only the first equal line, since addText allows duplicates.
     */
    public ListBuilder removeText(String data) {
        list.remove(data);
        return this;
    }

    @Override
    protected Hashtable<String, Object> build() {
        Hashtable<String, Object> listDetails = new Hashtable<>();
        listDetails.put(Constants.DATA, list);
        listDetails.put(Constants.SLIDE_TYPE, "list");
        return listDetails;
    }
}
