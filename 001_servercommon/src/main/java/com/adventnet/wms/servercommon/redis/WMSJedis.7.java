package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.Jedis;

/**
 * Wraps Jedis calls, recording usage and error statistics around each call.
 */
public class WMSJedis {

    private final Jedis jedis;

    /**
     * The member list is passed through as varargs. The result list comes straight from Jedis
     * without being copied or checked here.
     */
    public java.util.List<java.lang.String> geohash(java.lang.String key, java.lang.String... members) {
        long startTime = System.currentTimeMillis();
        List<String> val;
        try {
            val = this.jedis.geohash(key, members);
        } catch (Exception exc) {
            // The message is passed as is and may be null for exceptions built without one. The
            // host is read again from the client at this point rather than captured before the
            // call.
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "geohash", DC.getServertype(), exc.getMessage(), 1);
            // Every method follows this pattern. The catch records one "redis_error" point and
            // rethrows the same exception, and then the finally still records a "redis_usage"
            // point. So a failed call adds one point to each series, and usage counts include
            // failures. Because the try body can only throw unchecked exceptions, Java's precise
            // rethrow lets this rethrow compile without a throws clause. Adding a call that throws
            // a checked exception would change that.
            throw exc;
        } finally {
            // The elapsed time is in wall-clock milliseconds from System.currentTimeMillis. For
            // example, a start of 1000 and an end of 1003 records 3. Calls shorter than a
            // millisecond record 0, and a clock adjustment during the call can skew the value,
            // even making it negative.
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "geohash", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        // This line is reached only when the try completed normally. That is why val is definitely
        // assigned here, even though it is assigned only inside the try.
        return val;
    }

