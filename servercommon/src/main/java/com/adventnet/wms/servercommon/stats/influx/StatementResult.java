package com.adventnet.wms.servercommon.stats.influx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class will have the handlers for the Statement entries part of the WmsResult class
 * It has all the getter methods to get results from the series element in the WmsResult class
 *
 */
public class StatementResult {

    /**
     * Id of the statement within the query response, copied from "statement_id".
     */
    private int statementid;
    private List<String> fnames;
    private boolean isgby_by_tagquery;
    /**
     * Raw series entries; entry 0 supplies the column names and decides group-by vs plain mode.
     */
    private ArrayList<Hashtable> series;
    /**
     * Plain queries store their rows under the key "default"; group-by queries store one row list
     * per tag combination, keyed by the tag values joined with "$".
     */
    private final Hashtable<Object, ArrayList> resulttable = new Hashtable<>();

    /**
     * This is the class constructor
     *
     * @param result This is the Hashtable having elements on series
     */
    public StatementResult(Hashtable result) {

        //Retriving the statementId, series from WmsResult and columns from series
        statementid = (Integer) result.get("statement_id");
        // An absent or empty "series" fails here or on the next line, so the constructor expects
        // at least one series entry.
        series = (ArrayList) result.get("series");
        fnames = (List) (series.get(0).get("columns"));
        // Only the first series entry is checked for "tags"; every entry is then handled the same
        // way.
        isgby_by_tagquery = series.get(0).containsKey("tags");
        if (!isgby_by_tagquery) {
            Hashtable seriesElement = series.get(0);
            //Retriving values from series element for non group by query
            ArrayList value = (ArrayList) seriesElement.get("values");
            // A series with no "values" leaves the table empty, so later "default" lookups return
            // null.
            if (value != null) {
                resulttable.put("default", value);
            }
        } else {
            //Retriving values from series element for group by query
            for (Hashtable seriesElement : series) {
                //Below we retrive values from tags for group_by query
                Hashtable<String, String> tags = (Hashtable) seriesElement.get("tags");
                // Key order follows the Hashtable's iteration order, not the query's tag order, so
                // callers must build lookup keys the same way. An empty tags table fails on
                // next().
                Iterator<String> itr = tags.values().iterator();
                // Example: tags {host=a, port=80} give a key like "a$80" or "80$a", depending on
                // the iteration order.
                StringBuilder value = new StringBuilder(itr.next());
                while (itr.hasNext()) {
                    value.append("$").append(itr.next());
                }
                //Retriving values
                resulttable.put(value.toString(), (ArrayList) seriesElement.get("values"));
            }
        }
    }

    /**
     * Method will get the field value with plain select query
     * Note : if value not present returns 0
     *
     * @param fname Field name
     * @return value
     * @throws Exception If the result is from a group by query
     */
    public Object getFieldValue(String fname) throws Exception {
        // Group-by results have no "default" entry, so plain accessors refuse them outright.
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        // Only the first row is read; later rows are ignored.
        List<Object> values = (List<Object>) resulttable.get("default").get(0);
        // An unknown field gives index -1, which makes get() throw instead of returning 0.
        int findex = fnames.indexOf(fname);
        Object fvalue = values.get(findex);
        // Null, "null" or blank values are reported as 0 rather than null.
        if (isNull(fvalue)) {
            return 0;
        }
        return fvalue;
    }

