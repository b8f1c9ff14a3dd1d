package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import java.util.Map;
import java.util.Set;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

// Wraps Jedis calls with timing and error statistics for the Redis operations it covers.
public class WMSJedis {
  /**
   * This class never closes the Jedis connection, so whoever passes it in still owns it and must
   * close or return it. One instance shares that single connection, so it carries the connection's
   * threading limits too.
   */
  private final Jedis jedis;

  public WMSJedis(Jedis jedis) {
    this.jedis = jedis;
  }

  public String ping() {
    // Elapsed time is wall-clock milliseconds from System.currentTimeMillis. A call that finishes
    // within the same millisecond records 0, and one that starts at 1000 and ends at 1003 records
    // 3. The timer starts before the call, so it includes network round trip and any time spent
    // waiting on the connection.
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.ping();
    } catch (Exception ex) {
      // The host is read from the client at the time of reporting, not cached at construction. The
      // error and usage entries both carry whatever host the client reports after the call. The
      // message may be null for exceptions built without one, and it is passed to StatsDB as is.
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "ping", DC.getServertype(), ex.getMessage(), 1);
      // The exception is rethrown unchanged after it is counted, so callers see the same exception
      // type and message as with a bare Jedis. Catching Exception and rethrowing it compiles
      // without a throws clause because Java allows a precise rethrow here. That holds only while
      // the wrapped call throws unchecked exceptions.
      throw ex;
    } finally {
      // Every wrapper follows the same pattern, shown here in full. The finally block records a
      // "redis_usage" entry whether the call succeeds or throws. A failed call therefore produces
      // two entries: a "redis_error" from the catch and then a "redis_usage" from here, in that
      // order. Usage counts are total attempts, not successful calls.
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "ping", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public String ping(final String message) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.ping(message);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "ping", DC.getServertype(), ex.getMessage(), 1);

      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "ping", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

    }
    return resp;
  }

  public String set(final String key, final String value) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.set(key, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "set", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "set", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public String set(final String key, final String value, final SetParams params) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.set(key, value, params);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "set", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "set", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * A missing key comes back as null from Jedis and is returned as null. It is not counted as an
   * error.
   */
  public String get(final String key) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.get(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "get", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "get", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * This overload and the single-key one below both report under "exists", so the stats cannot
   * tell them apart. The same is true for del, unlink, touch, set, hset and the two ping
   * overloads. The return types also differ: this one returns a count of keys found, and the
   * single-key form returns a Boolean.
   */
  public Long exists(final String... keys) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.exists(keys);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "exists", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "exists", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Returns the Jedis Boolean as is, without unboxing, so a null reply reaches the caller without
   * throwing here.
   */
  public Boolean exists(final String key) {
    long startTime = System.currentTimeMillis();
    Boolean resp;
    try {
      resp = this.jedis.exists(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "exists", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "exists", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long del(final String... keys) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.del(keys);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "del", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "del", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long del(final String key) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.del(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "del", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "del", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long unlink(final String... keys) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.unlink(keys);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "unlink", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "unlink", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long unlink(final String key) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.unlink(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "unlink", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "unlink", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public String type(final String key) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.type(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "type", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "type", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * The recorded duration covers the whole server-side match over the keyspace. On a large
   * database this one entry can be far longer than the others.
   */
  public Set<String> keys(final String pattern) {
    long startTime = System.currentTimeMillis();
    Set<String> resp;
    try {
      resp = this.jedis.keys(pattern);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "keys", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "keys", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public String randomKey() {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.randomKey();
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "randomKey", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "randomKey", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Overwrites newkey if it exists. A missing oldkey ends as a counted error that is rethrown.
   */
  public String rename(final String oldkey, final String newkey) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.rename(oldkey, newkey);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "rename", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "rename", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Returns 0 and leaves both keys untouched when newkey already exists.
   */
  public Long renamenx(final String oldkey, final String newkey) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.renamenx(oldkey, newkey);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "renamenx", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "renamenx", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * seconds is a relative time to live. A non-positive value makes Redis delete the key rather
   * than keep it.
   */
  public Long expire(final String key, final int seconds) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.expire(key, seconds);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "expire", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "expire", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * unixTime is an absolute time in seconds, not milliseconds. Passing System.currentTimeMillis()
   * directly would set an expiry far in the future.
   */
  public Long expireAt(final String key, final long unixTime) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.expireAt(key, unixTime);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "expireAt", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "expireAt", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * The reply is passed through, including Redis's negative values for a missing key or a key with
   * no expiry.
   */
  public Long ttl(final String key) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.ttl(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "ttl", DC.getServertype(), ex.getMessage(), 1);

      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "ttl", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

    }
    return resp;
  }

  public Long touch(final String... keys) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.touch(keys);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "touch", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "touch", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long touch(final String key) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.touch(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "touch", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "touch", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Returns 1 if the key was moved and 0 if it is absent here or already exists in database
   * dbIndex.
   */
  public Long move(final String key, final int dbIndex) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.move(key, dbIndex);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "move", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "move", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Returns the previous value, or null if the key did not exist. The new value is written in
   * either case.
   */
  public String getSet(final String key, final String value) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.getSet(key, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "getSet", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "getSet", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public List<String> mget(final String... keys) {
    long startTime = System.currentTimeMillis();
    List<String> resp;
    try {
      resp = this.jedis.mget(keys);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "mget", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "mget", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Returns 1 if this call created the key and 0 if the key was already there, with the value left
   * unchanged.
   */
  public Long setnx(final String key, final String value) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.setnx(key, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "setnx", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "setnx", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Sets the value and its time to live in one command, so the key is never visible without an
   * expiry.
   */
  public String setex(final String key, final int seconds, final String value) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.setex(key, seconds, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "setex", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "setex", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Arguments alternate key then value, so "a","1","b","2" sets two keys. Jedis and Redis decide
   * what happens with an odd count, and any resulting error is counted and rethrown like the
   * others.
   */
  public String mset(final String... keysvalues) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.mset(keysvalues);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "mset", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "mset", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Takes the same alternating key and value layout as mset. Redis returns 1 only if it set every
   * key and 0 if any key already existed, in which case none are written.
   */
  public Long msetnx(final String... keysvalues) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.msetnx(keysvalues);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "msetnx", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "msetnx", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * The decrement is sent to Redis as is. A failure on a non-integer value or on overflow arrives
   * as an exception and is counted under "decrBy".
   */
  public Long decrBy(final String key, final long decrement) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.decrBy(key, decrement);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "decrBy", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "decrBy", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long decr(final String key) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.decr(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "decr", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "decr", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long incrBy(final String key, final long increment) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.incrBy(key, increment);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "incrBy", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "incrBy", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Works on a double, so results carry floating-point rounding. Adding 0.1 three times to 0 may
   * not read back as exactly 0.3.
   */
  public Double incrByFloat(final String key, final double increment) {
    long startTime = System.currentTimeMillis();
    Double resp;
    try {
      resp = this.jedis.incrByFloat(key, increment);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "incrByFloat", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "incrByFloat", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long incr(final String key) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.incr(key);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "incr", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "incr", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long append(final String key, final String value) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.append(key, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "append", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "append", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * start and end are inclusive offsets, and negative values count back from the end of the
   * string.
   */
  public String substr(final String key, final int start, final int end) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.substr(key, start, end);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "substr", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "substr", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long hset(final String key, final String field, final String value) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.hset(key, field, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hset", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hset", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Writes every entry of the map in one command. The reply is the number of fields newly created,
   * so overwritten fields do not count.
   */
  public Long hset(final String key, final Map<String, String> hash) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.hset(key, hash);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hset", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hset", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * A missing hash or field returns null without recording an error.
   */
  public String hget(final String key, final String field) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.hget(key, field);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hget", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hget", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long hsetnx(final String key, final String field, final String value) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.hsetnx(key, field, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hsetnx", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hsetnx", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * Uses the same "hmset" metric name as its own method even though it writes the same data as the
   * map form of hset. The two stay separate in the stats.
   */
  public String hmset(final String key, final Map<String, String> hash) {
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.hmset(key, hash);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hmset", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hmset", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  /**
   * The reply list lines up with fields by position, with null for each field that is absent.
   */
  public List<String> hmget(final String key, final String... fields) {
    long startTime = System.currentTimeMillis();
    List<String> resp;
    try {
      resp = this.jedis.hmget(key, fields);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hmget", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hmget", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

  public Long hincrBy(final String key, final String field, final long value) {
    long startTime = System.currentTimeMillis();
    Long resp;
    try {
      resp = this.jedis.hincrBy(key, field, value);
    } catch (Exception ex) {
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "hincrBy", DC.getServertype(), ex.getMessage(), 1);
      throw ex;
    } finally {
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "hincrBy", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    return resp;
  }

}
