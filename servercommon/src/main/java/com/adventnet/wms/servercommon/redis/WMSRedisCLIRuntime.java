/*
 * Serves command-line actions on Redis connection pools: getInfo chooses one action by which key
 * is present in the params table, and falls back to a health and pool-statistics report. Each
 * action reads the pool name from "poolName" and resolves it through
 * WMSRedisConnectionPoolHandler, either as a cluster configuration object, as a pool, or as both.
 * Every response is a Hashtable whose "_ADD_CLI_RENDER_TYPE" entry tells the renderer to show it
 * as json, ordered_json, html or table. Connections borrowed from a pool are closed in finally
 * blocks, and a missing or unknown pool name is reported through returnErrorResult.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.util.Slowlog;

/**
 * getInfo is the overridden entry point. The other members are helpers reached from it, and
 * redisInfo and redisSlowLogs are also public static, so they can be called directly with the same
 * params table.
 */
public class WMSRedisCLIRuntime extends WmsRuntime {
    private static final Logger LOGGER = Logger.getLogger(WMSRedisCLIRuntime.class.getName());

    /**
     * Allow-list of WMSJedis method names that queryFromRedis may invoke by reflection. The match
     * is case-sensitive, so "hgetAll" is accepted and "hgetall" is rejected.
     */
    private static final ArrayList<String> SUPPORTED_METHODS = CommonUtil.split("get,hget,mget,hmget,hgetAll,getrange");

    /**
     * Section names accepted by the info action. The user's value is lowercased before it is
     * checked against this list.
     */
    private static final ArrayList<String> SUPPORTED_INFO_PARAMS = CommonUtil.split("server,clients,memory,persistence,stats,replication,cpu," +
            "commandstats,latencystats,cluster,keyspace,modules,errorstats,all,everything");

    /**
     * Codes passed to returnErrorResult. Any other code yields a table holding only the
     * render-type entry.
     */
    private static final int POOLNAME_EMPTY = 1;

    private static final int POOL_NOT_FOUND = 2;

    /**
     * With a pool name, this returns that pool's table unchanged. Without one, it merges the table
     * of every pool in the cluster map into one result keyed by pool name.
     */
    private static Hashtable<String, Object> viewRedisClusterConf(Hashtable params) {
        String poolName = (String) params.get("poolName");
        Hashtable<String, Object> result = new Hashtable<>();

        result.put("_ADD_CLI_RENDER_TYPE", "ordered_json");

        if(!CommonUtil.isEmpty(poolName)){
            return viewRedisClusterConfig(poolName);
        } else {
            for(String pName : WMSRedisConnectionPoolHandler.getWMSRedisClusterMap().keySet()){
                Hashtable<String, Object> resultObj = viewRedisClusterConfig(pName);
                // Each per-pool table carries its own render-type entry. It is dropped so that
                // only the pool-name entries are merged into the combined result.
                resultObj.remove("_ADD_CLI_RENDER_TYPE");
                result.putAll(resultObj);
            }

            // The render type entry is always present, so a result holding only that entry
            // means no pool was found.
            if(result.size() == 1){
                result.put("   Error   ", "   No Pools found   ");
                return result;
            }
        }
        return result;
    }

    /**
     * An unknown pool still gets an entry under its name, holding a message instead of the
     * configuration hash. Callers therefore always receive exactly one pool entry.
     */
    private static Hashtable<String, Object> viewRedisClusterConfig(String poolName) {
        WMSRedisCluster redisCluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterObj(poolName);
        Hashtable<String, Object> result = new Hashtable<>();

        result.put("_ADD_CLI_RENDER_TYPE", "ordered_json");
        if (redisCluster != null) {
            result.put(poolName, redisCluster.getHash());
        } else {
            result.put(poolName, "   Pool does not exists   ");
        }

        return result;
    }

