/*
 * Data points enter through addData, addBCIData, addDataInstant and recordError, get their parsed
 * StatRecord from getRecord (cached in RECORDS and rebuilt when the definition text changes), and
 * are checked by checkValues before anything is stored. Instant keys become one line at once,
 * while other keys are summed into their Aggregate in AGGREGATES under its read lock. The flusher
 * thread, started lazily by the first aggregated point, swaps each due Aggregate's tree under the
 * write lock and walks the old tree into one payload per database for StatsDispatchManager.
 * doFetchAsStatement is the read path: it queries the server directly, turns the JSON into
 * StatementResults and records its own usage through addData.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point of the stats: records data points under a key defined in StatsConf and hands them,
 * as InfluxDB line protocol, to StatsDispatchManager (one dispatcher per stat type).
 *
 * Keys that are is_instant_data are written at once. Other keys are summed in memory per tag set
 * (string fields keep their last value) and written once per interval (sample_time in ms, else
 * StatsConf profilerinterval), stamped with the start of the interval. Range keys count each
 * sample into its bucket, added as the "range" tag. Nothing is recorded unless StatsConf is
 * initialised with stats enabled.
 */
public class StatsDB {

    private static final Logger LOGGER = Logger.getLogger(StatsDB.class.getName());
    /**
     * The flusher wakes every 500 ms, so an interval is written up to about half a second after it
     * ends.
     */
    private static final long FLUSH_TICK = 500;
    private static final String DATA_INSTANT = "instant";
    private static final String DATA_AGGREGATED = "aggregated";
    private static final String DATA_RANGE = "range";
    /**
     * Captures the first name after "from", either quoted or up to whitespace or a semicolon; for
     * SELECT x FROM "cpu" WHERE ... group 1 is "cpu" with its quotes.
     */
    private static final Pattern MEASUREMENT_PATTERN = Pattern.compile("(?i)\\bfrom\\s+(\"[^\"]+\"|[^\\s;]+)");

    /**
     * Set only after the flusher and the shutdown hook exist; add reads it without a lock and
     * falls back to the synchronized initialize, which checks it again.
     */
    private static volatile boolean initialized = false;
    private static volatile String influxPrefix = "";
    /**
     * Key to parsed definition; getRecord compares the stored definition text with StatsConf on
     * every call.
     */
    private static final ConcurrentHashMap<String, StatRecord> RECORDS = new ConcurrentHashMap<>();
    /**
     * One Aggregate per key. aggregateFor compares its rec by identity, so a new StatRecord
     * instance for the key replaces it.
     */
    private static final ConcurrentHashMap<String, Aggregate> AGGREGATES = new ConcurrentHashMap<>();
    /**
     * Per-thread guard: recordError calls addData, which can fail and call recordError again; the
     * flag stops that second level.
     */
    private static final ThreadLocal<Boolean> IN_ERROR = new ThreadLocal<>();
    private static Thread flusher;

    /**
     * In-memory sums of one key for the current interval. The tree has one level per path value
     * (the database when is_dynamic_db, the tags, the string values for BCI data, the bucket for
     * range data); each leaf is a map with "fields" (field name to AtomicLong, or DoubleAdder once
     * a fractional value arrives) and "strings" (field name to last value).
     */
    private static final class Aggregate {
        final StatRecord rec;
        final boolean groupByStrings;
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * Replaced by flush under the write lock; adders hold the read lock for a whole
         * accumulate, so no add is half written into a tree that is being written out.
         */
        volatile ConcurrentHashMap root = new ConcurrentHashMap();
        /**
         * Start of the current interval, set by windowStart at creation and after every flush.
         */
        volatile long windowStart;

        Aggregate(StatRecord rec, boolean groupByStrings, long now) {
            this.rec = rec;
            this.groupByStrings = groupByStrings;
            this.windowStart = windowStart(rec, now);
        }
    }

