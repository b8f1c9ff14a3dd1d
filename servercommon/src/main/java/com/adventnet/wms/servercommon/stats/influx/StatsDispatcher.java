/*
 * Each StatsDispatcher is one daemon thread holding a queue per database and retention policy; add
 * enqueues a payload and wakes the thread through signal. run visits the queues, posts a batch
 * from each through send, and chooses its sleep from whether a send failed or data is still
 * pending. send uses post for the write, creates a missing database once and retries, and either
 * keeps or drops a batch by the HTTP code, updating connected and disconnectedCount. The access
 * key and the table of failed response codes are static and shared by every dispatcher, while the
 * address, auth and timeouts are volatile and can be changed by updateConfig from other threads.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The writer thread of one stat type. Payloads are queued on disk per (database, retention
 * policy) in a StatsDBQueue and posted in batches to http://&lt;wnet&gt;/write of the InfluxDB server
 * that StatsConf gives for the stat type, with its auth. While the server cannot be reached the
 * data stays queued and is sent again every networkcheckerinterval. interrupt() drains: each queue
 * gets one more try, then whatever is left stays on disk for the next start.
 */
class StatsDispatcher extends Thread {

    private static final Logger LOGGER = Logger.getLogger(StatsDispatcher.class.getName());
    /**
     * The size is checked before a payload is added, so a batch can exceed 1 MiB by up to one
     * payload.
     */
    private static final int MAX_BATCH_BYTES = 1024 * 1024;
    private static final String ACCESS_KEY_HEADER = "x-statsackey";

    /**
     * When set and non-empty it is sent as a header on every post, including database creation.
     */
    private static volatile String statsAccessKey = null;
    /**
     * "stattype:responsecode" to count, last message and time of the last failed write.
     */
    private static final Hashtable<String, Hashtable<String, Object>> ERROR_RESPONSE_CODES = new Hashtable<>();

    private final String statType;
    private final ConcurrentHashMap<String, StatsDBQueue> queues = new ConcurrentHashMap<>();
    /**
     * add notifies this lock so an idle loop wakes before its one-second wait ends.
     */
    private final Object signal = new Object();
    private volatile boolean stopped = false;
    private volatile String wnet;
    private volatile String auth;
    private volatile int connectTimeout;
    private volatile int readTimeout;
    /**
     * True after any HTTP reply, even an error code, and false after an I/O failure or an address
     * change.
     */
    private volatile boolean connected = false;
    /**
     * Counts transitions to unreachable: incremented when a connected dispatcher fails and on the
     * first failure ever, not on each retry.
     */
    private volatile long disconnectedCount = 0;

    StatsDispatcher(String statType) {
        super("StatsDispatcher-" + statType);
        setDaemon(true);
        this.statType = statType;
        // With no server configured, updateConfig marks the thread stopped before it starts, so
        // run goes straight to its drain.
        updateConfig();
    }

    static void setStatsAccessKey(String accessKey) {
        statsAccessKey = accessKey;
    }

    static Hashtable getErrorResponseCodes() {
        return ERROR_RESPONSE_CODES;
    }

    /**
     * Rereads the address, auth and timeouts. A stat type whose server is no longer configured
     * stops its thread; its queued data stays on disk.
     */
    void updateConfig() {
        String address = StatsConf.getWnet(statType);
        if (address == null) {
            LOGGER.warning("PS --> StatsDispatcher : no stats server for stattype " + statType + " any more, stopping");
            StatsDispatchManager.removeDispatcher(statType);
            interrupt();
            return;
        }
        if (!address.equals(wnet)) {
            // A new address is not trusted until a send to it gets a reply.
            connected = false;
        }
        wnet = address;
        auth = StatsConf.getAuth(statType);
        connectTimeout = StatsConf.getHttpConnectTimeout();
        readTimeout = StatsConf.getHttpReadTimeout();
    }

    String getStatType() {
        return statType;
    }

    String getWnetAddress() {
        return wnet;
    }

    long getDisConnectedCount() {
        return disconnectedCount;
    }

    boolean isConnected() {
        return connected;
    }

    void updateInfluxPrefix() {
        for (StatsDBQueue queue : queues.values()) {
            // Each queue keeps its database name without the prefix, so a changed prefix is
            // applied cleanly rather than stacked.
            queue.setDatabase(StatsDB.getInfluxPrefix() + queue.getDbWithoutPrefix());
        }
    }

    /**
     * Queues one payload (one or more lines) for db (without the DC prefix) and rp.
     */
    void add(String db, String rp, byte[] data) {
        String rpName = rp == null ? "" : rp;
        // The newline cannot appear in a name from the definitions, so it separates db and rp in
        // the key.
        String queueKey = db + "\n" + rpName;
        // For stat type "app", db "my db" and no rp the file name is "app_my_db_default", since
        // fileName replaces characters outside letters, digits, dot, underscore and hyphen.
        StatsDBQueue queue = queues.computeIfAbsent(queueKey, k -> new StatsDBQueue(fileName(statType + "_" + db + "_" + (rpName.isEmpty() ? "default" : rpName)), db, rpName));
        queue.add(data);
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        // stopped is set before the thread is interrupted, so the loop sees it right after the
        // InterruptedException.
        stopped = true;
        super.interrupt();
    }