    /**
     * Method will get the field series value with plain select query
     * Note : if value not present returns null
     *
     * @param fname Field name
     * @return value
     * @throws Exception If the result is from a group by query
     */
    public List getFieldSeries(String fname) throws Exception {

        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        // Any failure here (no rows, unknown field) ends up as null rather than an exception.
        try {
            List resultlist = new ArrayList();
            List<List<Object>> values = resulttable.get("default");
            int findex = fnames.indexOf(fname);
            for (int i = 0; i < values.size(); i++) {
                List valueList = values.get(i);
                Object fvalue = valueList.get(findex);
                if (!isNull(fvalue)) {
                    // Each pair is [column 0, value]; column 0 is taken to be the time column.
                    resultlist.add(Arrays.asList(valueList.get(0), fvalue));
                }
            }
            return resultlist;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Method will get the field series value without time
     * Note : if value not present returns null
     *
     * @param fname Field name
     * @return value
     * @throws Exception If the result is from a group by query
     */
    public List<Object> getFieldSeriesWithoutTime(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        try {
            // Same filtering as getFieldSeries, but only the values are kept, not the time.
            List<Object> resultlist = new ArrayList();
            List<List<Object>> values = resulttable.get("default");
            int findex = fnames.indexOf(fname);
            for (int i = 0; i < values.size(); i++) {
                List<Object> valueList = values.get(i);
                Object fvalue = valueList.get(findex);
                if (!isNull(fvalue)) {
                    resultlist.add(fvalue);
                }
            }
            return resultlist;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get sum of field series value with plain select query
     *
     * @param fname Field name
     * @return Sum value of fname series
     * @throws Exception If the result is from a group by query or a value is not numeric
     */
    public Double getFieldSeriesSum(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        // Empty or all-null series sum to 0.0.
        Double sum = 0d;
        List<List> values = resulttable.get("default");
        int findex = fnames.indexOf(fname);
        for (int i = 0; i < values.size(); i++) {
            List valueList = values.get(i);
            Object fvalue = valueList.get(findex);
            if (!isNull(fvalue)) {
                // Values go through their string form, so numeric strings are accepted too;
                // anything else throws NumberFormatException.
                sum += Double.valueOf("" + fvalue);
            }
        }
        return sum;
    }

    /**
     * Method will get the fields as key value pair with plain select query
     *
     * @param fnamekey   Fieldname of key
     * @param fnamevalue Fieldname of value
     * @return key value pair list
     * @throws Exception If the result is from a group by query or a value is not numeric
     */
    public ArrayList getFieldsAsKeyValuePair(String fnamekey, String fnamevalue) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        List<List> values = resulttable.get("default");
        int fkeyindex = fnames.indexOf(fnamekey);
        int fvalueindex = fnames.indexOf(fnamevalue);
        ArrayList result = new ArrayList();
        HashMap tempmap = new HashMap();
        for (int i = 0; i < values.size(); i++) {
            List valueList = values.get(i);
            Object fkey = valueList.get(fkeyindex);
            // The value is checked for null before it is parsed, so a null value is skipped.
            Object rawvalue = valueList.get(fvalueindex);
            if (!isNull(rawvalue)) {
                Double fvalue = Double.parseDouble("" + rawvalue);
                // Duplicate keys keep the last row's value.
                tempmap.put(fkey, fvalue);
            }
        }
        // The pairs come out sorted by value, highest first.
        List<Map.Entry<Object, Double>> list = StatementResult.sortMap(tempmap);
        for (int i = 0; i < list.size(); i++) {
            try {
                Map.Entry entry = list.get(i);
                if (entry != null) {
                    ArrayList newlist = new ArrayList();
                    newlist.add(entry.getKey());
                    newlist.add(entry.getValue());
                    result.add(newlist);
                }
            } catch (Exception e) {
                // Leaves early with whatever has been collected if an entry cannot be read.
                return result;
            }
        }
        return result;
    }

    /**
     * Method will get the tag value series list with group by query
     * Note : if value not present returns null
     *
     * @param tname tag/group name
     * @return value
     * @throws Exception If the result is not from a group by query
     */
    public List getTagSeries(String tname) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        try {
            List resultlist = new ArrayList();
            // tname must match a key built in the constructor, i.e. the tag values joined with
            // "$".
            List<List> values = resulttable.get(tname);
            for (int i = 0; i < values.size(); i++) {
                List valueList = values.get(i);
                // Fixed column 1 is read, so this suits single-field group-by queries with time in
                // column 0.
                Object fvalue = valueList.get(1);
                if (!isNull(fvalue)) {
                    resultlist.add(Arrays.asList(valueList.get(0), fvalue));
                }
            }
            return resultlist;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Method will get the field series list from specified tag in series
     *
     * @param tname  tag name
     * @param fname field name
     * @return value
     * @throws Exception If the result is not from a group by query
     */
    public List getTagSeries(String tname, String fname) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        // An unknown tname gives null here, and size() then throws NullPointerException, unlike
        // the one-argument overload which returns null.
        List<List> values = resulttable.get(tname);
        int findex = fnames.indexOf(fname);
        List resultlist = new ArrayList();
        for (int i = 0; i < values.size(); i++) {
            List valueList = values.get(i);
            Object fvalue = valueList.get(findex);
            if (!isNull(fvalue)) {
                resultlist.add(Arrays.asList(valueList.get(0), fvalue));
            }
        }
        return resultlist;
    }

    /**
     * Method will get all tag names sorted by field value with group by query
     *
     * @param fname field name
     * @return value
     * @throws Exception If the result is not from a group by query
     */
    public ArrayList getTopTagKeys(String fname) throws Exception {
        // Integer.MAX_VALUE means no limit; the loop stops when the list runs out.
        return getTopTagKeys(fname, Integer.MAX_VALUE);
    }

    /**
     * Method will get the sorted tag values with group by query
     *
     * @param fname field name
     * @param count  No of values required from top
     * @return sorted ArrayList
     * @throws Exception If the result is not from a group by query
     */
    public ArrayList getTopTagKeys(String fname, int count) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        int findex = fnames.indexOf(fname);
        ArrayList sortedlist = new ArrayList();
        Map<Object, Double> sortedmap = new HashMap<Object, Double>();
        Enumeration<Object> tnames = resulttable.keys();
        while (tnames.hasMoreElements()) {
            Object tname = tnames.nextElement();
            // Only the first row of each group ranks that group.
            Object objVal = ((List<Object>) resulttable.get(tname).get(0)).get(findex);
            if (!isNull(objVal)) {
                Double value = Double.parseDouble("" + objVal);
                sortedmap.put(tname, value);
            }
        }
        List<Map.Entry<Object, Double>> list = sortMap(sortedmap);
        // Reading past the end of the list throws IndexOutOfBoundsException, which is caught below
        // and ends the loop, so a count above the list size returns every key.
        for (int i = 0; i < count; i++) {
            try {
                Map.Entry entry = list.get(i);
                if (entry != null) {
                    sortedlist.add(entry.getKey());
                }
            } catch (Exception e) {
                return sortedlist;
            }
        }
        return sortedlist;
    }

    /**
     * Method will get tag names sorted in LinkedHashmap
     *
     * @param fname field name
     * @return LinkedHashMap of sorted tags with their values
     * @throws Exception If the result is not from a group by query
     */
    public LinkedHashMap getTopTagKeysWithSize(String fname) throws Exception {
        return getTopTagKeysWithSize(fname, Integer.MAX_VALUE);
    }

    /**
     * @param fname  field name
     * @param count no of values from top
     * @return LinkedHashMap of sorted tags with their values
     * @throws Exception If the result is not from a group by query
     */
    public LinkedHashMap getTopTagKeysWithSize(String fname, int count) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        int findex = fnames.indexOf(fname);
        // This map only gathers the values for sorting; it is replaced by the ordered result
        // below.
        LinkedHashMap sortedmap = new LinkedHashMap();
        Enumeration<Object> tnames = resulttable.keys();
        while (tnames.hasMoreElements()) {
            Object tname = tnames.nextElement();
            Object objVal = ((List<Object>) resulttable.get(tname).get(0)).get(findex);
            if (!isNull(objVal)) {
                Double value = Double.parseDouble("" + objVal);
                sortedmap.put(tname, value);
            }
        }
        List<Map.Entry<Object, Double>> list = sortMap(sortedmap);
        // A new LinkedHashMap keeps the descending insertion order in the returned map.
        sortedmap = new LinkedHashMap();
        for (int i = 0; i < count; i++) {
            try {
                Map.Entry entry = list.get(i);
                if (entry != null) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                return sortedmap;
            }
        }
        return sortedmap;
    }

    /**
     * Sorts entries by value, highest first; equal values keep no particular order because the
     * source map is unordered.
     */
    private static ArrayList sortMap(Map<Object, Double> map) {
        ArrayList<Map.Entry<Object, Double>> list = new ArrayList(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Object, Double>>() {
            @Override
            public int compare(final Map.Entry<Object, Double> first, final Map.Entry<Object, Double> second) {
                return (second.getValue()).compareTo(first.getValue());
            }
        });
        return (list);
    }

    /**
     * Returns the group keys as a list
     *
     * @return Group keys(tags), list contains all tagnames
     * @throws Exception If the result is not from a group by query
     */
    public ArrayList<String> getTagKeys() throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query"); //No I18N
        }
        return new ArrayList(resulttable.keySet());
    }

    /**
     * Reads column 0 of each row in the first series only.
     */
    protected ArrayList<String> getDatabases() {
        ArrayList databases = new ArrayList();
        if (series.get(0).get("values") != null) {
            ArrayList list = (ArrayList) series.get(0).get("values");
            for (int k = 0; k < list.size(); k++) {
                databases.add(((ArrayList) list.get(k)).get(0));
            }
        }
        return databases;
    }
    
    /**
     * Reads column 1 of each row across every series entry.
     */
    protected ArrayList<String> getCQueries() {
        ArrayList cqs = new ArrayList();
        for(int i = 0; i < series.size(); i++){
            Hashtable databasetable = series.get(i);
            if (databasetable.get("values") != null) {
                ArrayList list = (ArrayList) databasetable.get("values");
                for (int k = 0; k < list.size(); k++) {
                    cqs.add(((ArrayList) list.get(k)).get(1));
                }
            }
        }
        return cqs;
    }

    /**
     * @return statementId for this statement
     */
    public int getStatementId() {
        return statementid;
    }

    /**
     * Treats null, the text "null" and blank strings as absent, since everything is compared
     * through its string form.
     */
    private boolean isNull(Object o) {
        String s = "" + o;
        return (s.equals("null") || s.trim().isEmpty());
    }

    /**
     * Returns the result table list
     *
     * @return result list, contains the stats result
     */
    public ArrayList getDefaultResultValues() {
        try {
            return resulttable.get("default");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the result table map
     *
     * @return result map, contains the stats result
     */
    public Hashtable<Object, ArrayList> getResultMap() {
        try {
            return resulttable;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns field names
     *
     * @return Series field names
     */
    public List<String> getFieldnames() {
        try {
            return fnames;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns wmsResult series value
     *
     * @return ArrayList of hashtable,contains the series value from wmsResult
     */
    public ArrayList<Hashtable> getSeries() {
        try {
            return series;
        } catch (Exception e) {
            return null;
        }
    }
    
    public ArrayList getTimeAndFValueAsList(String fname) throws Exception{
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        // Depends on a column literally named "time"; without it, index -1 makes get() throw.
        int timeIndex = fnames.indexOf("time");
        int fnameIndex = fnames.indexOf(fname);
        ArrayList result = new ArrayList();
        ArrayList timeValuesList = new ArrayList();
        ArrayList<Double> fieldValuesList = new ArrayList();
        List<List> values = resulttable.get("default");
        for(List list : values){
            timeValuesList.add(list.get(timeIndex));
            // Null field values fail here; unlike the series getters, rows are not filtered.
            fieldValuesList.add(Double.valueOf(list.get(fnameIndex).toString()));
        }
        result.add(timeValuesList);
        result.add(fieldValuesList);
        return result;
    }
    
    /**
     * Returns time values in long array as list
     * @return time values as long arrays
     * @throws Exception If any error occurs during query
     */
    public long[] getTimeValuesAsLongArray() throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        int timeIndex = fnames.indexOf("time");
        int pos = 0;
        List<List> values = resulttable.get("default");
        // The array length equals the row count; any row that cannot be parsed makes the whole
        // call throw.
        long longArray[] = new long[values.size()];
        for(List list : values) {
            longArray[pos++] = Long.valueOf(list.get(timeIndex).toString());
        }
        return longArray;
    }
    
    /**
     * Converts double values to double arrays
     * @param fname Field name
     * @return Double value of that field name as array
     * @throws Exception If any error occurs during query
     */
    public double[] getFValueAsDoubleArray(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query"); //NO I18N
        }
        int fnameIndex = fnames.indexOf(fname);
        int pos = 0;
        List<List> values = resulttable.get("default");
        double doubleArray[] = new double[values.size()];
        for(List list : values) {
            doubleArray[pos++] = Double.valueOf(list.get(fnameIndex).toString());
        }
        return doubleArray;
    }
    
    /**
     * Returns true if query is group by query otherwise false 
     * @return boolean
     */
    public boolean isGroupByQuery() {
        return isgby_by_tagquery;
    }
}
