package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import java.util.Set;
import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.ZParams;

/**
 * Wrappers around Redis commands. Each wrapper times its call, records errors and
 * reports usage to StatsDB.
 */
public class WMSJedis {
    /**
     * Every wrapper reads the host from this one connection when it records a metric, so all stats
     * from an instance carry the same host tag.
     */
    private final Jedis jedis;
    /**
     * Pattern shared by every wrapper: the start time is taken before the try, an error row is
     * added and the exception is rethrown, and the finally block always adds a usage row. A failed
     * call therefore appears in both "redis_error" and "redis_usage".
     */
    public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
        long startTime = System.currentTimeMillis();
        Set<String> res;
        try{
            // The call is not retried here. On failure the exception reaches the caller unchanged
            // after it is recorded.
            res = jedis.zrevrangeByScore(key, max, min, offset, count);
        } catch (Exception e) {
            // e.getMessage() is passed as it is, so a message that is null reaches StatsDB as
            // null. The trailing 1 counts one occurrence per failure.
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), e.getMessage(), 1);
            // This rethrow compiles with a plain Exception catch because Java's precise rethrow
            // lets through only what the try block can throw, which here is unchecked. Adding a
            // call that throws a checked exception would change the method signature.
            throw e;
        } finally {
            // The elapsed time is wall clock milliseconds from System.currentTimeMillis. A clock
            // step during the call can make it inaccurate or negative, and very fast calls show as
            // 0.
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The result is returned only when the call completes. When it fails, res is never read,
     * because the exception leaves the method first.
     */
    public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min) {
        long startTime = System.currentTimeMillis();
        Set<Tuple> res;
        try{
            res = jedis.zrevrangeByScoreWithScores(key, max, min);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long zremrangeByRank(String key, long start, long end) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zremrangeByRank(key, start, end);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zremrangeByRank", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zremrangeByRank", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long zremrangeByScore(String key, double start, double end) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zremrangeByScore(key, start, end);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zremrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zremrangeByScore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long zremrangeByScore(String key, String start, String end) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zremrangeByScore(key, start, end);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zremrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zremrangeByScore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * Both zunionstore overloads report under the same name "zunionstore", so the stats cannot
     * tell the ZParams form apart from the plain form.
     */
    public Long zunionstore(String dstkey, String... sets) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zunionstore(dstkey, sets);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zunionstore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zunionstore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The usage row is added whether or not zparams was accepted, so a rejected argument still
     * costs one usage row and one error row.
     */
    public Long zunionstore(String dstkey, ZParams zparams, String... sets) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zunionstore(dstkey, zparams, sets);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zunionstore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zunionstore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * Both zinterstore overloads share the metric name "zinterstore", in the same way as
     * zunionstore.
     */
    public Long zinterstore(String dstkey, String... sets) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zinterstore(dstkey, sets);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zinterstore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zinterstore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long zinterstore(String dstkey, ZParams zparams, String... sets) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zinterstore(dstkey, zparams, sets);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zinterstore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zinterstore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long zlexcount(String key, String min, String max) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zlexcount(key, min, max);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zlexcount", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zlexcount", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Set<String> zrangeByLex(String key, String min, String max) {
        long startTime = System.currentTimeMillis();
        Set<String> res;
        try{
            res = jedis.zrangeByLex(key, min, max);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByLex", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByLex", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The paged and unpaged zrangeByLex overloads share one metric name. Offset and count are
     * passed through unchanged.
     */
    public Set<String> zrangeByLex(String key, String min, String max, int offset, int count) {
        long startTime = System.currentTimeMillis();
        Set<String> res;
        try{
            res = jedis.zrangeByLex(key, min, max, offset, count);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByLex", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByLex", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Set<String> zrevrangeByLex(String key, String max, String min) {
        long startTime = System.currentTimeMillis();
        Set<String> res;
        try{
            res = jedis.zrevrangeByLex(key, max, min);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByLex", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByLex", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The paged and unpaged zrevrangeByLex overloads also share one metric name. The max bound
     * comes before min, which matches the Redis argument order.
     */
    public Set<String> zrevrangeByLex(String key, String max, String min, int offset, int count) {
        long startTime = System.currentTimeMillis();
        Set<String> res;
        try{
            res = jedis.zrevrangeByLex(key, max, min, offset, count);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByLex", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByLex", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long zremrangeByLex(String key, String min, String max) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.zremrangeByLex(key, min, max);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zremrangeByLex", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zremrangeByLex", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long strlen(String key) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.strlen(key);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "strlen", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "strlen", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long lpushx(String key, String... string) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.lpushx(key, string);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "lpushx", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lpushx", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long persist(String key) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.persist(key);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "persist", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "persist", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long rpushx(String key, String... string) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.rpushx(key, string);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "rpushx", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "rpushx", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public String echo(String string) {
        long startTime = System.currentTimeMillis();
        String res;
        try{
            res = jedis.echo(string);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "echo", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "echo", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long linsert(String key, ListPosition where, String pivot, String value) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.linsert(key, where, pivot, value);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "linsert", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "linsert", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * BRPOPLPUSH blocks for up to timeout seconds, and 0 means it waits forever. The recorded
     * duration includes this wait, so a high usage time here does not by itself point to a slow
     * server.
     */
    public String brpoplpush(String source, String destination, int timeout) {
        long startTime = System.currentTimeMillis();
        String res;
        try{
            res = jedis.brpoplpush(source, destination, timeout);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "brpoplpush", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "brpoplpush", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The boolean and String setbit overloads both report as "setbit".
     */
    public Boolean setbit(String key, long offset, boolean value) {
        long startTime = System.currentTimeMillis();
        Boolean res;
        try{
            res = jedis.setbit(key, offset, value);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "setbit", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "setbit", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The value string goes to Redis unchanged. If Redis rejects it, the error is recorded and
     * rethrown like any other failure.
     */
    public Boolean setbit(String key, long offset, String value) {
        long startTime = System.currentTimeMillis();
        Boolean res;
        try{
            res = jedis.setbit(key, offset, value);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "setbit", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "setbit", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Boolean getbit(String key, long offset) {
        long startTime = System.currentTimeMillis();
        Boolean res;
        try{
            res = jedis.getbit(key, offset);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "getbit", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "getbit", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long setrange(String key, long offset, String value) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.setrange(key, offset, value);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "setrange", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "setrange", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public String getrange(String key, long startOffset, long endOffset) {
        long startTime = System.currentTimeMillis();
        String res;
        try{
            res = jedis.getrange(key, startOffset, endOffset);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "getrange", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "getrange", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The two bitpos overloads share the metric name "bitpos". When no matching bit is found,
     * Redis returns -1 and no error is recorded.
     */
    public Long bitpos(String key, boolean value) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.bitpos(key, value);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "bitpos", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "bitpos", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    public Long bitpos(String key, boolean value, BitPosParams params) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.bitpos(key, value, params);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "bitpos", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "bitpos", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * The config calls go through the same wrapper, so administrative traffic is counted together
     * with data commands in "redis_usage".
     */
    public List<String> configGet(String pattern) {
        long startTime = System.currentTimeMillis();
        List<String> res;
        try{
            res = jedis.configGet(pattern);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "configGet", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "configGet", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * configSet changes the server's settings, so it affects every client of this host, not just
     * this connection.
     */
    public String configSet(String parameter, String value) {
        long startTime = System.currentTimeMillis();
        String res;
        try{
            res = jedis.configSet(parameter, value);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "configSet", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "configSet", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * SUBSCRIBE blocks this thread until the JedisPubSub unsubscribes or the connection fails. The
     * usage row is written only at that point, and its duration is the whole time spent
     * subscribed.
     */
    public void subscribe(JedisPubSub jedisPubSub, String... channels) {
        long startTime = System.currentTimeMillis();
        try{
            // While subscribed, this connection cannot run other commands, so other wrappers on
            // the same instance must not be used from another thread at the same time.
            jedis.subscribe(jedisPubSub, channels);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "subscribe", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "subscribe", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
    }

    /**
     * The returned count is the number of clients that received the message. A count of 0 is not
     * an error and is not recorded as one.
     */
    public Long publish(String channel, String message) {
        long startTime = System.currentTimeMillis();
        Long res;
        try{
            res = jedis.publish(channel, message);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "publish", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "publish", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * PSUBSCRIBE behaves like subscribe: it blocks until unsubscribed, and the duration covers the
     * whole subscription.
     */
    public void psubscribe(JedisPubSub jedisPubSub, String... patterns) {
        long startTime = System.currentTimeMillis();
        try{
            jedis.psubscribe(jedisPubSub, patterns);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "psubscribe", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "psubscribe", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
    }

    /**
     * All three eval overloads report as "eval". keyCount tells Redis how many leading params are
     * keys, and the rest are arguments. For example, keyCount 2 with params a, b, c gives KEYS a,
     * b and ARGV c.
     */
    public Object eval(String script, int keyCount, String... params) {
        long startTime = System.currentTimeMillis();
        Object res;
        try{
            res = jedis.eval(script, keyCount, params);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "eval", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "eval", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * Here the keys and arguments are given as separate lists, so no count is needed.
     */
    public Object eval(String script, List<String> keys, List<String> args) {
        long startTime = System.currentTimeMillis();
        Object res;
        try{
            res = jedis.eval(script, keys, args);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "eval", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "eval", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return  res;
    }

    /**
     * This form passes no keys or arguments to the script.
     */
    public Object eval(String script) {
        long startTime = System.currentTimeMillis();
        Object res;
        try{
            res = jedis.eval(script);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "eval", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "eval", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * Both evalsha overloads report as "evalsha". If the server does not hold the script for this
     * digest, Redis returns a NOSCRIPT error, which is recorded and rethrown here. Nothing falls
     * back to eval.
     */
    public Object evalsha(String sha1) {
        long startTime = System.currentTimeMillis();
        Object res;
        try{
            res = jedis.evalsha(sha1);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "evalsha", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "evalsha", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * This form takes keys and arguments as lists, like the matching eval overload.
     */
    public Object evalsha(String sha1, List<String> keys, List<String> args) {
        long startTime = System.currentTimeMillis();
        Object res;
        try{
            res = jedis.evalsha(sha1, keys, args);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "evalsha", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "evalsha", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }
}