    /**
     * Validation runs in order: pool name, then key and value, then the pool's presence in the
     * cluster map. Only then is a single setting changed on the WMSRedisCluster object. This
     * method does not call reInitialize; the reinit action is the one that does.
     */
    private Hashtable updateRedisConf(Hashtable params) {
        String poolName = (String) params.get("poolName");
        String key = (String) params.get("key");
        String value = (String) params.get("value");

        Hashtable<String, Object> result = new Hashtable<>();

        result.put("_ADD_CLI_RENDER_TYPE", "ordered_json");

        if(!(CommonUtil.isEmpty(poolName))){
            if(!(CommonUtil.isEmpty(key) || CommonUtil.isEmpty(value))){
                Map<String, WMSRedisCluster> poolVsRedisCluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterMap();
                if (poolVsRedisCluster.containsKey(poolName)) {
                    WMSRedisCluster wmsRedisCluster = poolVsRedisCluster.get(poolName);
                    try {
                        // Each key maps to one setter. Port, connection counts, idle limits, max
                        // wait and db_name are parsed as int, and the two eviction times are
                        // parsed as long. For example, key "port" with value "abc" throws
                        // NumberFormatException, which is caught below.
                        switch (key) {
                            case "port":
                                wmsRedisCluster.setPort(Integer.parseInt(value));
                                break;
                            case "no_of_connections":
                                wmsRedisCluster.setNoOfConnections(Integer.parseInt(value));
                                break;
                            case "max_wait_millis":
                                wmsRedisCluster.setMaxWaitMillis(Integer.parseInt(value));
                                break;
                            case "min_idle_connection":
                                wmsRedisCluster.setMinIdleConn(Integer.parseInt(value));
                                break;
                            case "max_idle_connection":
                                wmsRedisCluster.setMaxIdleConn(Integer.parseInt(value));
                                break;
                            case "time_bet_evict_runs":
                                wmsRedisCluster.setTimeBetweenEvictionRunsMillis(Long.parseLong(value));
                                break;
                            case "min_evict_idle_time":
                                wmsRedisCluster.setMinEvictableIdleTimeMillis(Long.parseLong(value));
                                break;
                            case "db_name":
                                wmsRedisCluster.setDbName(Integer.parseInt(value));
                                break;
                            default:
                                result.put("   Error   ", "   Unknown key : " + key + "   ");
                                return result;
                        }
                        // The response is rebuilt from the cluster after the change, so it shows
                        // the stored values. An unknown key is reported as an error above.
                        result = viewRedisClusterConfig(poolName);
                        result.put("   Result   ", "   Updated Successfully   ");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "RedisRuntime --> [Exception][updateRedisConf][param : " + params + "]", e);
                        // On failure the error is stored under the pool name, next to the
                        // ordered_json render type, and no configuration is shown.
                        result.put(poolName, "   Exception Occurred   ");
                    }
                } else {
                    return returnErrorResult(POOL_NOT_FOUND);
                }
            } else {
                // An empty key or an empty value produces this error before the cluster map is
                // read at all.
                result.put("   Error   ", "   Key/Value is empty. Provide -k | -v   ");
            }
        } else {
            return returnErrorResult(POOLNAME_EMPTY);
        }
        return result;
    }

    /**
     * Passes the pool's cluster object to reInitialize, then reports the cluster's hash under the
     * name that the cluster itself returns. Any exception from reinitialization is logged and
     * reported as a generic error.
     */
    private Hashtable<String, Object> reInitRedis(Hashtable params) {
        String poolName = (String) params.get("poolName");
        Hashtable<String, Object> result = new Hashtable<>();

        result.put("_ADD_CLI_RENDER_TYPE", "ordered_json");

        if(!(CommonUtil.isEmpty(poolName))){
            WMSRedisCluster redisCluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterObj(poolName);
            if (redisCluster != null) {

                try {
                    WMSRedisConnectionPoolHandler.reInitialize(redisCluster);
                    result.put(redisCluster.getPoolName(), redisCluster.getHash());
                    result.put("   Result   ", "   ReInit Successfully   ");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "RedisRuntime --> [Exception][reInit][param : " + params + "]", e);
                    result.put("   Error   ", "   Exception occurred   ");
                }
            } else {
                return returnErrorResult(POOL_NOT_FOUND);
            }
        } else {
            return returnErrorResult(POOLNAME_EMPTY);
        }
        return result;
    }

    /**
     * Requires the method, class and key params. Class and key are comma-separated lists that are
     * paired by position. For example, method "hget", class "string,string" and key "users,42"
     * invoke hget("users","42"), and the result is stored under "hget(users,42)".
     */
    private static Hashtable<String, Object> queryFromRedis(Hashtable params){
        String poolName = (String) params.get("poolName");
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("_ADD_CLI_RENDER_TYPE", "json");

        if(!(CommonUtil.isEmpty(poolName))){
            if(!params.containsKey("method")){
                result.put("   Error   ", "   methodName is empty. Provide '-m'   ");
                return result;
            }
            if(!params.containsKey("class")){
                result.put("   Error   ", "   paramClass is empty. Provide '-c'   ");
                return result;
            }
            if(!params.containsKey("key")){
                result.put("   Error   ", "   paramKey is empty. Provide '-k'   ");
                return result;
            }
            // convertToClass silently drops names it does not know, so the two lists then differ
            // in length. For example, class "string,long" with key "a,b" gives one class and two
            // keys, which is reported as a mismatch.
            ArrayList<Class> paramClass = convertToClass(CommonUtil.split(params.get("class")+""));
            ArrayList<String> paramKey = CommonUtil.split(params.get("key")+"");
            if(paramClass.size() != paramKey.size()){
                result.put("   Param mismatch   ", "   class/key count mismatch   ");
                return result;
            }

            String methodName = String.valueOf(params.get("method"));

            // The method name is checked only after both lists are parsed. A rejected name returns
            // before any connection is borrowed.
            if(!SUPPORTED_METHODS.contains(methodName)){
                result.put("   Not Supported   ", SUPPORTED_METHODS + " are supported methods");
                return result;
            }
            // execute Method
            WMSJedis jedisInstance = null;
            try {
                // Any failure from here on is caught below and reported as a generic error. This
                // includes a signature that WMSJedis lacks, for which getMethod throws
                // NoSuchMethodException.
                jedisInstance = WMSRedisConnectionPoolHandler.getRedisConnection(WMSRedisConnectionPoolHandler.getWMSRedisClusterObj(poolName));
                // getMethod matches parameter types exactly. Boxed Integer or Float classes
                // therefore only find overloads declared with those boxed types, not with
                // primitive int or float.
                Method method = WMSJedis.class.getMethod(methodName, paramClass.toArray(new Class[0]));
                // The keys are converted to the given parameter classes before invocation.
                Object[] args = new Object[paramKey.size()];
                for (int i = 0; i < args.length; i++) {
                    if (paramClass.get(i) == Integer.class) {
                        args[i] = Integer.valueOf(paramKey.get(i));
                    } else if (paramClass.get(i) == Float.class) {
                        args[i] = Float.valueOf(paramKey.get(i));
                    } else {
                        args[i] = paramKey.get(i);
                    }
                }
                // The return value is stringified by concatenation, so a null result shows as
                // "null" and a collection shows through its toString.
                Object value = method.invoke(jedisInstance, args);
                result.put(methodName + "(" + String.join(",", paramKey) + ")", value + "");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "RedisRuntime --> [Exception][queryFromRedis][param : " + params + "]", e);
                result.put("   Error   ", "   Exception Occurred   ");
            } finally {
                // The connection is null if borrowing failed, so it is closed only when it was
                // obtained.
                if(jedisInstance != null){
                    jedisInstance.close();
                }
            }
        } else {
            return returnErrorResult(POOLNAME_EMPTY);
        }
        return result;
    }

    /**
     * Maps user type aliases, such as "str", "int" or "Float", to classes while keeping their
     * order. Names matching no case are skipped without any error.
     */
    private static ArrayList<Class> convertToClass(ArrayList<String> paramClassStrList){
        ArrayList<Class> paramClassList = new ArrayList<>();
        for (String paramClassStr: paramClassStrList) {
            switch (paramClassStr) {
                case "string":
                case "String":
                case "str":
                    paramClassList.add(String.class);
                    break;
                case "integer":
                case "Integer":
                case "int":
                    paramClassList.add(Integer.class);
                    break;
                case "float":
                case "Float":
                    paramClassList.add(Float.class);
                    break;
                default:
            }
        }
        return paramClassList;
    }

    /**
     * Refuses to run when _execlevel is "all". Otherwise it borrows a connection from the named
     * pool, runs INFO for the default sections or for one requested section, and returns the
     * output as an HTML table.
     */
    public static Hashtable<String, Object> redisInfo(Hashtable params) {
        boolean fromServerType = "all".equals(params.get("_execlevel"));
        if(fromServerType) {
            Hashtable<String, Object> resultMap = new Hashtable<>();
            resultMap.put("_ADD_CLI_RENDER_TYPE", "json");
            resultMap.put("Error", "Cannot execute this command in this path | Command can be executed inside an IP only.");
            return resultMap;
        }

        String poolName = (String) params.get("poolName");
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("_ADD_CLI_RENDER_TYPE", "html");
        if(!CommonUtil.isEmpty(poolName)){
        	WMSJedisPool wmsJedisPool = WMSRedisConnectionPoolHandler.getWMSJedisPoolObj(poolName);
        	if(wmsJedisPool == null) {
        		return returnErrorResult(POOL_NOT_FOUND);
        	}
            WMSJedis jedis =  wmsJedisPool.getWMSResource();
            try {
                // Lowercasing lets "Memory" match "memory". An empty value falls through to plain
                // INFO with the server's default sections.
                String info = ((String)params.get("info")).toLowerCase();
                if(CommonUtil.isEmpty(info)){
                    result.put("html", constructRedisInfoHTML(jedis.info()));
                } else {
                    // For an unsupported section no INFO call is made. The result is replaced by a
                    // json table listing every accepted section with a description, and the
                    // connection is still closed in finally.
                    if(!SUPPORTED_INFO_PARAMS.contains(info)){
                        result = new Hashtable<>();
                        result.put("_ADD_CLI_RENDER_TYPE", "json");
                        result.put("Unsupported params", info + " is unsupported params");
                        Hashtable<String, String> supportedCmds = new Hashtable<>();
                        supportedCmds.put("server", " General information about the Redis server");
                        supportedCmds.put("clients", " Client connections section");
                        supportedCmds.put("memory", " Memory consumption related information");
                        supportedCmds.put("persistence", " RDB and AOF related information");
                        supportedCmds.put("stats", " General statistics");
                        supportedCmds.put("replication", " Master/replica replication information");
                        supportedCmds.put("cpu", " CPU consumption statistics");
                        supportedCmds.put("commandstats", " Redis command statistics");
                        supportedCmds.put("latencystats", " Redis command latency percentile distribution statistics");
                        supportedCmds.put("cluster", " Redis Cluster section");
                        supportedCmds.put("keyspace", " Database related statistics");
                        supportedCmds.put("modules", " Module related sections");
                        supportedCmds.put("errorstats", " Redis error statistics");
                        supportedCmds.put("all", " Return all sections (excluding module generated ones)");
                        supportedCmds.put("everything", " Includes all and modules");
                        result.put("Supported params", supportedCmds);
                    } else {
                        result.put("html", constructRedisInfoHTML(jedis.info(info)));
                    }
                }
            } finally {
                jedis.close();
            }
        } else {
            return returnErrorResult(POOLNAME_EMPTY);
        }
        return result;
    }

    /**
     * Turns INFO text into a table with one header row and one body row. Each line containing "#"
     * starts a new column, and every later line becomes a paragraph in that column's cell. For
     * example, "# Server", "redis_version:7", "# Clients", "connected_clients:3" give the headers
     * Server and Clients, with one paragraph under each.
     */
    private static String constructRedisInfoHTML(String data){
        StringBuilder tHeader = new StringBuilder("<thead>\n<tr>");
        StringBuilder tBody = new StringBuilder("<tbody>\n<tr>");
        StringBuilder table = new StringBuilder("<body>\n<table border=\"1\" cellpadding=\"1\" cellspacing=\"1\" style=\"width:500px;vertical-align: top;\">\n");

        Scanner scanner = new Scanner(data);
        boolean newBody = true;
        while(scanner.hasNextLine()){
            String line = scanner.nextLine();
            if(line.contains("#")){
                // The first header opens the first cell with nothing to close. Every later header
                // first closes the cell that is still open.
                if (!newBody) {
                    tBody.append("</td>\n");
                } else {
                    newBody = false;
                }
                tHeader.append("<th scope=\"col\" style=\"text-align: center;padding: 6px 0px;\">\n")
                        .append(line.substring(2))
                        .append("</th>\n");
                tBody.append("<td style=\"padding: 14px;vertical-align: top;\">\n");
            } else {
                tBody.append("<p>").append(line).append("</p>\n");
            }
        }
        tHeader.append("\t</tr>\n</thead>\n");
        // Closes the last cell that is still open, along with the row and the body.
        tBody.append("</td>\n</tr>\n</tbody>\n");

        table.append(tBody).append(tHeader).append("</table>\n</body>\n");
        return table.toString();
    }

    /**
     * Uses the same exec-level guard as redisInfo. The "slowlogs" value sets how many entries are
     * returned: 10 by default, and a number is clamped to the range 1 to 100. For example, "500"
     * becomes 100, "0" becomes 1, and "x" keeps 10 because the parse exception is swallowed.
     */
    public static Hashtable<String, Object> redisSlowLogs(Hashtable params) {
        boolean fromServerType = "all".equals(params.get("_execlevel"));
        if(fromServerType) {
            Hashtable<String, Object> resultMap = new Hashtable<>();
            resultMap.put("_ADD_CLI_RENDER_TYPE", "json");
            resultMap.put("Error", "Cannot execute this command in this path | Command can be executed inside an IP only.");
            return resultMap;
        }

        String poolName = (String) params.get("poolName");
        String countStr = (String) params.get("slowlogs");
        int slowLogsCount = 10;

        if (!CommonUtil.isEmpty(countStr)) {
            try {
                slowLogsCount = Integer.parseInt(countStr);
                if(slowLogsCount < 1) {
                    slowLogsCount = 1;
                } else if(slowLogsCount > 100) {
                    slowLogsCount = 100;
                }
            } catch (Exception e) {
            }
        }
        Hashtable<String, Object> result = new Hashtable<>();
        if(!CommonUtil.isEmpty(poolName)){
        	WMSJedisPool wmsJedisPool = WMSRedisConnectionPoolHandler.getWMSJedisPoolObj(poolName);
        	if(wmsJedisPool == null) {
        		return returnErrorResult(POOL_NOT_FOUND);
        	}
            WMSJedis jedis = wmsJedisPool.getWMSResource();
            // The timezone is taken from the current time and built into the column name. The same
            // string is then used as the row key and in colNames, so the rows line up with their
            // column.
            String time = "time (" + WMSUtil.HumanReadable.getDate(System.currentTimeMillis(),"z") + ")";

            List<Hashtable<String, String>> rowList;
            try {
                // With "sort", every entry the server holds is fetched, ordered by execution time
                // from slowest to fastest, and cut to the count. Without it, the server is asked
                // for the count of most recent entries directly.
                if (params.containsKey("sort")) {
                    List<Slowlog> slowLogs = jedis.slowlogGet(jedis.slowlogLen());
                    Map<Long, List<Hashtable<String, String>>> execTimeMap = new TreeMap<>(Collections.reverseOrder());
                    for (Slowlog slowlog : slowLogs) {
                        Hashtable<String, String> row = new Hashtable<>();
                        row.put("id", String.valueOf(slowlog.getId()));
                        // Slow-log timestamps are in seconds, so they are multiplied by 1000 to
                        // give the milliseconds that getDate expects.
                        row.put(time, WMSUtil.HumanReadable.getDate(slowlog.getTimeStamp() * 1000L, "dd-MMM-yy HH:mm:ss"));
                        row.put("exec_time", String.valueOf(slowlog.getExecutionTime()));
                        row.put("args", HttpDataWraper.getString(slowlog.getArgs()));
                        execTimeMap.computeIfAbsent(slowlog.getExecutionTime(), k -> new ArrayList<>()).add(row);
                    }
                    // The TreeMap is keyed by execution time in descending order; entries with the
                    // same execution time are kept together in a list.
                    rowList = execTimeMap.values().stream().flatMap(List::stream).limit(slowLogsCount).collect(ArrayList::new, (m, e) -> m.add(e), ArrayList::addAll);
                } else {
                    rowList = new ArrayList<>();
                    List<Slowlog> slowLogs = jedis.slowlogGet(slowLogsCount);
                    for (Slowlog slowlog : slowLogs) {
                        Hashtable<String, String> row = new Hashtable<>();
                        row.put("id", String.valueOf(slowlog.getId()));
                        row.put(time, WMSUtil.HumanReadable.getDate(slowlog.getTimeStamp() * 1000L, "dd-MMM-yy HH:mm:ss"));
                        row.put("exec_time", String.valueOf(slowlog.getExecutionTime()));
                        row.put("args", HttpDataWraper.getString(slowlog.getArgs()));
                        rowList.add(row);
                    }
                }
            } finally {
                jedis.close();
            }
            // Column order follows the row keys, with the time column taking its timezone-bearing
            // name.
            result.put("colNames", Arrays.asList("id", time, "exec_time", "args"));
            result.put("rowValues", rowList);
            result.put("_ADD_CLI_RENDER_TYPE", "table");
        } else {
            return returnErrorResult(POOLNAME_EMPTY);
        }

        return result;
    }

    /**
     * Reports one pool when a name is given, and otherwise every pool in the Jedis pool map. Each
     * value is that pool's own status table.
     */
    private static Hashtable<String, Object> redisStatus(Hashtable params){
    	String poolName = (String) params.get("poolName");
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("_ADD_CLI_RENDER_TYPE", "json");
        if(!CommonUtil.isEmpty(poolName)){
            result.put(poolName, redisStatus(poolName));
        } else {
            for (String pName: WMSRedisConnectionPoolHandler.getWMSJedisPoolMap().keySet()) {
                result.put(pName, redisStatus(pName));
            }
        }
        return result;
    }

    /**
     * Needs both the cluster configuration and the pool for the name. The inner catch keeps a
     * failed borrow or ping from skipping the statistics, so a down server is still reported with
     * its pool counters.
     */
    private static Hashtable<String, Object> redisStatus(String poolName){
        WMSRedisCluster wmsRedisCluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterObj(poolName);
        WMSJedisPool wmsJedisPool = WMSRedisConnectionPoolHandler.getWMSJedisPoolObj(poolName);
        Hashtable<String, Object> result = new Hashtable<>();

        if(wmsRedisCluster != null && wmsJedisPool != null){
            try {
                try {
                    WMSJedis jedis = wmsJedisPool.getWMSResource();
                    try {
                        // Only the exact reply "PONG" counts as up. Any other reply is reported as
                        // DOWN without an exception.
                        if("PONG".equals(jedis.ping())){
                            result.put(" Health ", " UP ");
                        } else {
                            result.put(" Health ", " DOWN ");
                        }
                    } finally {
                        jedis.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "RedisRuntime --> [HealthCheckException][redisStatus][poolName : " + poolName + "]", ex);
                    result.put(" Health ", " DOWN (Exception) ");
                }

                // Combines the configured idle limits and db number from the cluster object with
                // live counters and borrow wait times read from the underlying JedisPool.
                JedisPool jedisPool = wmsJedisPool.getJedisPool();
                result.put(" maxIdle ", wmsRedisCluster.getMaxIdleConn());
                result.put(" minIdle ", wmsRedisCluster.getMinIdleConn());
                result.put(" numActive ", jedisPool.getNumActive());
                result.put(" numIdle ", jedisPool.getNumIdle());
                result.put(" numWaiters ", jedisPool.getNumWaiters());
                result.put(" maxBorrowWaitTime ", jedisPool.getMaxBorrowWaitTimeMillis());
                result.put(" meanBorrowWaitTime ", jedisPool.getMeanBorrowWaitTimeMillis());
                result.put(" dbName ", wmsRedisCluster.getDbName());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "RedisRuntime --> [Exception][redisStatus][poolName : " + poolName + "]", e);
                result.put(" Error ", " Exception Occurred ");
            }
        } else {
            result.put("   Error   ", "   PoolName ( " + poolName + " ) not found   ");
        }
        return result;
    }

    /**
     * Builds the json error response shared by actions that need a pool name or an existing pool.
     */
    private static Hashtable<String, Object> returnErrorResult(int type){
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("_ADD_CLI_RENDER_TYPE", "json");
        if(type == POOLNAME_EMPTY) {
            result.put("   Error   ", "   PoolName is empty. Provide '-pool'   ");
        } else if (type == POOL_NOT_FOUND) {
            result.put("   Error   ", "   Pool does not exists   ");
        }
        return result;
    }

    @Override
    public Hashtable getInfo(Hashtable params) {
        if (params.containsKey("view")) {
            return viewRedisClusterConf(params);
        } else if (params.containsKey("update")) {
            return updateRedisConf(params);
        } else if (params.containsKey("reinit")) {
            return reInitRedis(params);
        } else if (params.containsKey("info")) {
            return redisInfo(params);
        } else if (params.containsKey("slowlogs")) {
            return redisSlowLogs(params);
        } else if (params.containsKey("query")) {
            return queryFromRedis(params);
        }
        return redisStatus(params);
    }

}
