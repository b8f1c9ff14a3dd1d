/*
 * Builds a table slide from a list of headers and rows of Hashtables, nested as data holding
 * headers and rows, with slide type table. The headers list given to the constructor or setHeaders
 * is stored by reference. Later changes to it, or to the rows, show up in maps already built.
 */
package com.adventnet.wms.servercommon.builder.cliq;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TableBuilder extends Builder {

    private List<String> headers;
    private final List<Hashtable<String, Object>> rows;

    /**
     * Without setHeaders, the table has an empty headers list.
     */
    public TableBuilder() {
        headers = new ArrayList<>();
        rows = new ArrayList<>();
    }

    public TableBuilder(List<String> headers) {
        this.headers = headers;
        this.rows = new ArrayList<>();
    }

    /**
     * Replaces the whole header list.
     */
    public TableBuilder setHeaders(List<String> headers) {
        this.headers = headers;
        return this;
    }

    public TableBuilder addRow(Hashtable<String, Object> row) {
        rows.add(row);
        return this;
    }

    /**
     * The index must be in 0 to size, or IndexOutOfBoundsException is thrown.
     */
    public TableBuilder addRow(int index, Hashtable<String, Object> row) throws Exception {
        rows.add(index, row);
        return this;
    }

    /**
     * Matches by Hashtable equality, so it removes the first row with equal contents, not
     * necessarily the same instance.
     */
    public TableBuilder removeRow(Hashtable<String, Object> row) {
        rows.remove(row);
        return this;
    }

    /**
     * An int argument binds to List.remove(int) and removes by position, throwing
     * IndexOutOfBoundsException when out of range.
     */
    public TableBuilder removeRow(int index) {
        rows.remove(index);
        return this;
    }

    @Override
    protected Hashtable<String, Object> build() {
        Hashtable<String, Object> tableData = new Hashtable<>();
        tableData.put(Constants.HEADERS, headers);
        tableData.put(Constants.ROWS, rows);

        Hashtable<String, Object> tableDetails = new Hashtable<>();
        tableDetails.put(Constants.DATA, tableData);
        tableDetails.put(Constants.SLIDE_TYPE, "table");

        return tableDetails;
    }
}
