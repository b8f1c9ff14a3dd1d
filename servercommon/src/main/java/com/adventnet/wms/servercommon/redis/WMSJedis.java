/*
 * Delegates Redis commands to one Jedis connection that is fixed at construction, and times each
 * delegated call. Each command method follows the same pattern. It takes a wall-clock start in
 * milliseconds and calls the matching Jedis method. If that call throws, it passes a "redis_error"
 * entry with the exception message to StatsDB.addData and rethrows the same exception. In a
 * finally block it passes a "redis_usage" entry with the elapsed milliseconds. Both entries carry
 * the connection's host, a command label and DC.getServertype(). Overloads of one command share a
 * label, so a failed call adds one error and one usage entry under that name. close and
 * getJResource add no entry, and getJedis adds only a near-zero usage entry.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import java.util.Map;
import java.util.Set;
import redis.clients.jedis.BitOP;
import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.ClusterReset;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoUnit;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolAbstract;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.ZParams;
import redis.clients.jedis.params.MigrateParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.params.ZIncrByParams;
import redis.clients.jedis.util.Slowlog;

// Wraps Jedis calls with timing and error statistics for the Redis operations it covers.
public class WMSJedis {
  /**
   * The single connection behind every method. It is final, so a wrapper never switches servers.
   * It also supplies, through getClient().getHost(), the host string written into every stats
   * entry, so all entries from one wrapper carry the same host. Jedis connections are not built
   * for use by several threads at once, and this class adds no locking of its own.
   */
  private final Jedis jedis;

  /**
   * Stores the given connection without calling it, so nothing about the connection is checked or
   * opened here. The first command method to run is the first place where the connection is used.
   */
  public WMSJedis(Jedis jedis) {
    this.jedis = jedis;
  }

  /**
   * Sends PING and returns the server's reply, normally "PONG". This method shows the pattern that
   * all the command methods below repeat, each with its own label and its own Jedis call.
   */
  public String ping() {
    // Taken before the Jedis call so that the usage figure covers the whole round trip. For
    // example, a start at 5000 ms and a finish at 5003 ms records 3. The clock is
    // System.currentTimeMillis, so a call quicker than its granularity records 0, and a wall-clock
    // adjustment during the call shifts the figure.
    long startTime = System.currentTimeMillis();
    String resp;
    try {
      resp = this.jedis.ping();
    } catch (Exception ex) {
      // Runs only when the Jedis call throws. The exception message goes into the error entry and
      // may be null, since Throwable.getMessage can return null. Network failures and server error
      // replies both arrive here as Jedis exceptions.
      StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "ping", DC.getServertype(), ex.getMessage(), 1);
      // Rethrows the very same exception, so callers see exactly what Jedis threw, with its type
      // and stack intact. The catch exists only to count the failure. Java's precise rethrow
      // limits the rethrown type to what the try can throw, which here are unchecked Jedis
      // exceptions, so the method needs no throws clause.
      throw ex;
    } finally {
      // Runs on success and on failure alike. A failed ping therefore produces an error entry
      // followed by a usage entry, and usage counts include failed calls. To count successes,
      // subtract the error count under the same label from the usage count.
      StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "ping", DC.getServertype(), System.currentTimeMillis() - startTime, 1);
    }
    // Reached only when the Jedis call returned normally, because the rethrow above leaves the
    // method first on failure.
    return resp;
  }

  /**
   * Same as the no-argument ping, except that the server echoes the given message instead of
   * "PONG". Both ping overloads record under the label "ping", so their counts and timings are
   * merged in the stats.
   */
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

  /**
   * Stores value under key and returns the server's status reply. SET replaces whatever the key
   * held before, including a list or a hash, and it also drops any expiry the key had. This
   * overload shares the "set" label with the SetParams overload below.
   */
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

  /**
   * SetParams carries options such as an expiry or a condition to write only when the key is
   * absent or only when it exists. When such a condition stops the write, the server replies with
   * nil and Jedis returns null instead of a status string. Callers that pass a condition must
   * therefore test the result for null.
   */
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
   * Returns the stored string, or null when the key does not exist. A key holding another type,
   * such as a hash, makes the server reply with a wrong-type error. That error is thrown as an
   * exception and counted under "get".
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
   * Returns how many of the given keys exist. A key named twice is counted twice, so exists("a",
   * "a") returns 2 when a exists. A call with one String argument resolves to the Boolean overload
   * below, so this overload runs for an explicit array or for two or more keys. An empty array
   * sends EXISTS without keys, which the server rejects.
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
   * Single-key form that answers true or false instead of a count. It shares the "exists" label
   * with the varargs overload, so the stats do not separate the two forms.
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

  /**
   * Deletes all the given keys in one command and returns how many were actually removed. Missing
   * keys are skipped silently, so del("a", "b") with only a present returns 1. The server frees
   * the memory before replying, so deleting large values shows as a long usage time.
   */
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

  /**
   * Single-key form of del. It returns 0 or 1 and records under the same "del" label as the
   * varargs form.
   */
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

  /**
   * Returns the same count as del, but the server reclaims the memory of removed values in the
   * background. The measured time therefore stays short even when the values are large. A key that
   * does not exist is skipped and not counted.
   */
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

  /**
   * Single-key unlink. It returns 1 when the key existed and was unlinked, and 0 when it was
   * absent.
   */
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

  /**
   * Returns the server's name for the key's type, such as "string", "list", "set", "zset", "hash"
   * or "stream". A missing key gives "none" rather than null, so callers can compare strings
   * without a null check.
   */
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
   * Returns every key that matches the glob pattern, all in one reply. The server walks the whole
   * keyspace and serves no other command meanwhile, so the usage time grows with database size.
   * The scan methods further down page through the same keyspace by cursor instead. A pattern such
   * as "user:*" matches every key with that prefix.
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

  /**
   * Returns one existing key chosen at random, or null when the selected database holds no keys.
   */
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
   * Renames oldkey to newkey and replaces any value already stored at newkey. A missing oldkey
   * makes the server reply with an error, which is thrown here and counted under "rename". Any
   * expiry on oldkey moves to newkey with it.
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
   * Renames only when newkey does not exist yet. It returns 1 when the rename happened, and 0 when
   * newkey was already taken, in which case both keys stay as they were. A missing oldkey is an
   * error, as it is for rename.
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
   * Sets a time to live of seconds on the key. It returns 1 when the key exists and the timeout
   * was set, and 0 when the key is missing. A zero or negative value makes the key expire at once.
   * Calling it again replaces the earlier timeout.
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
   * Takes an absolute expiry in Unix seconds rather than a delta. A time already in the past
   * deletes the key at once. For example, expireAt(k, nowSeconds + 60) has the same effect as
   * expire(k, 60). The return value is 1 for an existing key and 0 for a missing one.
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
   * Returns the remaining lifetime in seconds. The result is -1 for a key without an expiry and -2
   * for a missing key. Callers must test for these negative values before using the result as a
   * duration.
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

  /**
   * Updates the last-access time of each given key without reading its value. It returns how many
   * of the keys exist, and duplicates are counted each time they appear.
   */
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

  /**
   * Single-key touch. It returns 1 when the key exists and 0 when it does not.
   */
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
   * Moves the key into another numbered database on the same server. It returns 1 on success. It
   * returns 0 and changes nothing when the key is missing here or the same key already exists in
   * the target database.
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
   * Writes the new value and returns the previous one in a single atomic step, so no other client
   * can change the key in between. The result is null when the key did not exist before. A
   * non-string value at the key is an error.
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

  /**
   * Returns one list entry per requested key, in request order. Each key that is missing or holds
   * a non-string gives null, so mget("a", "x", "b") with x absent returns [va, null, vb]. The list
   * size always equals the number of keys passed.
   */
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
   * Writes only when the key is absent. It returns 1 when this call created the key and 0 when the
   * key already existed, in which case the old value stays. When two callers race on one key,
   * exactly one of them sees 1.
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
   * Sets the value and a timeout in seconds in one atomic command, so the key is never stored
   * without its expiry. A seconds value of zero or less is rejected by the server, and the error
   * is thrown and counted under "setex".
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
   * Arguments alternate key, value, key, value. An odd count leaves the last key without a value,
   * and the server rejects the command. All pairs are written atomically and replace existing
   * values, so mset("a", "1", "b", "2") writes both keys or neither.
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
   * Writes all pairs only when none of the keys exist. It returns 1 when every pair was written,
   * and 0 when at least one key already existed, in which case nothing is written. This lets a
   * caller claim several keys together.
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
   * Subtracts decrement from the integer at key and returns the new value. A missing key counts as
   * 0, so decrBy(k, 5) on a new key stores and returns -5. A value that does not parse as a 64-bit
   * integer is a server error.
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

  /**
   * Same as decrBy with a decrement of 1. A missing key becomes -1.
   */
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

  /**
   * Adds increment to the integer at key and returns the result, with a missing key counting as 0.
   * A non-integer value, or a result outside the signed 64-bit range, makes the server reply with
   * an error instead of wrapping around.
   */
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
   * Adds a floating-point increment and returns the new value. The server stores the result as a
   * string, so incrByFloat(k, 0.1) on "10" stores "10.1" and returns 10.1. The increment can be
   * negative.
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

  /**
   * Adds 1 and returns the result, so three calls on a new key return 1, 2 and 3. This makes it
   * usable as a counter that several clients share.
   */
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

  /**
   * Appends value to the string at key, creating the key when it is missing, and returns the new
   * length in bytes. For example, appending "lo" to "hel" returns 5. The length counts bytes, not
   * characters, so multi-byte text gives larger numbers.
   */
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
   * Returns the part of the string from start to end, both inclusive, with negative indexes
   * counting from the end. substr(k, 0, -1) returns the whole value, and substr(k, 0, 2) on
   * "hello" returns "hel". Out-of-range indexes are clipped, so they give a shorter or empty
   * result rather than an error.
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

  /**
   * Sets one field of the hash, creating the hash if needed. It returns 1 when the field was new
   * and 0 when an existing field was overwritten. Both hset overloads record under "hset".
   */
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
   * Writes every map entry into the hash in one command and returns how many fields were new. For
   * example, a map of three fields where one already existed returns 2. An empty map leaves the
   * command without field arguments, and the server rejects it.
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
   * Returns the field's value, or null when either the hash or the field is missing. These two
   * cases cannot be told apart from the result alone.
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

  /**
   * Sets the field only when it is absent. A result of 1 means the value was written. A result of
   * 0 means the field already had a value, which is kept unchanged.
   */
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
   * Writes every map entry, like the map form of hset, but returns a status string instead of a
   * count of new fields. It records under its own label "hmset".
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
   * Returns values in the order of the requested fields, with null for each missing field. A
   * missing hash gives a list of nulls of the same length as the fields passed.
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

  /**
   * Adds value to the integer in the field and returns the result. A missing field counts as 0, so
   * hincrBy(h, "n", -3) on a new field stores and returns -3. A field whose content is not an
   * integer is a server error.
   */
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


	/**
	 * Returns directly from inside the try block. The finally block still runs after the Jedis
	 * call has returned, so the usage entry measures the call just as it does in methods that use
	 * a local variable. Adding 0.5 to a field holding "1" returns 1.5.
	 */
	public Double hincrByFloat(String key, String field, double value) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hincrByFloat(key, field, value);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hincrByFloat",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hincrByFloat",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns true when the field exists in the hash, and false when the field or the whole hash
	 * is missing.
	 */
	public Boolean hexists(String key, String field) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hexists(key, field);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hexists",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hexists",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Removes the listed fields and returns how many of them existed. When the last field goes,
	 * the server deletes the hash key itself, so a later type call returns "none".
	 */
	public Long hdel(String key, String... field) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hdel(key, field);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hdel",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hdel",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the number of fields in the hash, or 0 when the key is missing.
	 */
	public Long hlen(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hlen(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hlen",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hlen",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns all field names in a single reply, so the usage time grows with the size of the
	 * hash. The hscan methods below page through a hash instead.
	 */
	public Set<String> hkeys(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hkeys(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hkeys",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hkeys",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns all values without their field names. This is empty for a missing key.
	 */
	public List<String> hvals(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hvals(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hvals",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hvals",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns every field and value as a map. A missing key yields an empty map rather than null.
	 * Large hashes arrive in one reply, and the usage figure reflects that size.
	 */
	public Map<String, String> hgetAll(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hgetAll(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hgetAll",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hgetAll",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Appends the values at the tail in argument order and returns the list length afterwards.
	 * rpush(k, "a", "b") on an empty key returns 2, and the list then reads a, b.
	 */
	public Long rpush(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.rpush(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "rpush",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "rpush",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Pushes each value at the head in turn, which reverses their order. lpush(k, "a", "b") on an
	 * empty key leaves the list reading b, a, and returns 2.
	 */
	public Long lpush(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lpush(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lpush",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lpush",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the list length, or 0 for a missing key. A key of another type is a server error.
	 */
	public Long llen(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.llen(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "llen",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "llen",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the elements from start to end, both inclusive, with negative indexes counting from
	 * the tail. lrange(k, 0, -1) returns the whole list. Bounds past either end are clipped rather
	 * than rejected, so lrange(k, 5, 10) on a three-element list returns an empty list.
	 */
	public List<String> lrange(String key, long start, long end) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lrange(key, start, end);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lrange",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lrange",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Keeps only the elements from start to end, inclusive, and drops the rest. ltrim(k, 0, 99)
	 * caps a list at its first 100 elements. A range that selects nothing removes the key
	 * entirely.
	 */
	public String ltrim(String key, long start, long end) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.ltrim(key, start, end);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "ltrim",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "ltrim",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}

	}

	/**
	 * Returns the element at index, with negative indexes counting from the tail, so -1 is the
	 * last element. An index past either end gives null rather than an error.
	 */
	public String lindex(String key, long index) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lindex(key, index);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lindex",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lindex",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Overwrites the element at index. Unlike lindex, an index out of range or a missing key is a
	 * server error, which is thrown and counted under "lset".
	 */
	public String lset(String key, long index, String value) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lset(key, index, value);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lset",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lset",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Removes elements equal to value. A positive count scans from the head and stops after that
	 * many matches, a negative count scans from the tail, and 0 removes every match. For example,
	 * lrem(k, -1, "x") on x, y, x removes only the last x. It returns the number removed.
	 */
	public Long lrem(String key, long count, String value) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lrem(key, count, value);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lrem",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lrem",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Removes and returns the head element, or returns null when the list is empty or missing.
	 * Removing the last element deletes the key.
	 */
	public String lpop(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lpop(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lpop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lpop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}

	}

	/**
	 * Removes and returns the tail element, or returns null when there is none.
	 */
	public String rpop(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.rpop(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "rpop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "rpop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Atomically moves the tail element of the first list to the head of the second and returns
	 * that element. When both names are the same, the list rotates by one. An empty source gives
	 * null and changes nothing.
	 */
	public String rpoplpush(String stringKey, String stringKey2) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.rpoplpush(stringKey, stringKey2);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "rpoplpush",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "rpoplpush",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}

	}

	/**
	 * Adds the members and returns how many were not already present. Duplicates within one call
	 * count once, so sadd(k, "a", "a") on an empty set returns 1.
	 */
	public Long sadd(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sadd(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the whole set in one reply, empty for a missing key. The reply size drives the usage
	 * time, and sscan below pages through a set instead.
	 */
	public Set<String> smembers(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.smembers(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "smembers",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "smembers",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Removes the given members and returns how many were actually present. Removing the last
	 * member deletes the key.
	 */
	public Long srem(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.srem(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "srem",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "srem",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Removes and returns one random member, or returns null when the set is empty or missing.
	 */
	public String spop(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.spop(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "spop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "spop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Removes up to count random members. Fewer come back when the set is smaller, so spop(k, 5)
	 * on a set of three returns all three and deletes the key. It shares the "spop" label with the
	 * single-member form.
	 */
	public Set<String> spop(String key, long count) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.spop(key, count);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "spop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "spop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Atomically moves member from srckey to dstkey. The result is 1 when the member was moved and
	 * 0 when it was not in the source, in which case neither set changes.
	 */
	public Long smove(String srckey, String dstkey, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.smove(srckey, dstkey, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "smove",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "smove",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the number of members, or 0 for a missing key.
	 */
	public Long scard(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.scard(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "scard",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "scard",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns true when member is in the set, and false when it is not or the key is missing.
	 */
	public Boolean sismember(String key, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sismember(key, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sismember",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sismember",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the members present in every listed set. A missing key acts as an empty set, so
	 * naming any missing key makes the result empty.
	 */
	public Set<String> sinter(String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sinter(keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sinter",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sinter",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Stores the intersection at dstkey, replacing what was there, and returns its size. An empty
	 * intersection removes dstkey instead of storing an empty set.
	 */
	public Long sinterstore(String dstkey, String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sinterstore(dstkey, keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sinterstore",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sinterstore",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns every member found in any of the listed sets, with each member appearing once.
	 * Missing keys contribute nothing.
	 */
	public Set<String> sunion(String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sunion(keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sunion",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sunion",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Stores the union at dstkey, overwriting any earlier value, and returns the number of members
	 * stored.
	 */
	public Long sunionstore(String dstkey, String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sunionstore(dstkey, keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sunionstore",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sunionstore",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the members of the first set that are in none of the later sets, so argument order
	 * matters. With a = {1, 2, 3} and b = {2}, sdiff(a, b) is {1, 3} while sdiff(b, a) is empty.
	 */
	public Set<String> sdiff(String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sdiff(keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sdiff",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sdiff",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Stores the difference at dstkey and returns its size. The first listed key is the base set,
	 * as in sdiff.
	 */
	public Long sdiffstore(String dstkey, String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sdiffstore(dstkey, keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sdiffstore",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sdiffstore",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns one random member without removing it, or null for an empty or missing set.
	 */
	public String srandmember(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.srandmember(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * A positive count returns up to count distinct members. A negative count may repeat members
	 * and returns exactly the absolute count. For example, srandmember(k, -5) on a two-member set
	 * still yields five entries, while srandmember(k, 5) yields two.
	 */
	public List<String> srandmember(String key, int count) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.srandmember(key, count);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Adds the member with the given score, or updates the score of an existing member. It returns
	 * 1 only when the member is new, so a pure score update returns 0. All four zadd overloads
	 * record under "zadd".
	 */
	public Long zadd(String key, double score, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, score, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * ZAddParams carries options such as adding only new members, updating only existing ones, or
	 * counting changed members. The changed-count option makes the result include score updates as
	 * well as new members, so the same call can return 0 without it and 1 with it.
	 */
	public Long zadd(String key, double score, String member, ZAddParams params) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, score, member, params);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Adds every map entry, member to score, in one command and returns how many members were new.
	 * An empty map leaves the command without arguments, and the server rejects it.
	 */
	public Long zadd(String key, Map<String, Double> scoreMembers) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, scoreMembers);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Map form with ZAddParams. The options apply to every entry of the map, so an update-only
	 * option skips the map's new members and updates the rest.
	 */
	public Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, scoreMembers, params);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Returns the members whose rank, in ascending score order, lies from start to end inclusive.
	 * zrange(k, 0, 0) gives the lowest-scored member and zrange(k, -1, -1) the highest.
	 * Out-of-range indexes are clipped.
	 */
	public Set<String> zrange(String key, long start, long end) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zrange(key, start, end);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrange",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrange",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Removes the given members and returns how many of them existed.
	 */
	public Long zrem(String key, String... member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zrem(key, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrem",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrem",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Adds score to the member's score, creating the member at that score when absent, and returns
	 * the new score. zincrby(k, 2.5, "m") on m at 1.0 returns 3.5. A negative score lowers the
	 * member's score.
	 */
	public Double zincrby(String key, double score, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zincrby(key, score, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zincrby",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zincrby",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}


    /**
     * ZIncrByParams carries conditions such as updating only existing members or only new ones.
     * When a condition blocks the change, the server replies with nil. Jedis then returns null,
     * which the method hands back to the caller unchanged, so callers using conditions must test
     * for null.
     */
    public Double zincrby(String key, double score, String member, ZIncrByParams zIncrByParams)
    {
        long currtime = System.currentTimeMillis();
        Double result = null;
        try
        {
            result = jedis.zincrby(key, score, member, zIncrByParams);
        }
        catch (Exception e)
        {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zincrby", DC.getServertype(), e.getMessage(), 1);
            throw e;
        }
        finally
        {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zincrby", DC.getServertype(), System.currentTimeMillis() - currtime, 1);
        }
        return result;
    }
    /**
     * Returns the member's 0-based position in ascending score order, or null when the member or
     * the key is missing. Members with equal scores are ordered lexicographically by the server.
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
     * Returns the member's rank in descending score order, so the highest score has rank 0. It
     * returns null when the member is absent.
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
     * Returns members by rank in descending score order. zrevrange(k, 0, 9) gives the ten
     * highest-scored members.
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
     * Covers the same rank range as zrange, but each Tuple carries the member together with its
     * score. This avoids a separate zscore call for each member.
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

    /**
     * Descending-order counterpart of zrangeWithScores. Each Tuple pairs a member with its score.
     */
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
     * Returns the number of members in the sorted set, or 0 for a missing key.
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
     * Returns the member's score, or null when the member or the key is missing.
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
     * Removes the member with the highest score and returns it together with that score. The read
     * and the removal happen as one server command.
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
     * Removes up to count of the highest-scored members and returns them with their scores. A set
     * smaller than count gives fewer entries. It shares the "zpopmax" label with the single form.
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
     * Removes the member with the lowest score and returns it with its score, in one server
     * command.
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
     * Removes up to count of the lowest-scored members. For example, zpopmin(k, 2) on scores 1, 5
     * and 9 removes and returns the members scored 1 and 5.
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
     * Marks keys so that a later transaction on the same connection aborts at exec if any of them
     * changed in between. multi() below uses the same connection field, so watching through this
     * wrapper and then calling its multi() keeps both on one connection. The reply is a status
     * string.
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
     * Returns the list, set or sorted-set elements sorted numerically in ascending order. An
     * element that is not a number makes the server reply with an error unless alphabetic sorting
     * is requested through the SortingParams overload. All four sort overloads record under
     * "sort".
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
     * SortingParams can add alphabetic or descending order, a LIMIT window, and BY and GET
     * patterns that sort by or fetch other keys. The sorted elements come back without changing
     * the source key.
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
     * Blocks for up to timeout seconds until one of the lists has an element. It then pops the
     * head and returns a pair of list name and element. A timeout of 0 waits without limit. The
     * usage entry includes the waiting time, so a long idle wait shows up as a slow blpop in the
     * stats.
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
     * Takes the keys and the timeout in one array, with the timeout as the last string. For
     * example, blpop("q1", "q2", "5") waits up to five seconds on q1 and q2. A call without the
     * trailing timeout hands the server a key name in its place.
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
     * Varargs form of brpop with the timeout as the last string, as in blpop above. It pops from
     * the tail instead of the head.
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
     * Sorts as sort does, but stores the result as a list at dstkey and returns its length instead
     * of the elements. Any earlier value at dstkey is replaced.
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
     * Stores the default numeric sort of key at dstkey and returns the stored length.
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
     * Blocks for up to timeout seconds and pops the tail element of the first non-empty list,
     * returning the list name and the element. As with blpop, the wait counts in the usage time.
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
     * Counts the members whose score lies between min and max, both inclusive. zcount(k, 1, 3) on
     * scores 1, 2, 3 and 4 returns 3.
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
     * String bounds allow exclusive limits and infinities, written as "(" before a number or as
     * "-inf" and "+inf". zcount(k, "(1", "+inf") counts every score above 1. Both zcount overloads
     * share the "zcount" label.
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
     * Returns the members with scores from min to max inclusive, in ascending score order.
     * Swapping min and max gives an empty result, not an error.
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
     * Same as the numeric form, but the bounds may use "(" for exclusive limits and "-inf" or
     * "+inf" for open ends.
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
     * offset skips that many matches and count caps the number returned. For example, offset 10
     * and count 10 give the second page of ten. Each page is a separate server call with its own
     * usage entry.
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
     * String-bound form with an offset and a count, combining exclusive or infinite limits with
     * paging.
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
     * Returns the members in the score range together with their scores as Tuples, in ascending
     * order.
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

    /**
     * String-bound form with scores. "(5" excludes a score of exactly 5.
     */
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
     * Numeric range with scores, paged by offset and count.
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

    /**
     * String-bound range with scores, paged by offset and count.
     */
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
     * Takes max first and then min, the reverse of zrangeByScore, and returns members in
     * descending score order. Passing the bounds in ascending order gives an empty result rather
     * than an error.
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
     * String-bound descending form. zrevrangeByScore(k, "+inf", "(0") returns every member with a
     * positive score, highest first.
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
     * Descending numeric form with paging. Offset 0 and count 3 give the three highest scores
     * within the bounds.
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
     * Descending numeric range that returns members with their scores.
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

    /**
     * Descending numeric range with scores and paging, max before min.
     */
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
     * Descending string-bound range with scores and paging. Exclusive limits use "(".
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

    /**
     * Descending string-bound form with paging, returning members only. It records under
     * "zrevrangeByScore", like the other forms without scores.
     */
    public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
        long startTime = System.currentTimeMillis();
        Set<String> res;
        try{
            res = jedis.zrevrangeByScore(key, max, min, offset, count);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrevrangeByScore", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
        return res;
    }

    /**
     * Descending string-bound range with scores and no paging, recorded under
     * "zrevrangeByScoreWithScores".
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

    /**
     * Removes the members ranked start to end inclusive, in ascending score order, and returns how
     * many were removed. zremrangeByRank(k, 0, -11) removes all but the ten highest scores.
     */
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

    /**
     * Removes the members whose score lies from start to end inclusive and returns the count
     * removed.
     */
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

    /**
     * String-bound form. zremrangeByScore(k, "-inf", "(100") removes every score below 100.
     */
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
     * Stores the union of the listed sorted sets at dstkey and returns its size. By default the
     * scores of a member found in several sets are summed, so a member scored 1 in one set and 2
     * in another is stored at 3.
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
     * ZParams supplies per-set weights and the aggregate function, sum, min or max. With weights 2
     * and 1 and the default sum, scores 1 and 2 combine to 4.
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
     * Stores at dstkey only the members present in every listed set, with summed scores, and
     * returns the resulting size. Any missing source set makes the result empty.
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

    /**
     * Intersection with ZParams weights and aggregate. With aggregate max, scores 1 and 2 give 2.
     */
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

    /**
     * Counts the members between two lexicographic bounds. Bounds are written "[a" for inclusive,
     * "(a" for exclusive, and "-" or "+" for the open ends. The ordering is meaningful when all
     * members share one score.
     */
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

    /**
     * Returns the members between lexicographic bounds in ascending order. zrangeByLex(k, "[a",
     * "(c") returns members starting with a or b.
     */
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
     * Lexicographic range with paging by offset and count.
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

    /**
     * Descending lexicographic range, with max before min. zrevrangeByLex(k, "+", "-") returns
     * every member in reverse order.
     */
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
     * Descending lexicographic range with paging.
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

    /**
     * Removes the members between two lexicographic bounds and returns how many were removed.
     */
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

    /**
     * Returns the length of the string value in bytes, or 0 for a missing key.
     */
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

    /**
     * Pushes at the head only when the list already exists. A missing key gives 0 and is not
     * created, so a list that was removed stays removed.
     */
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

    /**
     * Removes the key's expiry. It returns 1 when a timeout was removed, and 0 when there was none
     * or the key is missing.
     */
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

    /**
     * Tail-side counterpart of lpushx. It appends only to an existing list and returns 0
     * otherwise.
     */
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

    /**
     * Returns the given string exactly as the server sends it back. It serves as a round-trip
     * probe with a payload.
     */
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

    /**
     * Inserts value before or after the first element equal to pivot. It returns the new length,
     * -1 when pivot is not in the list, and 0 when the key is missing.
     */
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
     * Blocking form of rpoplpush. It waits up to timeout seconds for an element in source, then
     * moves it to the head of destination and returns it. The wait counts toward the usage time.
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
     * Sets the bit at offset and returns its previous value. The string grows with zero bytes as
     * needed, so setting offset 100 on a new key allocates 13 bytes, because bit 100 falls in byte
     * index 12.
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
     * String form of setbit, which sends the text as the bit value. The server accepts only "0" or
     * "1" and rejects anything else with an error.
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

    /**
     * Returns the bit at offset. Offsets beyond the string, and missing keys, read as false.
     */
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

    /**
     * Overwrites bytes starting at offset and returns the new length. A gap before offset is
     * filled with zero bytes, so setrange(k, 5, "ab") on a new key returns 7.
     */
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

    /**
     * Returns the bytes from startOffset to endOffset inclusive, with negative offsets counting
     * from the end. getrange(k, -3, -1) on "hello" returns "llo".
     */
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
     * Returns the position of the first bit equal to value, counting from 0 at the most
     * significant bit of the first byte. It returns -1 when no set bit is found while searching
     * for true.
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

    /**
     * BitPosParams limits the search to a range of byte indexes, not bit indexes. The returned
     * position is still counted from the start of the string.
     */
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
     * Returns the server settings whose names match the glob pattern, as a flat list of name,
     * value, name, value. The list length is therefore twice the number of matches.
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
     * Changes a server setting at run time and returns the status reply. An unknown parameter or
     * an invalid value is a server error, which is thrown and counted.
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
     * Blocks the calling thread while jedisPubSub receives messages. It returns only after every
     * channel is unsubscribed or the connection fails, so the usage entry records the whole
     * subscription, not one round trip. While subscribed, the connection accepts no other commands
     * from this wrapper.
     */
    public void subscribe(JedisPubSub jedisPubSub, String... channels) {
        long startTime = System.currentTimeMillis();
        try{
            jedis.subscribe(jedisPubSub, channels);
        } catch (Exception e) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "subscribe", DC.getServertype(), e.getMessage(), 1);
            throw e;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "subscribe", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
        }
    }

    /**
     * Sends message on channel and returns how many clients received it. A result of 0 means no
     * subscriber was listening, and the message is not kept.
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
     * Pattern form of subscribe: glob patterns such as "news.*" select the channels. The call
     * blocks the same way until all patterns are unsubscribed.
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
     * keyCount tells the server how many leading entries of params are keys, and the rest become
     * ARGV. For example, eval(s, 1, "k", "v") gives KEYS[1] = k and ARGV[1] = v. The runtime type
     * of the returned Object depends on what the script returns.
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
     * List form of eval, in which the key count is taken from the size of keys. All three eval
     * overloads record under "eval".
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
     * Runs a script with no keys and no arguments.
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
     * Runs a script already cached on the server by its SHA1 digest, so the script text is not
     * resent. If the cache lacks that digest, the server replies with an error, which is thrown
     * and counted under "evalsha". scriptLoad below fills the cache.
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
     * List form of evalsha, with keys and args passed as separate lists.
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

    /**
     * Varargs form of evalsha, where keyCount splits params into keys and arguments as in eval.
     */
    public Object evalsha(String sha1, int keyCount, String... params) {
        long time = System.currentTimeMillis();
        Object result;
        try {
            result = jedis.evalsha(sha1, keyCount, params);
            // Returning from inside try still runs the finally block after the result is assigned,
            // so the usage entry covers the full call here too.
            return result;
        } catch(Exception ex) {
            StatsDB.addData("redis_error", jedis.getClient().getHost(), "evalsha", DC.getServertype(),
                    ex.getMessage(), 1);
            throw ex;
        } finally {
            StatsDB.addData("redis_usage", jedis.getClient().getHost(), "evalsha", DC.getServertype(),
                    System.currentTimeMillis()-time, 1);
        }
    }

        /**
         * Returns true when the server's script cache holds the given digest.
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
         * Returns one Boolean per digest, in argument order, so scriptExists(a, b) with only b
         * cached returns [false, true].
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
         * Caches the script on the server without running it and returns its SHA1 digest, which
         * the evalsha methods take.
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
         * Returns the server's slow-log entries, newest first. These are commands that exceeded
         * the server's own time threshold.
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
         * Returns the number of entries in the slow log as a primitive long.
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
         * Returns at most entries slow-log records, newest first.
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
         * Returns the server's reference count for the value at key, or null when the key is
         * missing.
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

        /**
         * Returns the server's internal encoding name for the value at key, such as a compact or a
         * full representation, or null for a missing key.
         */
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

        /**
         * Returns how many seconds the key has gone without being read or written, or null for a
         * missing key.
         */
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
         * Counts the bits set to 1 in the whole string, and returns 0 for a missing key.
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
         * start and end are byte indexes, inclusive, not bit indexes. bitcount(k, 0, 0) counts
         * only the set bits in the first byte.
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
         * Combines the source strings bitwise into destKey and returns the length of the result,
         * which equals the longest source. Shorter sources count as padded with zero bytes. NOT
         * accepts only one source key.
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
         * Meaningful only when the connection points at a Sentinel process. It returns one map of
         * properties per monitored master.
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
         * Asks a Sentinel for the current address of the named master, returned as host and port.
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
         * Resets the Sentinel's state for masters whose names match the pattern and returns how
         * many were reset.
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

        /**
         * Returns one property map per replica of the named master, as a Sentinel sees them.
         */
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
         * Asks the Sentinel to start a failover for the named master without waiting for agreement
         * from other Sentinels.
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
         * Tells the Sentinel to start monitoring a master at ip and port under masterName. quorum
         * is how many Sentinels must agree that the master is down.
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

        /**
         * Makes the Sentinel stop monitoring the named master.
         */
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
         * Changes the Sentinel's settings for the named master, one setting per map entry.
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
         * Serializes the value at key into the server's internal format, or returns null for a
         * missing key. The bytes are meant for restore and restoreReplace.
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
         * Creates key from dump bytes with a ttl in milliseconds, where 0 means no expiry. It
         * fails with an error when the key already exists.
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
         * Same as restore, but it overwrites an existing key instead of failing.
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
         * Millisecond form of expire. pexpire(k, 1500) gives the key one and a half seconds to
         * live.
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
         * Millisecond form of expireAt, taking Unix time in milliseconds.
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
         * Remaining lifetime in milliseconds, with the same -1 and -2 meanings as ttl.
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
         * Sets the value with a timeout in milliseconds, in one atomic command.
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
         * Closes the client connection at the given ip:port address.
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
         * Returns the name set on this connection by clientSetname, or null when none was set.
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

        /**
         * Returns a text report of all client connections to the server, one line per client.
         */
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
         * Names this connection so that it can be recognized in clientList output.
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
         * Transfers key to another server: the target receives it and the key is deleted here.
         * timeout is in milliseconds. Only this connection's host goes into the stats, not the
         * target's.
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
         * Multi-key form of migrate. MigrateParams can keep the source copy or replace existing
         * keys at the target.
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
         * Returns one page of keys and the cursor for the next page. Start with "0" and stop when
         * the returned cursor is "0" again. A key may appear on more than one page, so callers
         * must tolerate duplicates. Each page gets its own usage entry.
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
         * ScanParams adds a MATCH pattern and a COUNT hint. The hint suggests a page size, but a
         * page may be smaller, larger or even empty before the cursor ends.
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
         * Cursor-based walk over one hash, returning field and value entries per page.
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
         * Hash scan with a MATCH pattern or COUNT hint. Matching is applied after fetching, so
         * pages can come back empty.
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
         * Cursor-based walk over one set's members.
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

	/**
	 * Set scan with ScanParams. As with scan, iteration ends when the cursor returns to "0".
	 */
	public ScanResult<String> sscan(final String key, final String cursor, final ScanParams params) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.sscan(key, cursor, params);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sscan", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sscan", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Cursor-based walk over a sorted set, returning members with their scores as Tuples.
	 */
	public ScanResult<Tuple> zscan(final String key, final String cursor) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.zscan(key, cursor);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zscan", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zscan", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Sorted-set scan with a MATCH pattern or COUNT hint.
	 */
	public ScanResult<Tuple> zscan(final String key, final String cursor, final ScanParams params) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.zscan(key, cursor, params);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zscan", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zscan", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the cluster's node table as text, one node per line, as seen by this node.
	 */
	public String clusterNodes() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterNodes();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterNodes", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterNodes", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Allows this connection to read from a replica node in cluster mode instead of being
	 * redirected to the master.
	 */
	public String readonly() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.readonly();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "readonly", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "readonly", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Tells this node to join the node at ip and port into the same cluster.
	 */
	public String clusterMeet(final String ip, final int port) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterMeet(ip, port);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterMeet", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterMeet", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Resets this node's cluster state. resetType chooses a soft or a hard reset.
	 */
	public String clusterReset(final ClusterReset resetType) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterReset(resetType);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterReset", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterReset", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Assigns the given hash slots to this node. A slot already assigned elsewhere is an error.
	 */
	public String clusterAddSlots(final int ... slots) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterAddSlots(slots);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterAddSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterAddSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Removes the given slots from this node's assignment.
	 */
	public String clusterDelSlots(final int ... slots) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterDelSlots(slots);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterDelSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterDelSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns cluster state and counters as text.
	 */
	public String clusterInfo() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterInfo();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterInfo", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterInfo", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns up to count key names stored in the given slot on this node.
	 */
	public List<String> clusterGetKeysInSlot(final int slot, final int count) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterGetKeysInSlot(slot, count);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterGetKeysInSlot", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterGetKeysInSlot", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Assigns slot to the node with nodeId, typically as the final step of moving a slot.
	 */
	public String clusterSetSlotNode(final int slot, final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotNode(slot, nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotNode", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotNode", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Marks slot as migrating from this node to nodeId.
	 */
	public String clusterSetSlotMigrating(final int slot, final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotMigrating(slot, nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotMigrating", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotMigrating", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Marks slot as importing into this node from nodeId.
	 */
	public String clusterSetSlotImporting(final int slot, final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotImporting(slot, nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotImporting", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotImporting", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Clears the migrating or importing state of slot.
	 */
	public String clusterSetSlotStable(final int slot) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotStable(slot);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotStable", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotStable", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Removes nodeId from this node's view of the cluster.
	 */
	public String clusterForget(final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterForget(nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterForget", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterForget", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Removes every slot assignment from this node.
	 */
	public String clusterFlushSlots() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterFlushSlots();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterFlushSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterFlushSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the hash slot, from 0 to 16383, that the key maps to. When the key has a brace hash
	 * tag such as "{user1}:a", only the part inside the braces counts, so "{user1}:a" and
	 * "{user1}:b" map to one slot.
	 */
	public Long clusterKeySlot(final String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterKeySlot(key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterKeySlot", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterKeySlot", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns how many keys this node holds in the given slot.
	 */
	public Long clusterCountKeysInSlot(final int slot) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterCountKeysInSlot(slot);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterCountKeysInSlot", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterCountKeysInSlot", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Forces this node to save its cluster configuration to disk.
	 */
	public String clusterSaveConfig() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSaveConfig();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSaveConfig", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSaveConfig", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Makes this node a replica of the master with nodeId.
	 */
	public String clusterReplicate(final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterReplicate(nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterReplicate", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterReplicate", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the node lines of the replicas of nodeId.
	 */
	public List<String> clusterSlaves(final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSlaves(nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSlaves", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSlaves", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Asks this replica to take over from its master.
	 */
	public String clusterFailover() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterFailover();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterFailover", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterFailover", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the slot-range-to-node mapping as nested raw lists, which the caller has to unpack.
	 */
	public List<Object> clusterSlots() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSlots();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Sent before a command on a slot being imported, so that this node accepts the command once.
	 */
	public String asking() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.asking();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "asking", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "asking", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the active channels that have subscribers and match the pattern.
	 */
	public List<String> pubsubChannels(String pattern) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pubsubChannels(pattern);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pubsubChannels", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pubsubChannels", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the number of pattern subscriptions across all clients.
	 */
	public Long pubsubNumPat() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pubsubNumPat();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pubsubNumPat", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pubsubNumPat", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the subscriber count per channel, as a map from channel name to count in string
	 * form.
	 */
	public Map<String, String> pubsubNumSub(String... channels) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pubsubNumSub(channels);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pubsubNumSub", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pubsubNumSub", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Adds no stats entry, unlike the command methods. Jedis hands the connection back to its pool
	 * when one was linked through setDataSource, and otherwise disconnects it. Either way, this
	 * wrapper should not be used after close.
	 */
	public void close() {
		jedis.close();
	}

	/**
	 * Links the connection to the pool that lent it, which is what lets close return it there. No
	 * server command is sent, so the usage entry measures only a local assignment and is normally
	 * 0.
	 */
	public void setDataSource(JedisPoolAbstract jedisPool) {
		long startTime = System.currentTimeMillis();
		try
		{
			jedis.setDataSource(jedisPool);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "setDataSource", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "setDataSource", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Adds elements to a HyperLogLog at key and returns 1 when its estimated cardinality changed,
	 * 0 otherwise.
	 */
	public Long pfadd(String key, String... elements) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfadd(key, elements);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfadd", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfadd", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the approximate number of distinct elements added to the HyperLogLog, as a primitive
	 * long.
	 */
	public long pfcount(String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfcount(key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfcount", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfcount", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * With several keys, estimates the cardinality of their union without storing it. An element
	 * seen in two of the keys is counted once.
	 */
	public long pfcount(String... keys) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfcount(keys);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfcount", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfcount", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Merges the source HyperLogLogs into destkey, so that a later pfcount on destkey estimates
	 * the union.
	 */
	public String pfmerge(String destkey, String... sourcekeys) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfmerge(destkey, sourcekeys);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfmerge", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfmerge", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Single-key blocking pop. A call such as blpop(5, "q") resolves here rather than to the
	 * varargs overload, and it waits up to five seconds.
	 */
	public List<String> blpop(int timeout, String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.blpop(timeout, key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "blpop", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "blpop", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Single-key blocking pop from the tail, with the same timeout meaning as blpop.
	 */
	public List<String> brpop(int timeout, String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.brpop(timeout, key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "brpop", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "brpop", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Longitude comes before latitude. Swapping them stores a different point, or fails when the
	 * value falls outside the server's accepted range.
	 */
	public Long geoadd(String key, double longitude, double latitude, String member) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geoadd(key, longitude, latitude, member);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geoadd", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geoadd", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Adds every map entry, member to GeoCoordinate, and returns how many members were new.
	 */
	public Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geoadd(key, memberCoordinateMap);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geoadd", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geoadd", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Returns the distance between two members in metres, or null when either member is missing.
	 */
	public Double geodist(String key, String member1, String member2) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geodist(key, member1, member2);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geodist", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geodist", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Same as geodist, but the distance is in the given unit, such as kilometres or miles.
	 */
	public Double geodist(String key, String member1, String member2, GeoUnit unit) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geodist(key, member1, member2, unit);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geodist", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geodist", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}


    /**
     * Returns a geohash string per member, in argument order, with null for members not found.
     */
    public java.util.List<java.lang.String> geohash(java.lang.String key, java.lang.String... members) {
        long startTime = System.currentTimeMillis();
        List<String> val;
        try {
            val = this.jedis.geohash(key, members);
        } catch (Exception exc) {
            StatsDB.addData("redis_error", this.jedis.getClient().getHost(), "geohash", DC.getServertype(), exc.getMessage(), 1);
            throw exc;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "geohash", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
        return val;
    }

    /**
     * Returns the stored coordinates per member, in argument order, with null for members not
     * found.
     */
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
     * Returns the members within radius of the given point, in unit. This form can also store
     * results when parameters ask for it.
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
     * Read-only variant of georadius, which never stores results and so can run on a replica. It
     * records under its own label.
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
     * GeoRadiusParam can add distances, coordinates, sorting and a count limit to each response.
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

    /**
     * Read-only georadius with GeoRadiusParam options.
     */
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

    /**
     * Like georadius, but centred on an existing member instead of a point. A missing member is a
     * server error.
     */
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

    /**
     * Read-only variant of georadiusByMember.
     */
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

    /**
     * Member-centred radius search with GeoRadiusParam options.
     */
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

    /**
     * Read-only member-centred search with options.
     */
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
     * Loads a server module from the given path on the server's file system.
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

    /**
     * Unloads the module with the given name.
     */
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

    /**
     * Lists the modules loaded on the server.
     */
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

    /**
     * Runs BITFIELD sub-commands passed as raw strings and returns one Long per sub-command that
     * yields a value.
     */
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

    /**
     * Returns the byte length of the field's value, or 0 when the field or the hash is missing.
     */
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

    /**
     * Returns the server's memory analysis report as text.
     */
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

    /**
     * Appends an entry with the fields in hash to the stream and returns the ID used. Passing
     * StreamEntryID.NEW_ENTRY lets the server assign the next ID. An explicit ID not greater than
     * the stream's last ID is an error.
     */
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
     * maxLen caps the stream length after the add. With approximateLength true, the server may
     * keep somewhat more entries in exchange for cheaper trimming.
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

    /**
     * Returns the number of entries in the stream, or 0 for a missing key.
     */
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

    /**
     * Returns the entries with IDs from start to end inclusive, at most count of them, in
     * ascending ID order.
     */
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
     * Takes end before start and returns entries in descending ID order, at most count of them.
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
     * Marks entries as processed for group, removing them from its pending list, and returns how
     * many were acknowledged. IDs not pending are not counted.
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

    /**
     * makeStream creates an empty stream when the key is missing; without it, a missing key is an
     * error. Creating a group that already exists is also an error. id sets where the group starts
     * reading.
     */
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

    /**
     * Moves the group's last-delivered position to id, so that later reads start after it.
     */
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

    /**
     * Deletes the consumer group and its pending list, and returns the number of groups removed.
     */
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

    /**
     * Deletes the given entries from the stream and returns how many existed.
     */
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
     * Trims the stream to maxLen entries, dropping the oldest, and returns the number removed.
     * With approximate set, the trim may stop short.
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

    /**
     * Returns pending entries of groupname between start and end, at most count. consumername
     * narrows the list to one consumer.
     */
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
     * Transfers ownership of pending entries idle for at least minIdleTime milliseconds to
     * consumername, and returns the claimed entries. newIdleTime, retries and force adjust the
     * claimed entries' metadata.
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
     * Sends an arbitrary command with string arguments and returns the raw reply object. All such
     * calls share the label "sendCommand", whatever the command, so the stats cannot tell them
     * apart.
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

    /**
     * Returns the server's full INFO report as text.
     */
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
     * Returns only the named INFO section, such as "memory" or "replication".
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

    /**
     * Empties the server's slow log.
     */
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
     * Deletes every key in the database currently selected on this connection.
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
     * Measures only the creation of the Pipeline. Commands queued on it, and the later sync, go
     * straight through Jedis, so they add no stats in this class.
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
     * Starts a transaction and returns the Transaction object. As with pipelined, its queued
     * commands and exec are not measured here. Keys watched through watch on this wrapper are
     * checked at that exec, because both use the same connection.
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
     * Hands out the wrapped connection itself. The usage entry is written after the return value
     * is computed and measures almost nothing. Commands later issued directly on the returned
     * object add no stats from this class.
     */
    public Jedis getJedis() {
        long startTime = System.currentTimeMillis();
        try {
            return jedis;
        } finally {
            StatsDB.addData("redis_usage", this.jedis.getClient().getHost(), "getJedis", DC.getServertype(), System.currentTimeMillis() - startTime, 1);

        }
    }

    /**
     * Returns the same connection as getJedis, to subclasses and classes in this package only, and
     * adds no stats entry at all.
     */
    protected Jedis getJResource() {
        return this.jedis;
    }
}