    /**
     * Starts the interval writer and the shutdown drain once; later calls do nothing.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Daemon so it never keeps the JVM alive; the drain hook writes whatever it left pending.
        flusher = new Thread(StatsDB::flushLoop, "StatsDB-Flusher");
        flusher.setDaemon(true);
        flusher.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StatsDB::drain, "StatsDB-Drain"));
        // Set last, so a concurrent add that sees true also sees the running thread.
        initialized = true;
        LOGGER.info("PS --> StatsDB initialized");
    }

    /**
     * Forgets the parsed definitions so the next data point reads them again from StatsConf, and
     * makes every dispatcher reread its server address, auth and timeouts.
     */
    public static void resetConfiguration() {
        // Clearing also gives every key a new StatRecord instance on its next point, so
        // aggregateFor flushes and replaces each Aggregate even when the text is unchanged.
        RECORDS.clear();
        StatsDispatchManager.resetDispatcherConfigs();
    }

    public static String getInfluxPrefix() {
        return influxPrefix;
    }

    /**
     * Databases are named "&lt;dcid&gt;_&lt;database&gt;" once a DC id is set; an empty id removes the
     * prefix.
     */
    public static void setInfluxPrefix(String dcId) {
        // For example " 12 " gives "12_", and null or blank gives "".
        influxPrefix = (dcId == null || dcId.trim().isEmpty()) ? "" : dcId.trim() + "_";
        LOGGER.info("PS --> Influx prefix set to '" + influxPrefix + "'");
    }

    /**
     * Applies the current prefix to the queues of every running dispatcher.
     */
    public static void updateInfluxPrefix() {
        StatsDispatchManager.updateInfluxPrefix();
    }

    /**
     * End of the drain handshake: StatsDispatchManager calls this once every dispatcher has sent
     * or stored what it held.
     */
    public static void notifyComplete(String module) {
        LOGGER.info("PS --> Drain completed for module : " + module);
    }

    /**
     * Values follow the definition order: the database when is_dynamic_db, then the tags, the
     * string fields and the numeric fields; missing trailing values count as null.
     */
    public static void addData(String key, Object... values) {
        add(key, false, values);
    }

    /**
     * Same as addData, but the string fields (the line number of the call) are part of the group,
     * so different call sites of one method are summed apart.
     */
    public static void addBCIData(String key, Object... values) {
        add(key, true, values);
    }

    /**
     * Writes one point at once, stamped with timeMs, whatever kind the key is.
     */
    public static void addDataInstant(long timeMs, String key, Object... values) {
        if (!isEnabled()) {
            return;
        }
        StatRecord rec = getRecord(key);
        if (rec == null || !checkValues(rec, values)) {
            return;
        }
        writeInstant(rec, timeMs, values);
    }