    @Override
    public void run() {
        LOGGER.info("PS --> StatsDispatcher started for stattype " + statType + " [wnet : " + wnet + "]");
        while (!stopped) {
            boolean pending = false;
            boolean failed = false;
            for (StatsDBQueue queue : queues.values()) {
                if (stopped) {
                    break;
                }
                if (queue.size() == 0) {
                    continue;
                }
                // Such a queue counts as pending and is skipped in this pass.
                if (queue.isBatchWaiting()) {
                    pending = true;
                    continue;
                }
                if (!send(queue)) {
                    failed = true;
                    // The first failure ends the pass; the remaining queues wait for the next
                    // round instead of failing one by one.
                    break;
                }
                pending |= queue.size() > 0;
            }
            // Heartbeat on every pass, sent or idle.
            StatsDispatchManager.addDispatcherThreadStatus(statType, true, System.currentTimeMillis());
            try {
                if (failed) {
                    // While unreachable, it retries every networkcheckerinterval; with data still
                    // pending it polls every 100 ms; otherwise it waits up to 1 s or until add
                    // signals.
                    Thread.sleep(StatsConf.getNetworkCheckerInterval());
                } else if (pending) {
                    Thread.sleep(100);
                } else {
                    synchronized (signal) {
                        signal.wait(1000);
                    }
                }
            } catch (InterruptedException e) {
                // stopped is set by interrupt(); the loop ends there
            }
        }
        drain();
    }