    public java.util.List<redis.clients.jedis.GeoCoordinate> geopos(java.lang.String key, java.lang.String... members) {
        long startTime = System.currentTimeMillis();
        List<GeoCoordinate> val;
        try {
            val = this.jedis.geopos(key, members);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "geopos", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "geopos", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * The longitude comes before the latitude, in the same order as Redis GEORADIUS.
     */
    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadius(java.lang.String key, double longitude, double latitude, double radius, redis.clients.jedis.GeoUnit unit) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadius(key, longitude, latitude, radius, unit);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadius", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadius", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * This is the read-only variant, which is recorded under its own label, "georadiusReadonly",
     * separate from the plain georadius calls.
     */
    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadiusReadonly(java.lang.String key, double longitude, double latitude, double radius, redis.clients.jedis.GeoUnit unit) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadiusReadonly(key, longitude, latitude, radius, unit);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadiusReadonly", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadiusReadonly", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * Stats use the same "georadius" label as the overload without a GeoRadiusParam, so the two
     * overloads cannot be told apart in the recorded data. The same holds for the other param
     * overloads and for both info methods.
     */
    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadius(java.lang.String key, double longitude, double latitude, double radius, redis.clients.jedis.GeoUnit unit, redis.clients.jedis.params.GeoRadiusParam param) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadius(key, longitude, latitude, radius, unit, param);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadius", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadius", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadiusReadonly(java.lang.String key, double longitude, double latitude, double radius, redis.clients.jedis.GeoUnit unit, redis.clients.jedis.params.GeoRadiusParam param) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadiusReadonly(key, longitude, latitude, radius, unit, param);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadiusReadonly", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadiusReadonly", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadiusByMember(java.lang.String key, java.lang.String member, double radius, redis.clients.jedis.GeoUnit unit) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadiusByMember(key, member, radius, unit);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadiusByMember", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadiusByMember", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadiusByMemberReadonly(java.lang.String key, java.lang.String member, double radius, redis.clients.jedis.GeoUnit unit) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadiusByMemberReadonly(key, member, radius, unit);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadiusByMemberReadonly", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadiusByMemberReadonly", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadiusByMember(java.lang.String key, java.lang.String member, double radius, redis.clients.jedis.GeoUnit unit, redis.clients.jedis.params.GeoRadiusParam param) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadiusByMember(key, member, radius, unit, param);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadiusByMember", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadiusByMember", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.GeoRadiusResponse> georadiusByMemberReadonly(java.lang.String key, java.lang.String member, double radius, redis.clients.jedis.GeoUnit unit, redis.clients.jedis.params.GeoRadiusParam param) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.GeoRadiusResponse> val;
        try {
            val = this.jedis.georadiusByMemberReadonly(key, member, radius, unit, param);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "georadiusByMemberReadonly", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "georadiusByMemberReadonly", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * Loading a module is timed like any other command. Both a failed load and a successful one
     * add a usage point.
     */
    public java.lang.String moduleLoad(java.lang.String path) {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.moduleLoad(path);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "moduleLoad", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "moduleLoad", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.String moduleUnload(java.lang.String name) {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.moduleUnload(name);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "moduleUnload", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "moduleUnload", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.Module> moduleList() {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.Module> val;
        try {
            val = this.jedis.moduleList();
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "moduleList", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "moduleList", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<java.lang.Long> bitfield(java.lang.String key, java.lang.String... arguments) {
        long startTime = System.currentTimeMillis();
        java.util.List<java.lang.Long> val;
        try {
            val = this.jedis.bitfield(key, arguments);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "bitfield", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "bitfield", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.Long hstrlen(java.lang.String key, java.lang.String field) {
        long startTime = System.currentTimeMillis();
        Long val;
        try {
            val = this.jedis.hstrlen(key, field);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hstrlen", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hstrlen", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.String memoryDoctor() {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.memoryDoctor();
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "memoryDoctor", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "memoryDoctor", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public redis.clients.jedis.StreamEntryID xadd(java.lang.String key, redis.clients.jedis.StreamEntryID id, java.util.Map<java.lang.String, java.lang.String> hash) {
        long startTime = System.currentTimeMillis();
        redis.clients.jedis.StreamEntryID val;
        try {
            val = this.jedis.xadd(key, id, hash);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xadd", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xadd", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * maxLen and approximateLength map to the MAXLEN option of Redis XADD. With approximateLength
     * true, Redis may keep somewhat more entries than maxLen.
     */
    public redis.clients.jedis.StreamEntryID xadd(java.lang.String key, redis.clients.jedis.StreamEntryID id, java.util.Map<java.lang.String, java.lang.String> hash, long maxLen, boolean approximateLength) {
        long startTime = System.currentTimeMillis();
        redis.clients.jedis.StreamEntryID val;
        try {
            val = this.jedis.xadd(key, id, hash, maxLen, approximateLength);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xadd", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xadd", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.Long xlen(java.lang.String key) {
        long startTime = System.currentTimeMillis();
        Long val;
        try {
            val = this.jedis.xlen(key);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xlen", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xlen", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.StreamEntry> xrange(java.lang.String key, redis.clients.jedis.StreamEntryID start, redis.clients.jedis.StreamEntryID end, int count) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.StreamEntry> val;
        try {
            val = this.jedis.xrange(key, start, end, count);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xrange", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xrange", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * The end ID comes before the start ID, matching Redis XREVRANGE, which returns entries from
     * newest to oldest.
     */
    public java.util.List<redis.clients.jedis.StreamEntry> xrevrange(java.lang.String key, redis.clients.jedis.StreamEntryID end, redis.clients.jedis.StreamEntryID start, int count) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.StreamEntry> val;
        try {
            val = this.jedis.xrevrange(key, end, start, count);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xrevrange", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xrevrange", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * This returns a primitive long taken straight from the client, and it is recorded under
     * "xack" like the other stream calls.
     */
    public long xack(java.lang.String key, java.lang.String group, redis.clients.jedis.StreamEntryID... ids) {
        long startTime = System.currentTimeMillis();
        long val;
        try {
            val = this.jedis.xack(key, group, ids);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xack", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xack", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.String xgroupCreate(java.lang.String key, java.lang.String groupname, redis.clients.jedis.StreamEntryID id, boolean makeStream) {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.xgroupCreate(key, groupname, id, makeStream);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xgroupCreate", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xgroupCreate", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.String xgroupSetID(java.lang.String key, java.lang.String groupname, redis.clients.jedis.StreamEntryID id) {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.xgroupSetID(key, groupname, id);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xgroupSetID", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xgroupSetID", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public long xgroupDestroy(java.lang.String key, java.lang.String groupname) {
        long startTime = System.currentTimeMillis();
        long val;
        try {
            val = this.jedis.xgroupDestroy(key, groupname);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xgroupDestroy", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xgroupDestroy", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public long xdel(java.lang.String key, redis.clients.jedis.StreamEntryID... ids) {
        long startTime = System.currentTimeMillis();
        long val;
        try {
            val = this.jedis.xdel(key, ids);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xdel", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xdel", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * With approximate set, Redis may trim to a length above maxLen rather than exactly to it.
     */
    public long xtrim(java.lang.String key, long maxLen, boolean approximate) {
        long startTime = System.currentTimeMillis();
        long val;
        try {
            val = this.jedis.xtrim(key, maxLen, approximate);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xtrim", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xtrim", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.util.List<redis.clients.jedis.StreamPendingEntry> xpending(java.lang.String key, java.lang.String groupname, redis.clients.jedis.StreamEntryID start, redis.clients.jedis.StreamEntryID end, int count, java.lang.String consumername) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.StreamPendingEntry> val;
        try {
            val = this.jedis.xpending(key, groupname, start, end, count, consumername);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xpending", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xpending", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * The ids are passed through unchanged as varargs. All the claim options go to the client in
     * the order Jedis expects them.
     */
    public java.util.List<redis.clients.jedis.StreamEntry> xclaim(java.lang.String key, java.lang.String group, java.lang.String consumername, long minIdleTime, long newIdleTime, int retries, boolean force, redis.clients.jedis.StreamEntryID... ids) {
        long startTime = System.currentTimeMillis();
        java.util.List<redis.clients.jedis.StreamEntry> val;
        try {
            val = this.jedis.xclaim(key, group, consumername, minIdleTime, newIdleTime, retries, force, ids);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "xclaim", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "xclaim", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * Every raw command is recorded under the single label "sendCommand", whatever cmd is, so
     * per-command timing is lost for calls made this way.
     */
    public java.lang.Object sendCommand(redis.clients.jedis.commands.ProtocolCommand cmd, java.lang.String... args) {
        long startTime = System.currentTimeMillis();
        Object val;
        try {
            val = this.jedis.sendCommand(cmd, args);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "sendCommand", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "sendCommand", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.String info() {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.info();
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "info", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "info", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * This is recorded under the same "info" label as the no-argument info().
     */
    public java.lang.String info(java.lang.String section) {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.info(section);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "info", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "info", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    public java.lang.String slowlogReset() {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.slowlogReset();
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "slowlogReset", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "slowlogReset", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * Redis FLUSHDB removes every key in the currently selected database of this connection. Only
     * its timing and any error are recorded here.
     */
    public java.lang.String flushDB() {
        long startTime = System.currentTimeMillis();
        String val;
        try {
            val = this.jedis.flushDB();
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "flushDB", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "flushDB", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * Only the creation of the Pipeline is timed and counted. Commands queued on it and the later
     * sync go straight to Jedis, so they show up neither as usage nor as errors here.
     */
    public redis.clients.jedis.Pipeline pipelined() {
        long startTime = System.currentTimeMillis();
        redis.clients.jedis.Pipeline val;
        try {
            val = this.jedis.pipelined();
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "pipelined", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "pipelined", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * As with pipelined, only the MULTI step is measured. Commands queued on the returned
     * Transaction and its exec or discard are not recorded by this wrapper.
     */
    public redis.clients.jedis.Transaction multi() {
        long startTime = System.currentTimeMillis();
        redis.clients.jedis.Transaction val;
        try {
            val = this.jedis.multi();
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "multi", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "multi", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * Hands out the raw client. Calls made on the returned Jedis skip this wrapper, so they record
     * no usage or error stats. The only usage point recorded here is for the hand-out itself, and
     * its elapsed time is almost always 0 ms.
     */
    public Jedis getJedis() {
        long startTime = System.currentTimeMillis();
        try {
            // The finally block runs after the return value is computed but before control leaves,
            // so the usage point is always written, even though nothing here can fail.
            return jedis;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "getJedis", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
    }

    /**
     * Unlike getJedis, this gives the same client back without recording anything, so subclasses
     * can use it for internal calls that should not show up in usage stats.
     */
    protected Jedis getJResource() {
        return this.jedis;
    }
}