    /**
     * Counts an error under "moduleerror" (cluster, module, error code) and "modulefailure"
     * (server type, module). Errors raised while recording an error are only logged.
     */
    public static void recordError(int moduleCode, int errorCode, long count) {
        if (Boolean.TRUE.equals(IN_ERROR.get())) {
            return;
        }
        IN_ERROR.set(Boolean.TRUE);
        try {
            // getRecord does not report a missing definition for these two keys, so recording an
            // error never raises a further error about itself.
            addData("moduleerror", DC.getCluster(), moduleCode, errorCode, count);
            addData("modulefailure", DC.getServertype(), moduleCode, count);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "PS --> Error while recording module error " + moduleCode + "/" + errorCode, e);
        } finally {
            // Removed rather than set to false so the thread keeps no ThreadLocal entry.
            IN_ERROR.remove();
        }
    }

    /**
     * The live in-memory sums of a key for the current interval, empty when nothing was added.
     */
    public static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap>> getStats(String key) {
        Aggregate aggregate = AGGREGATES.get(key);
        // The live tree, not a copy: a later flush swaps in a new root, after which the returned
        // map no longer changes. It is read without the lock.
        return aggregate == null ? new ConcurrentHashMap<>() : aggregate.root;
    }

    /**
     * Runs an InfluxQL query on the server of the stat type (GET /query for SELECT and SHOW, POST
     * otherwise, times in epoch ms) and returns one StatementResult per statement that has series.
     * Statements without data are left out; on any failure the list is empty and the error is
     * recorded.
     */
    public static ArrayList<StatementResult> doFetchAsStatement(String statType, String db, String influxQL) {
        ArrayList<StatementResult> results = new ArrayList<>();
        long start = System.currentTimeMillis();
        // SELECT and SHOW go as GET with the parameters in the URL; anything else, such as CREATE,
        // is posted as a form body.
        String method = isReadQuery(influxQL) ? "GET" : "POST";
        try {
            String wnet = StatsConf.getWnet(statType);
            // Thrown so the shared catch below logs it, counts it and returns the empty list.
            if (wnet == null) {
                throw new IOException("No stats server configured for stattype " + statType);
            }
            String params = "db=" + encode(db) + "&epoch=ms&q=" + encode(influxQL);
            String auth = StatsConf.getAuth(statType);
            // The auth text is appended as it is, without encoding, so it must already be a
            // query-string fragment.
            if (!auth.isEmpty()) {
                params += "&" + auth;
            }
            HttpURLConnection conn;
            if ("GET".equals(method)) {
                conn = (HttpURLConnection) new URL(StatsDispatcher.baseUrl(wnet) + "/query?" + params).openConnection();
                conn.setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) new URL(StatsDispatcher.baseUrl(wnet) + "/query").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            conn.setConnectTimeout(StatsConf.getHttpConnectTimeout());
            conn.setReadTimeout(StatsConf.getHttpReadTimeout());
            try {
                if ("POST".equals(method)) {
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(params.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = conn.getResponseCode();
                String body;
                // A code of 400 or more has its body on the error stream; a null stream leaves the
                // body empty.
                try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Non-2xx replies end in the catch below, so nothing partial is returned.
                if (code / 100 != 2) {
                    throw new IOException("Query failed with HTTP " + code + " : " + body);
                }
                JSONArray array = new JSONObject(body).optJSONArray("results");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // Each element of "results" is one statement; fromJSON makes it the Hashtable
                    // that StatementResult reads.
                    Hashtable result = (Hashtable) fromJSON(array.getJSONObject(i));
                    // A failing statement is logged and counted while the other statements are
                    // still read.
                    if (result.containsKey("error")) {
                        LOGGER.warning("PS --> Influx query error [db : " + db + "] [query : " + influxQL + "] : " + result.get("error"));
                        recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.EXCEPTION_IN_STATEMENT_RESULT.getErrorCode(), 1);
                    } else if (result.get("series") instanceof List && !((List) result.get("series")).isEmpty()) {
                        results.add(new StatementResult(result));
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> Error in doFetchAsStatement [stattype : " + statType + "] [db : " + db + "] [query : " + influxQL + "]", e);
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.EXCEPTION_IN_STATEMENT_RESULT.getErrorCode(), 1);
        }
        // Reached on success and on failure, with the elapsed ms; measurementOf gives "-" when the
        // query names no measurement.
        addData("influx_read_usage", statType, db, measurementOf(influxQL), DC.getServertype(), method, "json", 1, System.currentTimeMillis() - start);
        return results;
    }

    // ---------------------------------------------------------------- recording

    private static boolean isEnabled() {
        // Both must hold; before StatsConf is initialised every call is a silent no-op.
        return StatsConf.isInitialized() && StatsConf.isStatsEnabled();
    }

    private static void add(String key, boolean groupByStrings, Object[] values) {
        if (!isEnabled()) {
            return;
        }
        StatRecord rec = getRecord(key);
        if (rec == null || !checkValues(rec, values)) {
            return;
        }
        // Instant keys never touch AGGREGATES and so do not need the flusher.
        if (rec.instant) {
            writeInstant(rec, System.currentTimeMillis(), values);
            return;
        }
        if (!initialized) {
            // Lazy start: the first aggregated point starts the flusher and the shutdown drain.
            initialize();
        }
        try {
            Aggregate aggregate = aggregateFor(rec, groupByStrings);
            // Many adders share the read lock; only flush takes the write lock to swap the tree.
            ReentrantReadWriteLock.ReadLock lock = aggregate.lock.readLock();
            lock.lock();
            try {
                accumulate(aggregate, values);
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            // A failure while summing drops only this point and is counted as an add error.
            LOGGER.log(Level.FINE, "PS --> Error in addData for key " + key, e);
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1);
        }
    }

    /**
     * The parsed definition of a key, parsed again whenever StatsConf holds a different text.
     */
    private static StatRecord getRecord(String key) {
        String def = key == null ? null : StatsConf.getStatDef(key);
        if (def == null) {
            LOGGER.log(Level.FINE, "PS --> No stat definition for key {0}", key);
            // These are the keys recordError writes; reporting their missing definition would
            // record an error from inside error recording.
            if (!"moduleerror".equals(key) && !"modulefailure".equals(key)) {
                recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_NOT_INITIALIZED.getErrorCode(), 1);
            }
            return null;
        }
        StatRecord rec = RECORDS.get(key);
        // The cache hit requires equal text, not just a present entry.
        if (rec != null && rec.definition.equals(def)) {
            return rec;
        }
        try {
            // Parsed outside compute; compute keeps a record that another thread stored with the
            // same text meanwhile, so all threads share one instance, which aggregateFor needs
            // because it compares by identity.
            StatRecord built = new StatRecord(key, def);
            rec = RECORDS.compute(key, (k, old) -> old != null && old.definition.equals(def) ? old : built);
            return rec;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_MALFORMED :: key " + key + " definition " + def, e);
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 1);
            return null;
        }
    }

    /**
     * More values than the definition has slots is an error; fewer leaves the rest null.
     */
    private static boolean checkValues(StatRecord rec, Object[] values) {
        // With three slots, four values are rejected and the point dropped, while two values leave
        // the third null.
        if (values != null && values.length > rec.valueCount()) {
            LOGGER.log(Level.FINE, "PS --> Too many values for key {0}: {1}", new Object[]{rec.key, Arrays.toString(values)});
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA.getErrorCode(), 1);
            return false;
        }
        return true;
    }

    private static Object value(Object[] values, int index) {
        // Out-of-range and null arrays read as null, which is how short argument lists become
        // missing values.
        return values != null && index < values.length ? values[index] : null;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A value as a Number, or null when it is neither a number nor numeric text.
     */
    static Number toNumber(Object value) {
        // For example "42" becomes Long 42, " 1.5 " becomes Double 1.5, and "abc" or a Boolean
        // gives null.
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException e1) {
                    return null;
                }
            }
        }
        return null;
    }

    private static boolean isIntegral(Number n) {
        // Only Double, Float and BigDecimal count as fractional; every other Number, such as
        // Integer, Long or BigInteger, is summed through longValue.
        return !(n instanceof Double || n instanceof Float || n instanceof BigDecimal);
    }

    private static void writeInstant(StatRecord rec, long timeMs, Object[] values) {
        try {
            int pos = 0;
            // The positions must follow the same order as in accumulate and checkValues' slot
            // count.
            String db = rec.dynamicDb ? text(value(values, pos++)) : rec.database;
            List<String> tagValues = new ArrayList<>();
            for (int i = 0; i < rec.tags.size(); i++) {
                tagValues.add(text(value(values, pos++)));
            }
            Map<String, String> strings = new HashMap<>();
            for (String name : rec.stringFields) {
                String s = text(value(values, pos++));
                // A null string field is left out of the line.
                if (s != null) {
                    strings.put(name, s);
                }
            }
            Map<String, Object> numerics = new LinkedHashMap<>();
            for (String name : rec.numericFields) {
                Object raw = value(values, pos++);
                Number n = toNumber(raw);
                if (n != null) {
                    numerics.put(name, n);
                } else if (raw != null) {
                    recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.ENCODE_VALUE_EXCEPTION.getErrorCode(), 1);
                }
            }
            StringBuilder sb = new StringBuilder();
            rec.appendLine(sb, rec.tags, tagValues, strings, numerics, timeMs);
            // Nothing is sent when appendLine wrote nothing or a dynamic database value was
            // missing.
            if (sb.length() > 0 && db != null) {
                dispatch(rec, db, sb, DATA_INSTANT);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "PS --> Error in addDataInstant for key " + rec.key, e);
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1);
        }
    }

    /**
     * The aggregate of a key; one whose definition changed is written out and replaced.
     */
    private static Aggregate aggregateFor(StatRecord rec, boolean groupByStrings) {
        Aggregate aggregate = AGGREGATES.get(rec.key);
        // Fast path without locking the map entry: the same StatRecord instance means the same
        // definition.
        if (aggregate != null && aggregate.rec == rec) {
            return aggregate;
        }
        // The one-element array carries the replaced Aggregate out of the lambda, so its flush and
        // dispatch run outside the map's compute.
        Aggregate[] replaced = new Aggregate[1];
        aggregate = AGGREGATES.compute(rec.key, (k, old) -> {
            if (old != null && old.rec == rec) {
                return old;
            }
            replaced[0] = old;
            // The grouping mode comes from the call that creates the Aggregate; later addData or
            // addBCIData calls for the key reuse it whatever their flag.
            return new Aggregate(rec, groupByStrings, System.currentTimeMillis());
        });
        if (replaced[0] != null) {
            // The pending sums of the old definition are written now, stamped with the old window.
            flush(replaced[0], System.currentTimeMillis());
        }
        return aggregate;
    }

    private static void accumulate(Aggregate aggregate, Object[] values) {
        StatRecord rec = aggregate.rec;
        int pos = 0;
        // The path order is the database, then the tags, then the grouped strings, then the range
        // bucket; flush computes its depth from this same layout.
        List<String> path = new ArrayList<>();
        if (rec.dynamicDb) {
            path.add(StatRecord.tagValue(text(value(values, pos++))));
        }
        for (int i = 0; i < rec.tags.size(); i++) {
            path.add(StatRecord.tagValue(text(value(values, pos++))));
        }
        Map<String, String> strings = new HashMap<>();
        for (String name : rec.stringFields) {
            String s = text(value(values, pos++));
            if (s != null) {
                strings.put(name, s);
            }
            if (aggregate.groupByStrings) {
                // A null string still takes a level as "", so every leaf sits at the same depth.
                path.add(s == null ? "" : s);
            }
        }
        for (String name : rec.numericFields) {
            Object raw = value(values, pos++);
            Number n = toNumber(raw);
            if (n == null) {
                if (raw != null) {
                    recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.ENCODE_VALUE_EXCEPTION.getErrorCode(), 1);
                }
                continue;
            }
            // A range key does not sum the value: each sample adds 1 to the field under its bucket
            // label, so three samples in one bucket give 3 there.
            if (rec.range) {
                List<String> rangePath = new ArrayList<>(path);
                rangePath.add(rec.rangeLabel(n.doubleValue()));
                addToLeaf(leaf(aggregate.root, rangePath), strings, name, 1L);
            } else {
                addToLeaf(leaf(aggregate.root, path), strings, name, n);
            }
        }
        // A key with only string fields still creates its leaf, so its last strings are written.
        if (rec.numericFields.isEmpty() && !strings.isEmpty()) {
            addToLeaf(leaf(aggregate.root, path), strings, null, null);
        }
    }

    private static ConcurrentHashMap leaf(ConcurrentHashMap root, List<String> path) {
        ConcurrentHashMap node = root;
        for (String part : path) {
            // computeIfAbsent makes concurrent adders on one path share the same nodes.
            node = (ConcurrentHashMap) node.computeIfAbsent(part, k -> new ConcurrentHashMap());
        }
        return node;
    }

    private static void addToLeaf(ConcurrentHashMap leaf, Map<String, String> strings, String field, Number n) {
        // String fields keep the last value written to the leaf.
        if (!strings.isEmpty()) {
            ((ConcurrentHashMap<String, String>) leaf.computeIfAbsent("strings", k -> new ConcurrentHashMap<String, String>())).putAll(strings);
        }
        if (field == null) {
            return;
        }
        ConcurrentHashMap<String, Object> fields = (ConcurrentHashMap<String, Object>) leaf.computeIfAbsent("fields", k -> new ConcurrentHashMap<String, Object>());
        // compute runs atomically per field. For example 3 then 2 leave an AtomicLong of 5; a
        // later 0.5 moves the sum into a DoubleAdder holding 5.5, and a following 1 makes 6.5.
        fields.compute(field, (k, acc) -> {
            if (isIntegral(n)) {
                long lv = n.longValue();
                if (acc == null) {
                    return new AtomicLong(lv);
                }
                if (acc instanceof AtomicLong) {
                    ((AtomicLong) acc).addAndGet(lv);
                } else {
                    ((DoubleAdder) acc).add(lv);
                }
                return acc;
            }
            DoubleAdder sum = acc instanceof DoubleAdder ? (DoubleAdder) acc : new DoubleAdder();
            if (acc instanceof AtomicLong) {
                sum.add(((AtomicLong) acc).get());
            }
            sum.add(n.doubleValue());
            return sum;
        });
    }

    // ---------------------------------------------------------------- writing

    private static long interval(StatRecord rec) {
        long interval = rec.sampleTime > 0 ? rec.sampleTime : StatsConf.getProfilerInterval();
        // At least 1 ms, so the modulo in windowStart never divides by zero when the interval is 0
        // or negative.
        return Math.max(interval, 1);
    }

    private static long windowStart(StatRecord rec, long now) {
        // Aligned, an interval of 60000 at now 125000 starts at 120000; otherwise the window
        // starts at now.
        return StatsConf.collectAtStartofMin() ? now - (now % interval(rec)) : now;
    }

    private static void flushLoop() {
        while (true) {
            try {
                Thread.sleep(FLUSH_TICK);
                long now = System.currentTimeMillis();
                for (Aggregate aggregate : AGGREGATES.values()) {
                    // With windowStart 120000 and interval 60000, the first tick at or after
                    // 180000 flushes.
                    if (now >= aggregate.windowStart + interval(aggregate.rec)) {
                        flush(aggregate, now);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "PS --> Error in StatsDB flusher", t);
            }
        }
    }

    /**
     * Swaps in an empty tree for the next interval, then writes the old one, one payload per
     * database.
     */
    private static void flush(Aggregate aggregate, long now) {
        ConcurrentHashMap old;
        long stamp;
        ReentrantReadWriteLock.WriteLock lock = aggregate.lock.writeLock();
        // Waits for adds already inside accumulate, so the old tree is complete before it is
        // walked without a lock.
        lock.lock();
        try {
            old = aggregate.root;
            // High-precision keys are stamped with the flush time, others with their window start.
            stamp = aggregate.rec.highPrecisionTime ? now : aggregate.windowStart;
            aggregate.root = new ConcurrentHashMap();
            // The next window is taken from now, so a late flush at 180300 with a 60000 interval
            // starts at 180000.
            aggregate.windowStart = windowStart(aggregate.rec, now);
        } finally {
            lock.unlock();
        }
        // An interval with no points writes nothing.
        if (old.isEmpty()) {
            return;
        }
        StatRecord rec = aggregate.rec;
        List<String> tagNames = new ArrayList<>(rec.tags);
        if (rec.range) {
            tagNames.add(StatRecord.RANGE_TAG);
        }
        // The depth at which walk finds leaves; for example a dynamic database, two tags and a
        // range key give 4 levels.
        int depth = (rec.dynamicDb ? 1 : 0) + rec.tags.size() + (aggregate.groupByStrings ? rec.stringFields.size() : 0) + (rec.range ? 1 : 0);
        Map<String, StringBuilder> payloads = new LinkedHashMap<>();
        walk(aggregate, old, new ArrayList<>(), depth, tagNames, stamp, payloads);
        for (Map.Entry<String, StringBuilder> entry : payloads.entrySet()) {
            dispatch(rec, entry.getKey(), entry.getValue(), rec.range ? DATA_RANGE : DATA_AGGREGATED);
        }
    }

    private static void walk(Aggregate aggregate, Map node, List<String> path, int depth, List<String> tagNames, long stamp, Map<String, StringBuilder> payloads) {
        if (path.size() < depth) {
            for (Object o : node.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                path.add((String) entry.getKey());
                walk(aggregate, (Map) entry.getValue(), path, depth, tagNames, stamp, payloads);
                path.remove(path.size() - 1);
            }
            return;
        }
        StatRecord rec = aggregate.rec;
        int start = rec.dynamicDb ? 1 : 0;
        String db = rec.dynamicDb ? path.get(0) : rec.database;
        // The tag values are the levels after the database; grouped string levels are passed over,
        // and the range bucket, always the last level, becomes the extra "range" tag.
        List<String> tagValues = new ArrayList<>(path.subList(start, start + rec.tags.size()));
        if (rec.range) {
            tagValues.add(path.get(path.size() - 1));
        }
        Map<String, String> strings = (Map<String, String>) node.get("strings");
        Map<String, Object> numerics = new LinkedHashMap<>();
        Map<String, Object> fields = (Map<String, Object>) node.get("fields");
        if (fields != null) {
            for (String name : rec.numericFields) {
                // Only the defined numeric fields are written, in definition order; a field with
                // no sum is left out.
                Object acc = fields.get(name);
                if (acc instanceof AtomicLong) {
                    numerics.put(name, ((AtomicLong) acc).get());
                } else if (acc instanceof DoubleAdder) {
                    numerics.put(name, ((DoubleAdder) acc).sum());
                }
            }
        }
        // All lines for one database go into one builder, so flush sends one payload per database.
        rec.appendLine(payloads.computeIfAbsent(db, k -> new StringBuilder()), tagNames, tagValues, strings, numerics, stamp);
    }

    private static void dispatch(StatRecord rec, String db, StringBuilder payload, String dataType) {
        if (payload.length() == 0) {
            return;
        }
        if (StatsConf.isDataDebugEnabled()) {
            LOGGER.info("PS --> [" + rec.statType + "] [" + db + "] [" + rec.rp + "] " + payload);
        }
        try {
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            if (!StatsDispatchManager.dispatch(db, rec.rp, rec.statType, bytes, rec.measurement, dataType, true)) {
                // A false return is only logged; this point is not retried here.
                LOGGER.log(Level.FINE, "PS --> Stats of key {0} not dispatched", rec.key);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "PS --> Error while dispatching key " + rec.key, e);
            recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_DISPTACH_UNKNOWN_ERR.getErrorCode(), 1);
        }
    }

    /**
     * Shutdown: writes every pending interval now, then lets the dispatchers send or store what
     * they hold.
     */
    private static void drain() {
        try {
            long now = System.currentTimeMillis();
            for (Aggregate aggregate : AGGREGATES.values()) {
                // Every aggregate is flushed, due or not, so the partial interval is written too.
                flush(aggregate, now);
            }
            if (!StatsDispatchManager.listStatTypeFromDispatcher().isEmpty()) {
                // Only when dispatchers exist; each one then sends or keeps its queues and reports
                // back through notifyComplete.
                StatsDispatchManager.interrupt();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> Error while draining StatsDB", e);
        }
    }

    // ---------------------------------------------------------------- query helpers

    private static boolean isReadQuery(String q) {
        String s = q == null ? "" : q.trim().toLowerCase();
        // Leading whitespace and case are ignored, so "  Select ..." counts as a read.
        return s.startsWith("select") || s.startsWith("show");
    }

    private static String measurementOf(String q) {
        Matcher m = q == null ? null : MEASUREMENT_PATTERN.matcher(q);
        return m != null && m.find() ? m.group(1).replace("\"", "") : "-";
    }

    static String encode(String s) {
        // Null encodes as an empty parameter value.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * JSON as the types StatementResult reads: objects become Hashtables (null members left out),
     * arrays ArrayLists (null kept), decimals Doubles.
     */
    private static Object fromJSON(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Hashtable<String, Object> table = new Hashtable<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String name = it.next();
                Object value = fromJSON(object.get(name));
                // Hashtable cannot hold null values, so JSON nulls are dropped from objects;
                // ArrayList can, so arrays keep them.
                if (value != null) {
                    table.put(name, value);
                }
            }
            return table;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.get(i)));
            }
            return list;
        }
        if (json == null || JSONObject.NULL.equals(json)) {
            return null;
        }
        if (json instanceof BigDecimal) {
            // Numbers with a fraction come in as Doubles rather than BigDecimal.
            return ((BigDecimal) json).doubleValue();
        }
        return json;
    }
}