    private void drain() {
        // Clears the interrupt status set by interrupt(), so calls made during the final sends do
        // not see it.
        Thread.interrupted();
        boolean reachable = true;
        for (StatsDBQueue queue : queues.values()) {
            try {
                // Once the server fails, the rest is left on disk without waiting on it again.
                while (reachable && queue.size() > 0) {
                    // send returns true for batches that were sent, dropped for their content or
                    // absent, so only an unreachable or refusing server stops the loop.
                    reachable = send(queue);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "PS --> Error while draining " + statType, e);
            }
            // Closed even when data is left, which then stays on disk.
            queue.close();
        }
        StatsDispatchManager.addDispatcherThreadStatus(statType, false, System.currentTimeMillis());
        LOGGER.info("PS --> StatsDispatcher stopped for stattype " + statType);
        // Still registered means this is the shutdown drain, which waits for every dispatcher;
        // a dispatcher removed from the manager has nobody waiting.
        if (StatsDispatchManager.listStatTypeFromDispatcher().contains(statType)) {
            try {
                StatsDispatchManager.notifyComplete(statType);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "PS --> No drain waiting for " + statType, e);
            }
        }
    }

    /**
     * Posts one batch of the queue. Returns false when the server could not take it (down, 5xx,
     * 401/403): the batch is then put back at the head of the queue. A batch refused for its
     * content (other 4xx) is dropped and the error counted.
     */
    private boolean send(StatsDBQueue queue) {
        byte[] batch = takeBatch(queue);
        if (batch == null) {
            // An empty queue counts as success.
            return true;
        }
        String database = queue.database();
        int code;
        String message;
        try {
            String[] response = post(writeUrl(database, queue.rp()), "text/plain; charset=utf-8", batch);
            code = Integer.parseInt(response[0]);
            message = response[1];
            // A write to a missing database creates it with its prefixed name and retries exactly
            // once; a failed creation keeps the 404 and is handled below.
            if (code == 404 && message.contains("database not found") && createDatabase(database)) {
                response = post(writeUrl(database, queue.rp()), "text/plain; charset=utf-8", batch);
                code = Integer.parseInt(response[0]);
                message = response[1];
            }
        } catch (IOException e) {
            if (connected || disconnectedCount == 0) {
                disconnectedCount++;
            }
            connected = false;
            LOGGER.log(Level.WARNING, "PS --> StatsDispatcher " + statType + " cannot reach " + wnet + " : " + e);
            // Unreachable: the batch is kept, and the false return makes run wait
            // networkcheckerinterval.
            queue.addToNewFile(batch);
            return false;
        }
        connected = true;
        queue.setLastPolledTime(System.currentTimeMillis());
        if (code / 100 == 2) {
            // 2xx: the batch is done.
            return true;
        }
        recordHttpError(database, code, message);
        // Server or auth trouble may pass, so the batch is kept; any other code, such as 400 or a
        // 404 still failing after creation, drops it and returns true so the queue keeps moving.
        if (code >= 500 || code == 401 || code == 403) {
            queue.addToNewFile(batch);
            return false;
        }
        return true;
    }

    /**
     * Joins queued payloads with line breaks, up to about MAX_BATCH_BYTES.
     */
    private static byte[] takeBatch(StatsDBQueue queue) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data;
        // Empty payloads are skipped; for example "a 1" and "b 2" become "a 1\nb 2", one line per
        // point.
        while (out.size() < MAX_BATCH_BYTES && (data = queue.remove()) != null) {
            if (data.length == 0) {
                continue;
            }
            if (out.size() > 0) {
                out.write('\n');
            }
            out.write(data, 0, data.length);
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    private String writeUrl(String db, String rp) {
        StringBuilder url = new StringBuilder(baseUrl(wnet)).append("/write?db=").append(StatsDB.encode(db));
        if (rp != null && !rp.isEmpty()) {
            url.append("&rp=").append(StatsDB.encode(rp));
        }
        // Milliseconds, the unit of the timestamps StatsDB writes.
        url.append("&precision=ms");
        if (auth != null && !auth.isEmpty()) {
            url.append('&').append(auth);
        }
        return url.toString();
    }

    private boolean createDatabase(String db) {
        try {
            // Double quotes in the name are escaped inside the quoted identifier; the statement
            // goes as a form body to /query.
            String body = "q=" + StatsDB.encode("CREATE DATABASE \"" + db.replace("\"", "\\\"") + "\"") + (auth == null || auth.isEmpty() ? "" : "&" + auth);
            String[] response = post(baseUrl(wnet) + "/query", "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
            if (Integer.parseInt(response[0]) / 100 == 2) {
                LOGGER.info("PS --> StatsDispatcher created database " + db + " on " + wnet);
                // A point through StatsDB, which this dispatcher or another one will write later.
                StatsDB.addData("influx_db_created", statType, db, 1);
                return true;
            }
            LOGGER.warning("PS --> StatsDispatcher cannot create database " + db + " : " + response[1]);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "PS --> StatsDispatcher cannot create database " + db, e);
        }
        return false;
    }

    /**
     * @return the response code and body
     */
    private String[] post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", contentType);
            String accessKey = statsAccessKey;
            if (accessKey != null && !accessKey.isEmpty()) {
                conn.setRequestProperty(ACCESS_KEY_HEADER, accessKey);
            }
            // The exact length is known, so the body is streamed with a Content-Length header
            // instead of being buffered by the connection.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            String text;
            // Codes of 400 and up carry their body on the error stream; a null stream gives an
            // empty text.
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return new String[]{String.valueOf(code), text};
        } finally {
            conn.disconnect();
        }
    }

    private void recordHttpError(String db, int code, String message) {
        LOGGER.warning("PS --> StatsDispatcher " + statType + " write to " + db + " failed with HTTP " + code + " : " + message);
        // For example "app:400"; one entry per stat type and code, holding a running count, the
        // last message and the last time.
        String errorKey = statType + ":" + code;
        // Locked as a whole so the read and increment of count are not interleaved by two
        // dispatchers.
        synchronized (ERROR_RESPONSE_CODES) {
            Hashtable<String, Object> entry = ERROR_RESPONSE_CODES.computeIfAbsent(errorKey, k -> new Hashtable<>());
            entry.put("count", ((Long) entry.getOrDefault("count", 0L)) + 1);
            entry.put("message", message == null ? "" : message.trim());
            entry.put("time", System.currentTimeMillis());
        }
        ComponentConstants.StatsDB error;
        // Only 400, 401, 404 and 500 have their own error codes; every other code is counted as a
        // general dispatch error.
        switch (code) {
            case 400:
                error = ComponentConstants.StatsDB.HTTP_FIELD_TYPE_CAST_ERR_400;
                break;
            case 401:
                error = ComponentConstants.StatsDB.HTTP_INFLUX_UNAUTHORIZED_ERR_401;
                break;
            case 404:
                error = ComponentConstants.StatsDB.HTTP_DB_DOES_NOT_EXISTS_ERR_404;
                break;
            case 500:
                error = ComponentConstants.StatsDB.HTTP_WRITE_IN_RP_DOES_NOT_EXISTS_ERR_500;
                break;
            default:
                error = ComponentConstants.StatsDB.STAT_DISPATCH_MANAGER_EXCEPTION_ERROR;
        }
        StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), error.getErrorCode(), 1);
        // A failed write also becomes a statsdberror point through the normal recording path.
        StatsDB.addData("statsdberror", db, String.valueOf(code), DC.getCluster(), DC.getServertype(), "write", 1);
    }

    /**
     * "ip[:port]" (port 8086 when absent) or a full http(s) URL.
     */
    static String baseUrl(String wnet) {
        String address = wnet.trim();
        if (address.startsWith("http://") || address.startsWith("https://")) {
            return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
        }
        // A bracketed IPv6 host has a port only with "]:", and a host with more than one colon
        // outside brackets is taken to have no port.
        boolean hasPort = address.startsWith("[") ? address.contains("]:") : address.indexOf(':') > 0 && address.indexOf(':') == address.lastIndexOf(':');
        return "http://" + address + (hasPort ? "" : ":8086");
    }

    private static String fileName(String s) {
        // Different names can map to one file when they differ only in replaced characters.
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
