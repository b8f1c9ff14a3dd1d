package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One parsed stat definition, "[[meta...],[tags],[string_fields],[nonstring_fields]]", with the
 * meta values in StatsConf.META_NAME_LIST order. The parser is lenient: names may be JSON-quoted
 * or bare, may carry spaces, and meta slots may be empty or missing at the end.
 *
 * Values given to StatsDB for a key come in this order: the database (only when is_dynamic_db),
 * then one per tag, one per string field and one per non-string field.
 */
class StatRecord {

    /**
     * Tag added to range stats; its value is the bucket a sample falls in.
     */
    static final String RANGE_TAG = "range";
    /**
     * Tag added to every point unless exclude_serverip is set.
     */
    static final String SERVERIP_TAG = "serverip";

    /**
     * Range bucket growth, chosen by range_datatype.
     */
    static final int RANGE_LINEAR = 1;
    static final int RANGE_DOUBLING = 2;
    static final int RANGE_DECADE = 3;

    final String key;
    final String definition;
    final String statType;
    final String database;
    final String rp;
    final String measurement;
    final boolean instant;
    final boolean range;
    final double rangeMin;
    final double rangeMax;
    final long sampleTime;
    final boolean excludeServerIp;
    final boolean highPrecisionTime;
    final int rangeDataType;
    final boolean dynamicDb;
    final List<String> tags;
    final List<String> stringFields;
    final List<String> numericFields;

    /**
     * @throws IllegalArgumentException when the text is not four bracketed lists, or the stat
     *         type, database or measurement is empty
     */
    StatRecord(String key, String definition) {
        this.key = key;
        this.definition = definition;
        List<List<String>> groups = parseGroups(definition);
        if (groups.size() != 4) {
            throw new IllegalArgumentException("Stat definition of " + key + " must have 4 lists, found " + groups.size() + " : " + definition);
        }
        List<String> meta = groups.get(0);
        statType = meta(meta, StatsConf.META_NAME_LIST.indexOf("stattype"));
        database = meta(meta, StatsConf.META_NAME_LIST.indexOf("database"));
        rp = meta(meta, StatsConf.META_NAME_LIST.indexOf("rp"));
        measurement = meta(meta, StatsConf.META_NAME_LIST.indexOf("measurement"));
        instant = Boolean.parseBoolean(meta(meta, StatsConf.META_NAME_LIST.indexOf("is_instant_data")));
        range = Boolean.parseBoolean(meta(meta, StatsConf.META_NAME_LIST.indexOf("is_range_data")));
        rangeMin = parseDouble(meta(meta, StatsConf.META_NAME_LIST.indexOf("range_min_data")), 0);
        rangeMax = parseDouble(meta(meta, StatsConf.META_NAME_LIST.indexOf("range_max_data")), Double.NaN);
        sampleTime = (long) parseDouble(meta(meta, StatsConf.META_NAME_LIST.indexOf("sample_time")), 0);
        excludeServerIp = Boolean.parseBoolean(meta(meta, StatsConf.META_NAME_LIST.indexOf("exclude_serverip")));
        highPrecisionTime = Boolean.parseBoolean(meta(meta, StatsConf.META_NAME_LIST.indexOf("high_precision_time")));
        int dataType = (int) parseDouble(meta(meta, StatsConf.META_NAME_LIST.indexOf("range_datatype")), RANGE_DOUBLING);
        rangeDataType = (dataType == RANGE_LINEAR || dataType == RANGE_DECADE) ? dataType : RANGE_DOUBLING;
        dynamicDb = Boolean.parseBoolean(meta(meta, StatsConf.META_NAME_LIST.indexOf("is_dynamic_db")));
        if (statType.isEmpty() || (database.isEmpty() && !dynamicDb) || measurement.isEmpty()) {
            throw new IllegalArgumentException("Stat definition of " + key + " lacks stattype, database or measurement : " + definition);
        }
        tags = names(groups.get(1));
        stringFields = names(groups.get(2));
        numericFields = names(groups.get(3));
    }

    /**
     * Number of values a caller passes for this key.
     */
    int valueCount() {
        return (dynamicDb ? 1 : 0) + tags.size() + stringFields.size() + numericFields.size();
    }

