package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.BitOP;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.params.MigrateParams;
import redis.clients.jedis.util.Slowlog;

/**
 * Wrappers around Redis script, slowlog, object, bit, sentinel, key, client,
 * migration and scan commands. Each wrapper forwards to the underlying Jedis
 * connection and records usage and errors.
 */
public class WMSJedis {
    private final Jedis jedis;

    /**
     * Every wrapper follows this pattern: take the start time, forward the call, record a
     * "redis_error" entry if it throws, then always record a "redis_usage" entry in finally. A
     * failed call therefore produces two entries, one error and one usage with its elapsed time. A
     * successful call produces only the usage entry.
     */
    public Object evalsha(String sha1, int keyCount, String... params) {
        // Elapsed time is wall-clock milliseconds from System.currentTimeMillis. Calls shorter
        // than a millisecond record 0, and a system clock adjustment during the call can skew the
        // value or make it negative.
        long time = System.currentTimeMillis();
        Object result;
        try {
            // The script must already be cached on the server under this SHA1. keyCount says how
            // many leading entries of params are keys; the rest are arguments. For example,
            // keyCount 2 with params ("a", "b", "x") gives keys a and b and the single argument x.
            result = jedis.evalsha(sha1, keyCount, params);
            return result;
        } catch(Exception ex) {
            // The exception message goes into the stats record as the value. It may be null for
            // exceptions created without a message.
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "evalsha", DC.getServertype(),
                    ex.getMessage(), 1);
            // Recording never swallows the failure, so callers must still handle Redis errors
            // themselves.
            throw ex;
        } finally {
            // This runs after both the return and the throw path. The host and server type are
            // read again here, after the command, not captured before it.
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "evalsha", DC.getServertype(),
                    System.currentTimeMillis()-time, 1);
        }
    }

        /**
         * Single-SHA form that returns a Boolean. It is recorded under the same "scriptExists"
         * name as the varargs overload, so stats cannot tell the two apart.
         */
        public Boolean scriptExists(String sha1) {
            long time = System.currentTimeMillis();
            Boolean result;
            try {
                result = jedis.scriptExists(sha1);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "scriptExists", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "scriptExists", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Varargs form. The returned list is in the same order as the SHA1 arguments given.
         */
        public List<Boolean> scriptExists(String... sha1) {
            long time = System.currentTimeMillis();
            List<Boolean> result;
            try {
                result = jedis.scriptExists(sha1);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "scriptExists", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "scriptExists", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Loads the script into the server cache and returns its SHA1, which evalsha can then use.
         */
        public String scriptLoad(String script) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.scriptLoad(script);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "scriptLoad", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "scriptLoad", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * The no-argument form leaves the entry count to the server. It is recorded under the same
         * "slowlogGet" name as the counted form.
         */
        public List<Slowlog> slowlogGet() {
            long time = System.currentTimeMillis();
            List<Slowlog> result;
            try {
                result = jedis.slowlogGet();
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "slowlogGet", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "slowlogGet", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Returns a primitive long, so a null reply cannot be passed through as it can in the
         * Long-returning wrappers.
         */
        public long slowlogLen() {
            long time = System.currentTimeMillis();
            long result;
            try {
                result = jedis.slowlogLen();
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "slowlogLen", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "slowlogLen", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * entries limits how many of the most recent slowlog entries come back.
         */
        public List<Slowlog> slowlogGet(long entries) {
            long time = System.currentTimeMillis();
            List<Slowlog> result;
            try {
                result = jedis.slowlogGet(entries);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "slowlogGet", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "slowlogGet", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * The three object* wrappers inspect one key. Their recorded time is that of the
         * introspection call only.
         */
        public Long objectRefcount(String key) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.objectRefcount(key);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "objectRefcount", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "objectRefcount", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        public String objectEncoding(String key) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.objectEncoding(key);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "objectEncoding", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "objectEncoding", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        public Long objectIdletime(String key) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.objectIdletime(key);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "objectIdletime", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "objectIdletime", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Counts set bits across the whole string value of the key.
         */
        public Long bitcount(String key) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.bitcount(key);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "bitcount", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "bitcount", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * start and end are byte offsets, not bit offsets, and negative values count back from the
         * end. For example, start 0 and end -1 covers the whole value, the same as the
         * one-argument form. Both overloads are recorded as "bitcount".
         */
        public Long bitcount(String key, long start, long end) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.bitcount(key, start, end);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "bitcount", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "bitcount", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Writes the result of op over srcKeys into destKey, replacing its old value. The returned
         * Long is the length of the result string in bytes.
         */
        public Long bitop(BitOP op, String destKey, String... srcKeys) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.bitop(op, destKey, srcKeys);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "bitop", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "bitop", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * The sentinel* wrappers only make sense when this connection points at a sentinel
         * process. The host recorded in stats is then the sentinel's, not a data node's.
         */
        public List<Map<String, String>> sentinelMasters() {
            long time = System.currentTimeMillis();
            List<Map<String, String>> result;
            try {
                result = jedis.sentinelMasters();
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelMasters", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelMasters", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * The returned list holds the host followed by the port of the named master.
         */
        public List<String> sentinelGetMasterAddrByName(String masterName) {
            long time = System.currentTimeMillis();
            List<String> result;
            try {
                result = jedis.sentinelGetMasterAddrByName(masterName);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelGetMasterAddrByName", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelGetMasterAddrByName", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * pattern is a glob over master names. The result is the number of masters that were
         * reset.
         */
        public Long sentinelReset(String pattern) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.sentinelReset(pattern);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelReset", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelReset", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        public List<Map<String, String>> sentinelSlaves(String masterName) {
            long time = System.currentTimeMillis();
            List<Map<String, String>> result;
            try {
                result = jedis.sentinelSlaves(masterName);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelSlaves", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelSlaves", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Requests a failover of the named master. The call returns once the sentinel accepts the
         * request, not once the failover has completed.
         */
        public String sentinelFailover(String masterName) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.sentinelFailover(masterName);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelFailover", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelFailover", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * quorum is the number of sentinels that must agree the master is down before a failover
         * may start.
         */
        public String sentinelMonitor(String masterName, String ip, int port, int quorum) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.sentinelMonitor(masterName, ip, port, quorum);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelMonitor", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelMonitor", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        public String sentinelRemove(String masterName) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.sentinelRemove(masterName);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelRemove", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelRemove", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Each map entry becomes one option name and value pair for the named master.
         */
        public String sentinelSet(String masterName, Map<String, String> parameterMap) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.sentinelSet(masterName, parameterMap);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sentinelSet", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sentinelSet", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Returns the value in the server's serialization format, suitable as input to restore or
         * restoreReplace.
         */
        public byte[] dump(String key) {
            long time = System.currentTimeMillis();
            byte[] result;
            try {
                result = jedis.dump(key);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "dump", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "dump", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * ttl is in milliseconds, and 0 means the key gets no expiry. This form fails when the key
         * already exists. Use restoreReplace to overwrite.
         */
        public String restore(String key, int ttl, byte[] serializedValue) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.restore(key, ttl, serializedValue);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "restore", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "restore", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Same as restore but overwrites an existing key. It is recorded under its own name,
         * separate from "restore".
         */
        public String restoreReplace(String key, int ttl, byte[] serializedValue) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.restoreReplace(key, ttl, serializedValue);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "restoreReplace", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "restoreReplace", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * milliseconds is relative to now. Compare pexpireAt, which takes an absolute Unix time in
         * milliseconds.
         */
        public Long pexpire(String key, long milliseconds) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.pexpire(key, milliseconds);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "pexpire", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pexpire", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * millisecondsTimestamp is absolute Unix time in milliseconds, for example
         * System.currentTimeMillis() + 5000 to expire in five seconds. A time already in the past
         * makes the key expire at once.
         */
        public Long pexpireAt(String key, long millisecondsTimestamp) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.pexpireAt(key, millisecondsTimestamp);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "pexpireAt", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pexpireAt", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Returns the remaining time in milliseconds, -1 for a key with no expiry, and -2 for a
         * missing key.
         */
        public Long pttl(String key) {
            long time = System.currentTimeMillis();
            Long result;
            try {
                result = jedis.pttl(key);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "pttl", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pttl", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Sets the value and its millisecond expiry in one command, so the key is never left
         * without a TTL in between.
         */
        public String psetex(String key, long milliseconds, String value) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.psetex(key, milliseconds, value);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "psetex", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "psetex", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * ipPort has the form "ip:port", taken from an entry of clientList.
         */
        public String clientKill(String ipPort) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.clientKill(ipPort);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "clientKill", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clientKill", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Returns the name set on this connection by clientSetname, or null if none was set.
         */
        public String clientGetname() {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.clientGetname();
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "clientGetname", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clientGetname", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        public String clientList() {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.clientList();
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "clientList", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clientList", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Names only this connection, the one this wrapper holds.
         */
        public String clientSetname(String name) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.clientSetname(name);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "clientSetname", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clientSetname", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Moves one key to destinationDb on the target host. timeout is in milliseconds. The key
         * is removed locally on success.
         */
        public String migrate(String host, int port, String key, int destinationDb, int timeout) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.migrate(host, port, key, destinationDb, timeout);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "migrate", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "migrate", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Multi-key form. The behaviour for copy and replace comes from params. Both overloads are
         * recorded as "migrate".
         */
        public String migrate(String host, int port, int destinationDB, int timeout, MigrateParams params, String... keys) {
            long time = System.currentTimeMillis();
            String result;
            try {
                result = jedis.migrate(host, port, destinationDB, timeout, params, keys);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "migrate", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "migrate", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Iteration starts with cursor "0" and is complete when the returned cursor is "0" again.
         * Each call is recorded as a separate usage entry, so a full scan shows up as many
         * entries.
         */
        public ScanResult<String> scan(String cursor) {
            long time = System.currentTimeMillis();
            ScanResult<String> result;
            try {
                result = jedis.scan(cursor);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "scan", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "scan", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * params can set a MATCH pattern and a COUNT hint. COUNT is a hint, not a limit, so a page
         * may hold more or fewer keys than asked, including none before the iteration ends.
         */
        public ScanResult<String> scan(String cursor, ScanParams params) {
            long time = System.currentTimeMillis();
            ScanResult<String> result;
            try {
                result = jedis.scan(cursor, params);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "scan", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "scan", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Same cursor rules as scan, applied to the fields of one hash. Each entry is a field name
         * and its value.
         */
        public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {
            long time = System.currentTimeMillis();
            ScanResult<Map.Entry<String, String>> result;
            try {
                result = jedis.hscan(key, cursor);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "hscan", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hscan", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * The MATCH pattern in params is applied to field names.
         */
        public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
            long time = System.currentTimeMillis();
            ScanResult<Map.Entry<String, String>> result;
            try {
                result = jedis.hscan(key, cursor, params);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "hscan", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hscan", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }

        /**
         * Same cursor rules as scan, applied to the members of one set. A member may appear in
         * more than one page, so callers must tolerate duplicates.
         */
        public ScanResult<String> sscan(String key, String cursor) {
            long time = System.currentTimeMillis();
            ScanResult<String> result;
            try {
                result = jedis.sscan(key, cursor);
                return result;
            } catch(Exception ex) {
                StatsDB.addData("redis_error", jedis.getClient().getHost(), "sscan", DC.getServertype(),
                        ex.getMessage(), 1);
                throw ex;
            } finally {
                StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sscan", DC.getServertype(),
                        System.currentTimeMillis()-time, 1);
            }
        }
}
