package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import java.util.Set;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.ZIncrByParams;

/**
 * Wrappers around Jedis sorted-set, list and sort commands, each timing the call
 * and recording usage and error statistics.
 */
public class WMSJedis
{
    /**
     * All calls go through this one connection, so a blocking call (blpop, brpop) or a watch holds
     * it for every other wrapper method on the same instance.
     */
    private final Jedis jedis;

    /**
     * Every wrapper in this class follows the same pattern: it reads the clock, calls the matching
     * Jedis command, and on failure records a "redis_error" entry and rethrows. A "redis_usage"
     * entry is then always written from the finally block. A failed call therefore adds two
     * entries, one error and one usage, while a successful call adds one.
     */
    public Double zincrby(String key, double score, String member, ZIncrByParams zIncrByParams)
    {
        // This is wall-clock milliseconds, so a clock adjustment during the call can make the
        // recorded duration negative or inflated. Calls faster than a millisecond record 0.
        long currtime = System.currentTimeMillis();
        // Stays null only on the exception path, where it is never returned. A null that reaches
        // the caller comes from Jedis itself.
        Double result = null;
        try
        {
            // With the NX or XX flags set in the params, Redis may skip the increment. Callers
            // should then expect a null score instead of a number.
            result = jedis.zincrby(key, score, member, zIncrByParams);
        }
        catch (Exception e)
        {
            // The message of an exception can be null, so the error entry may carry no text. The
            // host is read from the client again here, not cached.
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zincrby", DC.getServertype(), e.getMessage(), 1);
            // The same exception is rethrown unchanged after it is counted, so callers see exactly
            // what Jedis threw. This compiles without a throws clause only because the rethrown
            // exceptions are unchecked.
            throw e;
        }
        finally
        {
            // This runs whether or not the call failed, so the timing includes calls that ended in
            // an exception.
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zincrby", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }
    /**
     * Returns null when the key or the member does not exist. Rank is 0-based, with the lowest
     * score first.
     */
    public Long zrank(String key, String member) {
        long currtime = System.currentTimeMillis();
        Long result = null;
        try
        {
            result = jedis.zrank(key, member);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrank", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrank", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }
    /**
     * Same as zrank but counted from the highest score: the top member has rank 0. Returns null
     * when the member is absent.
     */
    public Long zrevrank(String key, String member) {
        long currtime = System.currentTimeMillis();
        Long result = null;
        try
        {
            result = jedis.zrevrank(key, member);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrank", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrank", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The start and stop indices are inclusive, and negative values count from the end. For
     * example, 0 and -1 return the whole set, highest score first.
     */
    public Set<String> zrevrange(String key, long start, long stop)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrevrange(key, start, stop);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrange", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrange", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The indices are inclusive and may be negative: 0 and 2 return the three lowest-scored
     * members along with their scores.
     */
    public Set<Tuple> zrangeWithScores(String key, long start, long stop)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrangeWithScores(key, start, stop);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    public Set<Tuple> zrevrangeWithScores(String key, long start, long stop)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrevrangeWithScores(key, start, stop);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * A missing key counts as 0, not as an error.
     */
    public Long zcard(String key)
    {
        long currtime = System.currentTimeMillis();
        Long result = null;
        try
        {
            result = jedis.zcard(key);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zcard", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zcard", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }


    /**
     * Returns null both for a missing key and for a missing member, so callers cannot tell the two
     * apart from the result alone.
     */
    public Double zscore(String key, String member)
    {
        long currtime = System.currentTimeMillis();
        Double result = null;
        try
        {
            result = jedis.zscore(key, member);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zscore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zscore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * On an empty or missing key there is nothing to pop, and the single-member form yields null.
     */
    public Tuple zpopmax(String key)
    {
        long currtime = System.currentTimeMillis();
        Tuple result = null;
        try
        {
            result = jedis.zpopmax(key);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zpopmax", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zpopmax", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The pop removes up to count members in one command, so the set may end up with fewer members
     * than the caller asked to remove. This overload records under the same "zpopmax" name as the
     * single-member form.
     */
    public Set<Tuple> zpopmax(String key, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zpopmax(key, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zpopmax", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zpopmax", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Removes the lowest-scored member; it yields null when the set is empty.
     */
    public Tuple zpopmin(String key)
    {
        long currtime = System.currentTimeMillis();
        Tuple result = null;
        try
        {
            result = jedis.zpopmin(key);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zpopmin", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zpopmin", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * This overload shares the "zpopmin" stats name with the single-member form, so the two cannot
     * be told apart in the usage data.
     */
    public Set<Tuple> zpopmin(String key, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zpopmin(key, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zpopmin", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zpopmin", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * WATCH only affects a later MULTI/EXEC on this same connection. Any other command sent on it
     * in between is still part of that watched session.
     */
    public String watch(String... keys)
    {
        long currtime = System.currentTimeMillis();
        String result = null;
        try
        {
            result = jedis.watch(keys);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "watch", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "watch", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Every sort overload records under the single name "sort". Plain and storing variants are
     * therefore merged in the stats.
     */
    public List<String> sort(String key)
    {
        long currtime = System.currentTimeMillis();
        List<String> result = null;
        try
        {
            result = jedis.sort(key);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "sort", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sort", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The parameters can add BY, LIMIT, ALPHA and similar options. Sorting non-numeric values
     * without ALPHA fails on the server, and that failure is counted here as an error.
     */
    public List<String> sort(String key, SortingParams sortingParameters)
    {
        long currtime = System.currentTimeMillis();
        List<String> result = null;
        try
        {
            result = jedis.sort(key, sortingParameters);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "sort", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sort", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The measured time includes the whole blocking wait. A timeout of 0 blocks indefinitely, so a
     * single call can record a very long usage duration. On timeout the result is null, not an
     * error.
     */
    public List<String> blpop(int timeout, String... keys)
    {
        long currtime = System.currentTimeMillis();
        List<String> result = null;
        try
        {
            result = jedis.blpop(timeout, keys);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "blpop", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "blpop", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Here the timeout travels as the last element of args, after the keys, not as a separate
     * parameter.
     */
    public List<String> blpop(String... args)
    {
        long currtime = System.currentTimeMillis();
        List<String> result = null;
        try
        {
            result = jedis.blpop(args);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "blpop", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "blpop", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Like the args form of blpop, the final element is the timeout, and the time spent blocked
     * counts toward the recorded duration.
     */
    public List<String> brpop(String... args)
    {
        long currtime = System.currentTimeMillis();
        List<String> result = null;
        try
        {
            result = jedis.brpop(args);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "brpop", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "brpop", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Stores the sorted result at dstkey instead of returning it. It returns the number of stored
     * elements and replaces whatever dstkey held.
     */
    public Long sort(String key, SortingParams sortingParameters, String dstkey)
    {
        long currtime = System.currentTimeMillis();
        Long result = null;
        try
        {
            result = jedis.sort(key, sortingParameters, dstkey);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "sort", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sort", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Overwrites dstkey with the sorted list and returns its length. A missing source key yields
     * 0.
     */
    public Long sort(String key, String dstkey)
    {
        long currtime = System.currentTimeMillis();
        Long result = null;
        try
        {
            result = jedis.sort(key, dstkey);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "sort", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sort", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Pops from the tail of the first non-empty key in order. The time spent blocked is recorded
     * as usage.
     */
    public List<String> brpop(int timeout, String... keys)
    {
        long currtime = System.currentTimeMillis();
        List<String> result = null;
        try
        {
            result = jedis.brpop(timeout, keys);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "brpop", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "brpop", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Both bounds are inclusive: a min of 1 and a max of 3 count scores 1, 2 and 3.
     */
    public Long zcount(String key, double min, double max)
    {
        long currtime = System.currentTimeMillis();
        Long result = null;
        try
        {
            result = jedis.zcount(key, min, max);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zcount", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zcount", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The string bounds accept "-inf", "+inf" and a "(" prefix for exclusive limits, none of which
     * the double overload can express.
     */
    public Long zcount(String key, String min, String max)
    {
        long currtime = System.currentTimeMillis();
        Long result = null;
        try
        {
            result = jedis.zcount(key, min, max);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zcount", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zcount", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The bounds are inclusive, and results come in ascending score order.
     */
    public Set<String> zrangeByScore(String key, double min, double max)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrangeByScore(key, min, max);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Uses the same string syntax as zcount, so "(5" excludes a score of exactly 5.
     */
    public Set<String> zrangeByScore(String key, String min, String max)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrangeByScore(key, min, max);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The offset and count are applied after the score filter. For example, offset 10 and count 5
     * return the 11th through 15th matches.
     */
    public Set<String> zrangeByScore(String key, double min, double max, int offset, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrangeByScore(key, min, max, offset, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * This combines string bounds with paging. A negative count returns all matches from the
     * offset onward.
     */
    public Set<String> zrangeByScore(String key, String min, String max, int offset, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrangeByScore(key, min, max, offset, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Returns each member paired with its score, in ascending order.
     */
    public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrangeByScoreWithScores(key, min, max);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrangeByScoreWithScores(key, min, max);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Paging counts matches, not indices into the whole set.
     */
    public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max, int offset, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max, int offset, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The maximum comes before the minimum here, the reverse of zrangeByScore. Swapping them
     * yields an empty result instead of an error.
     */
    public Set<String> zrevrangeByScore(String key, double max, double min)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrevrangeByScore(key, max, min);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The same max-first order applies to the string bounds, which accept "+inf" and the "("
     * exclusive prefix.
     */
    public Set<String> zrevrangeByScore(String key, String max, String min)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrevrangeByScore(key, max, min);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * The offset counts from the highest matching score. Offset 0 with count 1 gives the single
     * top member in range.
     */
    public Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<String> result = null;
        try
        {
            result = jedis.zrevrangeByScore(key, max, min, offset, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Argument order is max then min. Results come highest score first, together with their
     * scores.
     */
    public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrevrangeByScoreWithScores(key, max, min);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }

    /**
     * Takes string bounds with max first, plus paging applied after the score filter.
     */
    public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min, int offset, int count)
    {
        long currtime = System.currentTimeMillis();
        Set<Tuple> result = null;
        try
        {
            result = jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScoreWithScores", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }
}