    /**
     * Splits "[[a,b],[c],[],[d]]" into its inner lists. Each item is trimmed and loses one pair of
     * surrounding quotes; an empty list gives no items, while empty slots inside a list stay as
     * "" so positions keep their meaning.
     */
    static List<List<String>> parseGroups(String definition) {
        if (definition == null) {
            throw new IllegalArgumentException("Stat definition is null");
        }
        String def = definition.trim();
        if (!def.startsWith("[") || !def.endsWith("]")) {
            throw new IllegalArgumentException("Stat definition is not a list : " + definition);
        }
        List<List<String>> groups = new ArrayList<>();
        int depth = 0;
        StringBuilder current = null;
        for (int i = 0; i < def.length(); i++) {
            char c = def.charAt(i);
            if (c == '[') {
                depth++;
                if (depth == 2) {
                    current = new StringBuilder();
                } else if (depth > 2) {
                    throw new IllegalArgumentException("Stat definition nests too deep : " + definition);
                }
            } else if (c == ']') {
                if (depth == 2) {
                    groups.add(items(current.toString()));
                    current = null;
                }
                depth--;
                if (depth < 0) {
                    throw new IllegalArgumentException("Stat definition has unbalanced brackets : " + definition);
                }
            } else if (depth == 2) {
                current.append(c);
            } else if (c != ',' && !Character.isWhitespace(c)) {
                throw new IllegalArgumentException("Stat definition has text outside its lists : " + definition);
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("Stat definition has unbalanced brackets : " + definition);
        }
        return groups;
    }

    private static List<String> items(String text) {
        if (text.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> items = new ArrayList<>();
        for (String item : text.split(",", -1)) {
            String value = item.trim();
            if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
                value = value.substring(1, value.length() - 1).trim();
            }
            items.add(value);
        }
        return items;
    }

    private static List<String> names(List<String> items) {
        List<String> names = new ArrayList<>();
        for (String item : items) {
            if (!item.isEmpty()) {
                names.add(item);
            }
        }
        return Collections.unmodifiableList(names);
    }

    private static String meta(List<String> meta, int index) {
        return index >= 0 && index < meta.size() ? meta.get(index) : "";
    }

    private static double parseDouble(String value, double def) {
        try {
            return value.isEmpty() ? def : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The bucket label of a range sample. Buckets start at 0 and grow by range_datatype: 1 in steps
     * of range_min, 2 doubling from range_min, 3 by tens from range_min (range_min of 0 or less
     * counts as 1). A sample at or above range_max, when set, goes to ">=max".
     * Example: range_min 10, doubling: 0-10, 10-20, 20-40, 40-80 ...
     */
    String rangeLabel(double value) {
        if (!Double.isNaN(rangeMax) && value >= rangeMax) {
            return ">=" + plain(rangeMax);
        }
        double step = rangeMin > 0 ? rangeMin : 1;
        if (value < 0) {
            return "<0";
        }
        double low;
        double high;
        if (rangeDataType == RANGE_LINEAR) {
            low = Math.floor(value / step) * step;
            high = low + step;
        } else if (value < step) {
            low = 0;
            high = step;
        } else {
            int factor = rangeDataType == RANGE_DECADE ? 10 : 2;
            low = step;
            while (value >= low * factor) {
                low *= factor;
            }
            high = low * factor;
        }
        if (!Double.isNaN(rangeMax) && high > rangeMax) {
            high = rangeMax;
        }
        return plain(low) + "-" + plain(high);
    }

    /**
     * Appends one line of InfluxDB line protocol, ms precision:
     * {@code measurement,tag=v,... field=1,sfield="x" 1700000000000}. Numeric fields are written
     * as floats so a field never changes type; null tag values are written as "-". Nothing is
     * appended when the point has no field.
     */
    void appendLine(StringBuilder sb, List<String> tagNames, List<String> tagValues, Map<String, String> strings, Map<String, Object> numerics, long timeMs) {
        StringBuilder fields = new StringBuilder();
        for (String name : stringFields) {
            String value = strings == null ? null : strings.get(name);
            if (value != null) {
                fields.append(fields.length() > 0 ? "," : "").append(escapeKey(name)).append("=\"").append(escapeString(value)).append('"');
            }
        }
        if (numerics != null) {
            for (Map.Entry<String, Object> entry : numerics.entrySet()) {
                String value = numberText(entry.getValue());
                if (value != null) {
                    fields.append(fields.length() > 0 ? "," : "").append(escapeKey(entry.getKey())).append('=').append(value);
                }
            }
        }
        if (fields.length() == 0) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(escapeKey(measurement));
        for (int i = 0; i < tagNames.size(); i++) {
            String value = i < tagValues.size() ? tagValues.get(i) : null;
            sb.append(',').append(escapeKey(tagNames.get(i))).append('=').append(escapeKey(tagValue(value)));
        }
        if (!excludeServerIp && StatsConf.getServerIp() != null) {
            sb.append(',').append(SERVERIP_TAG).append('=').append(escapeKey(StatsConf.getServerIp()));
        }
        sb.append(' ').append(fields).append(' ').append(timeMs);
    }

    static String tagValue(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    /**
     * Text of a numeric field value, or null when it is not a finite number.
     */
    static String numberText(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
                return plain(d);
            }
            return Long.toString(((Number) value).longValue());
        }
        return null;
    }

    private static String plain(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return BigDecimal.valueOf(d).toPlainString();
    }

    /**
     * Measurement names, tag keys, tag values and field keys: commas, equals signs and spaces are
     * escaped with a backslash; line breaks become spaces.
     */
    static String escapeKey(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') {
                c = ' ';
            }
            if (c == ',' || c == '=' || c == ' ') {
                sb.append('\\');
            }
            sb.append(c);
        }
        // A trailing backslash would escape the separator that follows.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\\' && (sb.length() < 2 || sb.charAt(sb.length() - 2) != '\\')) {
            sb.append('\\');
        }
        return sb.toString();
    }

    static String escapeString(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace('\n', ' ').replace('\r', ' ');
    }
}
