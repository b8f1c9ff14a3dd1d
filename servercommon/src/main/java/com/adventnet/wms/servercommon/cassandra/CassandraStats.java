/*
 * Collects per-query Cassandra statistics. Callers take a token from start, run the query, then
 * report through hit or hitFailure, and all of these lead into the ten-argument hit. That method
 * bumps in-process counters: a global total, a count per operation name and a CFStats per table
 * name. It forwards the event to the optional stats handler held by DatastaxManager. It then
 * re-derives the operation and table from the result set, prepared statement or query text before
 * writing usage, timing and error rows to StatsDB. getStats builds a Hashtable view of the
 * in-process counters and reset zeroes them.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.counters.RangeCounter;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.CoordinatorException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.exceptions.QueryValidationException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnsupportedFeatureException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.datastax.driver.core.querybuilder.BuiltStatement;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.Insert;
import com.datastax.driver.core.querybuilder.Select;
import com.datastax.driver.core.querybuilder.Update;
import com.datastax.driver.core.schemabuilder.Create;
import com.datastax.driver.core.schemabuilder.Drop;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CassandraStats{

    private static final Logger LOGGER = Logger.getLogger(CassandraStats.class.getName());

    /**
     * Count of every hit reported, success or failure; getStats exposes it and reset zeroes it.
     */
    private static AtomicLong total = new AtomicLong(0L);

    /**
     * Hit count per operation name exactly as callers pass it. It is volatile because reset swaps
     * in a new map rather than clearing this one, and readers must see the new reference.
     */
    private static volatile ConcurrentHashMap<String, AtomicLong> totalOps = new ConcurrentHashMap<>();

    /**
     * Per-table counters keyed by the caller-supplied table name; entries are never removed, and
     * reset only zeroes them.
     */
    private static ConcurrentHashMap<String, CFStats> cf = new ConcurrentHashMap<>();

    /**
     * Operation names used as counter keys and as the opr tag in StatsDB; getOperation maps query
     * kinds onto these, and every UPDATE maps to INCR.
     */
    public static final String PUT = "put";
    public static final String GET = "get";
    public static final String DEL = "del";
    public static final String INIT = "init";
    public static final String INCR = "incr";
    public static final String DROP = "drop";          // for dropping columnFamilies / Tables
    public static final String CREATE = "create";      // for creating columnFamilies / Tables
    public static final String UNKNOWN = "unknown";

    /**
     * Returns the stats handler's token for this operation, or null when no handler is set;
     * callers pass it back as the reference argument of hit or hitFailure, which hands it to
     * handleComplete.
     */
    public static Object start(String opr,String cfname){
        // DatastaxStatsHandler is user implementaion to handle stats
        if(DatastaxManager.getStatsHandler() != null) {
            return DatastaxManager.getStatsHandler().handleStart(cfname,opr);
        }
        return null;
    }
    /**
     * Success with nothing to parse: the StatsDB rows get UNKNOWN for table and operation, except
     * that a prepare keeps its operation name.
     */
    public static void hit(DatastaxSession dSession, String opr,String cfname,long startTime, Object reference){
        hit(dSession, opr, cfname, startTime, true, reference, null, null,null,null);
    }
    /**
     * Success with a result set, which supplies the address of the host that answered and usually
     * the table name through its column definitions.
     */
    public static void hit(DatastaxSession dSession, String opr,String cfname,long startTime,Object reference, ResultSet rs, Statement queryStatement){
        hit(dSession, opr,cfname,startTime,true,reference, rs, null,queryStatement,null);
    }
    /**
     * Success of a prepare call; the table name comes from the prepared statement's bind variables
     * or its query string.
     */
    public static void hit(DatastaxSession dSession, String opr,String cfname,long startTime,Object reference, PreparedStatement preparedStatement){
        hit(dSession, opr,cfname,startTime,true,reference, null, preparedStatement,null,null);
    }

    /**
     * Failure with no statement or exception: it is counted in memory and sent to the handler with
     * success false, but no error row is written because failException is null.
     */
    public static void hitFailure(DatastaxSession dSession, String opr,String cfname,long startTime,Object reference){
        hit(dSession, opr,cfname,startTime,false,reference, null,null,null,null);
    }

    /**
     * Failure of an executed statement; the exception picks the StatsDB error code and, for
     * coordinator errors, the host IP.
     */
    public static void hitFailure(DatastaxSession dSession, String opr,String cfname,long startTime,Object reference, Statement statement, Exception failException){
        hit(dSession, opr,cfname,startTime,false,reference, null,null,statement,failException);
    }
    /**
     * Failure of a prepare, or of a statement whose prepared form is known.
     */
    public static void hitFailure(DatastaxSession dSession, String opr,String cfname,long startTime,Object reference, PreparedStatement preparedStatement, Exception failException){
        hit(dSession, opr,cfname,startTime,false,reference, null, preparedStatement,null,failException);
    }

    private static String getOperation(Statement statement){
        return getOperation(statement, null);
    }

    private static String getOperation(PreparedStatement preparedStatement){
      return getOperation(null, preparedStatement);
    }

    /**
     * These overloads pass null for the sources they lack, so the five-argument form falls through
     * to the sources that were given.
     */
    private static String getCfName(ResultSet rs, Statement statement, String opr, String keyspace){
      return getCfName(rs, null, statement, opr, keyspace);
    }

    private static String getCfName(ResultSet rs, PreparedStatement preparedStatement, String opr, String keyspace){
      return getCfName(rs, preparedStatement, null, opr, keyspace);
    }

    private static String getCfName(PreparedStatement preparedStatement, String opr, String keyspace){
      return getCfName(null,preparedStatement,null,opr,keyspace);
    }

    private static String getCfName(Statement statement, String opr, String keyspace){
      return getCfName(null,null,statement,opr,keyspace);
    }


    /**
     * Maps a statement to one of the operation names. Query-builder statements and schema-builder
     * Create and Drop are classified by type. Anything else, including a null statement with a
     * prepared one, is classified by the first space-delimited word of its query text, matched
     * case-sensitively. An unlisted word such as lower-case select, a text with no space, or both
     * arguments null leaves UNKNOWN, and exceptions are logged, not thrown.
     */
    private static String getOperation(Statement statement, PreparedStatement preparedStatement){
        String opr = UNKNOWN;
        try{
            if(statement instanceof BuiltStatement){
                try{
                    // Select.Where and the other nested builder types are separate classes from
                    // the outer type, so statements extended with clauses or options are matched
                    // through them.
                    if(statement instanceof Select || statement instanceof Select.Where){
                        opr = GET;
                    }
                    else if(statement instanceof Insert || statement instanceof Insert.Options){
                        opr = PUT;
                    }
                    else if(statement instanceof Update || statement instanceof Update.Assignments ||  statement instanceof Update.Conditions ||  statement instanceof Update.IfExists ||  statement instanceof Update.Options ||  statement instanceof Update.Where ){
                        opr = INCR;
                    }
                    else if(statement instanceof Delete || statement instanceof Delete.Conditions ||  statement instanceof Delete.Options ||  statement instanceof Delete.Where ){
                        opr = DEL;
                    }
                }
                catch(Exception e){
                  LOGGER.warning("CASS_STATS --> Error while getting opr from query (BuiltStatement) --> "+e);
                }
            }
            else if(statement instanceof Create){
                opr = CREATE;
            }
            else if(statement instanceof Drop){
                opr = DROP;
            }
            else{
                String queryStr = null;
                int idx = 0;
                try{
                  if(statement != null){
                    queryStr = statement.toString();
                  }
                  else{
                    queryStr = preparedStatement.getQueryString();
                  }
                  // Example: "INSERT INTO ks.t ..." gives idx 6 and the word INSERT; with no space
                  // idx is -1 and substring throws into the catch below.
                  idx = queryStr.indexOf(" ");
                  String oprStr = queryStr.substring(0,idx);
                  switch(oprStr){
                    case "SELECT" : {
                        opr = GET;
                        break;
                    }
                    case "INSERT" : {
                        opr = PUT;
                        break;
                    }
                    case "DELETE" : {
                        opr = DEL;
                        break;
                    }
                    case "UPDATE" : {
                        opr = INCR;
                        break;
                    }
                    case "CREATE" : {
                        opr = CREATE;
                        break;
                    }
                    case "DROP" : {
                        opr = DROP;
                        break;
                    }
                  }
                }
                catch(Exception e){
                  LOGGER.warning("CASS_STATS --> Error while getting opr from query (string parsing) [endIdx: "+idx+"] --> "+e);
                }
            }
            return opr;
        }
        catch(Exception e){
            LOGGER.warning("CASS_STATS --> Error while getting opr from query --> "+e);
            return opr;
        }
    }

    /**
     * Finds the table name in order of preference: the table of the first result column, then the
     * table of the first bind variable, and otherwise a positional parse of the query text.
     * Returns UNKNOWN when nothing yields a name; on a parse error it returns whatever cfname held
     * when the error was thrown.
     */
    private static String getCfName(ResultSet rs, PreparedStatement preparedStatement, Statement statement, String opr, String keyspace){
        String cfname = UNKNOWN;
        if(rs != null && rs.getColumnDefinitions().size() > 0){
            cfname = rs.getColumnDefinitions().getTable(0);
        }
        else if(preparedStatement != null && preparedStatement.getVariables().size() > 0){
            cfname = preparedStatement.getVariables().getTable(0);
        }
        else{
          int idx = 0, endIdx = 0, checkDotIdx = 0;
          String queryStr = null;
          try{
            String keyspaceFromStatement;
            // This branch reads from statement, not from rs, so it is taken only when a statement
            // is given. Otherwise the prepared statement below supplies the query text.
            if(rs != null && statement != null){
              keyspaceFromStatement = statement.getKeyspace();
              queryStr = statement.toString();
            }
            else if(preparedStatement != null){
              keyspaceFromStatement = preparedStatement.getQueryKeyspace();
              queryStr = preparedStatement.getQueryString();
            }
            else{
              keyspaceFromStatement = statement.getKeyspace();
              queryStr = statement.toString();
            }

            // A prepare carries no query kind of its own, so the kind is read from the statement
            // first, letting the switch below pick a start offset.
            if(opr.equals(QueryExecutor.Operation.PREPARE.value())){
              opr = getOperation(statement, preparedStatement);
            }

            switch(opr){        // positional string parse
              case GET:         // eg: SELECT * FROM "anamolyDB_dev"."SingleStateFailureAnalysis" WHERE key=? ;
                  // Searching from 7 skips "SELECT ", and adding 6 skips " FROM ", so idx lands on
                  // the first character of the name; without " FROM " idx stays -1.
                  idx = queryStr.indexOf(" FROM ",7) ;
                  if(idx > 0){
                    idx+=6;
                  }
                  break;

              case PUT:         // eg: INSERT INTO "anamolyDB_dev"."SingleStateFailureAnalysis" (key, ) VALUES (?, );
                  // 12 is the length of "INSERT INTO ", so idx points at the table name.
                  idx = 12;
                  break;
              case DEL:         //eg: DELETE FROM "anamolyDB_dev"."SingleStateFailureAnalysis" WHERE key=? ;
                  // Same as GET, searching past "DELETE".
                  idx = queryStr.indexOf(" FROM ", 6) ;

                  if(idx > 0){
                    idx+=6;
                  }
                  break;
              case INCR:        //eg: UPDATE "anamolyDB_dev"."SingleStateFailureAnalysis" SET oldState=oldState+1 ,latestResultID=? WHERE key=? ;
                  // 7 is the length of "UPDATE ".
                  idx = 7 ;
                  break;
              case CREATE :     //eg: 1. CREATE TABLE "update_dev"."node_statistics"( host varchar,orgid varchar,account_id varchar,node_id varchar,master varchar,serverhost varchar,node_name varchar,PRIMARY KEY (host, orgid)). 
                                //    2. CREATE TABLE IF NOT EXISTS "wmsBackUpDB"."adventnet-orgs" (key text, column1 text, column2 text, value text,PRIMARY KEY ((key), column1, column2));
                                //    3. CREATE TABLE IF NOT EXISTS "appmanager_dev".myTable ("MODULEID" varchar,"TENANTID" varchar,"LAYOUTID" bigint,"PROPERTYID" varchar,"VALUE" blob,PRIMARY KEY ("MODULEID", "TENANTID", "LAYOUTID", "PROPERTYID"));
                                //    4. CREATE TABLE "appmanager_dev".myTable ("MODULEID" varchar,"TENANTID" varchar,"LAYOUTID" bigint,"PROPERTYID" varchar,"VALUE" blob,PRIMARY KEY ("MODULEID", "TENANTID", "LAYOUTID", "PROPERTYID"));
                                // 4 cases are handled.
                {  queryStr = queryStr.trim();
                  // Newlines and tabs are stripped so a multi-line CREATE can still match the
                  // single-space markers searched below.
                  queryStr = queryStr.replaceAll("\\n","");
                  queryStr = queryStr.replaceAll("\\t","");
                  // 7 skips " TABLE " and 14 more skip "IF NOT EXISTS "; in example 2, idx is
                  // 6+7+14 = 27, the quote opening "wmsBackUpDB".
                  boolean containsNotExistCondition = queryStr.contains(" IF NOT EXISTS ");
                  idx = queryStr.indexOf(" TABLE ", 6);
                  if( idx > 0 ){
                    idx += 7;
                    if(containsNotExistCondition){
                      idx += 14;
                    }
                  }
                  break;
                }
              case DROP : {     // eg: DROP TABLE IF EXISTS "gales_dev"."Alerts";
                queryStr = queryStr.trim();
                // 7 skips " TABLE " and 10 more skip "IF EXISTS "; for DROP TABLE IF EXISTS
                // "gales_dev"."Alerts"; idx is 4+7+10 = 21, the quote opening the keyspace.
                boolean containsExistCondition = queryStr.contains(" IF EXISTS ");
                idx = queryStr.indexOf(" TABLE ", 4);
                if (idx > 0) {
                    idx += 7;
                    if (containsExistCondition) {
                        idx += 10;
                    }
                }
                break;
              }
            }
            if(DROP.equals(opr) && idx != 0){ // drop statement ends with the table name, so take the rest of the string, less any trailing ';'
              endIdx = queryStr.endsWith(";") ? queryStr.length()-1 : queryStr.length();
            }
            else if(CREATE.equals(opr) && idx != 0){
                // For CREATE, the name runs up to the column list. In the examples,
                // "node_statistics"( ends at the '('. In example 2 the '(' is preceded by a space,
                // so the slice keeps a trailing space, which is trimmed off below.
                endIdx = queryStr.indexOf("(");
            }
            else{
              // Other kinds end the name at the next space after idx; for INSERT INTO "ks"."t"
              // (key) that is the space before the column list.
              endIdx = queryStr.indexOf(" ",idx);
              if(endIdx < 0){
                endIdx = queryStr.length()-1;
              }
            }
            // At this point cfname may still carry a keyspace prefix, as in "gales_dev"."Alerts".
            cfname = queryStr.substring(idx, endIdx).trim();

            // checkDotIdx is where a dot would follow the keyspace prefix; the statement's own
            // keyspace is used before the session keyspace passed in.
            if(keyspaceFromStatement != null){
              checkDotIdx = keyspaceFromStatement.length();
            }
            else if(keyspace != null){
              checkDotIdx = keyspace.length()-1;
              if(keyspace.charAt(0) == '"'){
                checkDotIdx+=3;
              }
            }

            // If that position holds no dot, the first dot anywhere is used instead. Example: with
            // session keyspace gales_dev, checkDotIdx is 8, character 8 of "gales_dev"."Alerts" is
            // e, the first dot is at 11, and cfname becomes "Alerts" with its quotes. With no dot,
            // indexOf gives -1 and the name is kept whole.
            if(cfname.length() > checkDotIdx){            //TODO : consider keyspace name with . and rare cases like " symbol in cfname
              if(cfname.charAt(checkDotIdx) != '.'){
                checkDotIdx = cfname.indexOf(".");
              }
              if(checkDotIdx > 0){
                cfname = cfname.substring(checkDotIdx + 1);
              }
            }
            // Assumes the name ends with the matching quote. A trailing ';' left from
            // slicing would remove the wrong character. An empty cfname makes charAt throw, and
            // that is logged.
            if(cfname.charAt(0) == '"'){
              cfname = cfname.substring(1,cfname.length()-1);
            }

            // Tab, line feed and carriage return are each replaced by the NUL character rather
            // than removed, so the length of the name does not change.
            cfname = cfname.replace((char)9, (char)0);
            cfname = cfname.replace((char)10, (char)0);
            cfname = cfname.replace((char)13, (char)0);
        }
        catch(Exception e){
            LOGGER.warning("CASS_STATS --> Error while getting cfname [opr: "+opr+"][startIdx: "+idx+"][endIdx: "+endIdx+"][checkDotIdx: "+checkDotIdx+"][cfname: "+cfname+"] --> "+e);
        }
}
return cfname;
}

    /**
     * Counts one error under the Cassandra module code, choosing the code by exception type, then
     * writes a cassandradberror row tagged with the exception's simple class name. The specific
     * driver exceptions are tested before QueryValidationException and QueryExecutionException,
     * their parent types in the driver, so each keeps its own code. Anything else counts as
     * unhandled.
     */
    private static void recordErrorInStatsDB(Exception e, String cluster, String keyspace, String cfname, String ip, String opr){
      if(e instanceof NoHostAvailableException){
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.NO_HOST_AVAILABLE_EXCEPTION.getErrorCode(),1L);
      }
      else if(e instanceof InvalidQueryException){
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.INVALID_QUERY_EXCEPTION.getErrorCode(),1L);
      }
      else if(e instanceof WriteTimeoutException){
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.WRITE_TIMEOUT.getErrorCode(),1L);
      }
      else if(e instanceof ReadTimeoutException){
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.READ_TIMEOUT.getErrorCode(),1L);
      }
      else if(e instanceof UnsupportedFeatureException){
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.UNSUPPORTED_FEATURE_IN_PROTOCOL_VERSION.getErrorCode(),1L);
      }
      else if(e instanceof QueryValidationException){
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.QUERY_VALIDATION_EXCEPTION.getErrorCode(),1L);
      }
      else if(e instanceof QueryExecutionException){
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.QUERY_EXECUTION_EXCEPTION.getErrorCode(),1L);
      }
      else{
        StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.UNHANDLED_EXCEPTION.getErrorCode(),1L);
      }
      StatsDB.addData("cassandradberror", cluster, keyspace, cfname, ip, DC.getServertype(), opr, e.getClass().getSimpleName(),1);
    }

    /**
     * Central recorder behind every public hit and hitFailure. The in-memory counters and the
     * stats handler use opr and cfname exactly as passed, while the StatsDB rows use values
     * re-derived from rs, preparedStatement or statement. A negative duration is clamped to zero
     * only inside CFStats, not in the StatsDB rows. Any exception, for example from a null
     * dSession, is logged and not thrown to the caller.
     */
    public static void hit(DatastaxSession dSession, String opr,String cfname,long startTime,boolean success,Object reference, ResultSet rs, PreparedStatement preparedStatement, Statement statement, Exception failException){
        try{
            long duration = System.currentTimeMillis() - startTime;
            total.incrementAndGet();
            // putIfAbsent keeps a single counter when two threads start the same new key together,
            // so no increment is lost. The same holds for cf below.
            AtomicLong oprCounter = totalOps.get(opr);
            if(oprCounter == null){
                oprCounter = new AtomicLong(0L);
                AtomicLong prevCounter = totalOps.putIfAbsent(opr,oprCounter);
                oprCounter = prevCounter != null ? prevCounter : oprCounter;
            }
            oprCounter.incrementAndGet();
            CFStats cfstats = cf.get(cfname);
            if(cfstats == null){
                cfstats = new CFStats(cfname);
                CFStats prevStats = cf.putIfAbsent(cfname,cfstats);
                cfstats = prevStats != null ? prevStats : cfstats;
            }
            cfstats.hit(opr,duration);

            // The handler gets handleHit and then handleComplete, with success telling it whether
            // the query failed.
            if(DatastaxManager.getStatsHandler() != null) {
                DatastaxManager.getStatsHandler().handleHit(cfname,opr);
                DatastaxManager.getStatsHandler().handleComplete(cfname,opr,duration,success,reference);
            }

            String keyspace = dSession.getKeyspace();
            String cluster = dSession.getClusterName();
            String ip = UNKNOWN;

            // From here on, opr and cfname describe the query for StatsDB: a prepare keeps its
            // operation name, and everything else starts as UNKNOWN until a statement is parsed.
            opr = opr.equals(QueryExecutor.Operation.PREPARE.value())?opr:UNKNOWN;
            cfname = UNKNOWN;


            if(rs != null){
              // Without a result set the IP stays UNKNOWN unless a coordinator error supplies one
              // below.
              ip = rs.getExecutionInfo().getQueriedHost().getAddress().getHostAddress();

              // A bound statement's text is its prepared query, so the operation and the table are
              // read from that prepared statement, together with the result set's column
              // definitions.
              if(statement instanceof BoundStatement){
                BoundStatement boundStatement = BoundStatement.class.cast(statement);
                opr = getOperation(boundStatement.preparedStatement());
                cfname = getCfName(rs, boundStatement.preparedStatement(), opr, keyspace);
              }
              else{
                opr = getOperation(statement);
                cfname = getCfName(rs, statement, opr, keyspace);
              }
            }
            else if(opr.equals(QueryExecutor.Operation.PREPARE.value())){
              // For a prepare, opr stays the prepare name; getCfName then classifies the query
              // text itself to find the table.
              if(preparedStatement != null){        // prepare
                cfname = getCfName(preparedStatement, opr, keyspace);
              }
              else if(statement != null){           // prepareAndExecute
                cfname = getCfName(statement, opr, keyspace);
              }
            }
            else{
              // Failures and successes without a result set: only the statement can describe the
              // query, and without one both values stay UNKNOWN.
              if(statement != null){
                if(statement instanceof BoundStatement){
                  BoundStatement boundStatement = BoundStatement.class.cast(statement);
                  opr = getOperation(boundStatement.preparedStatement());
                  cfname = getCfName(boundStatement.preparedStatement(), opr, keyspace);
                }
                else{
                  opr = getOperation(statement);
                  cfname = getCfName(statement, opr, keyspace);
                }
              }
            }

            if(failException != null){
              if(failException instanceof CoordinatorException){         // use the address of the host that failed the query
                InetSocketAddress contactedHost = CoordinatorException.class.cast(failException).getAddress();
                if(contactedHost != null){
                    ip = contactedHost.getAddress().getHostAddress();
                }
              }
              LOGGER.warning("CASS_STATS --> [keyspace : "+keyspace+"][columnFamily : "+cfname+"][cassandraIP: "+ip+"][operation: "+opr+"] Exception : "+failException);
              recordErrorInStatsDB(failException, cluster, keyspace, cfname, ip, opr);
            }

            // eg : [servertype:GALES][cluster:gales][keyspace:auditLogsDB_dev][cfname:ConfigData][cassandraIP:10.5.0.80][op:init][totalreq:53500000000]
            StatsDB.addData("cassandra_usage", DC.getServertype(), cluster, keyspace, cfname, ip, opr, duration,1);

            // A second row with the same tags feeds the query-time range measurement; it omits the
            // trailing count argument of the usage row.
            StatsDB.addData("cassandra_query_time_range", DC.getServertype(), cluster, keyspace, cfname, ip, opr, duration);
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING,"CASS_STATS --> Error while recording stats for cassandra --> ",e);
        }
    }

    /**
     * Records how many rows a read returned, under the same tags as the usage rows; a StatsDB
     * error is logged with all tags and not thrown.
     */
    public static void statRetrievedResultCount(String cluster, String  keyspace, String cfname, String ip, int count){
        try{
            StatsDB.addData("cassandra_read_range", DC.getServertype(), cluster, keyspace, cfname, ip, count);
        }
        catch(Exception e){
            LOGGER.warning("CASS_STATS --> Could not insert stats for "+ "[serverType: "+DC.getServertype()+"][cluster: "+cluster+"][keyspace: "+keyspace+"][cfname: "+cfname+"][ip: "+ip +"][count: "+count+"] error msg: "+e);
        }
    }

    /**
     * Builds a nested Hashtable. totalSummary holds the total counter object itself, opsSummary
     * maps each operation to its current count, and cf maps each table to its CFStats view. Counts
     * are read while other threads may still be hitting, so the figures need not add up exactly.
     */
    public static Hashtable getStats(){
        Hashtable stats = new Hashtable();
        stats.put("totalSummary",total);
        Hashtable opsMap = new Hashtable();
        stats.put("opsSummary",opsMap);
        // The map reference is read once because reset may replace totalOps, so keys and values
        // come from the same map.
        ConcurrentHashMap<String, AtomicLong> opsSnapshot = totalOps;
        Enumeration<String> e = opsSnapshot.keys();
        while(e.hasMoreElements()){
            String opr = e.nextElement();
            opsMap.put(opr,opsSnapshot.get(opr).get());
        }
        Hashtable cfMap = new Hashtable();
        stats.put("cf",cfMap);
        Enumeration<String> e1 = cf.keys();
        while(e1.hasMoreElements()){
            String cfname = e1.nextElement();
            cfMap.put(cfname,cf.get(cfname).getStats());
        }
        return stats;
    }
    /**
     * Zeroes the total, replaces the per-operation map and zeroes each CFStats in place, so table
     * entries remain with zero counts.
     */
    public static void reset(){
        total.set(0L);
        totalOps = new ConcurrentHashMap<String, AtomicLong>();
        Enumeration e = cf.elements();
        while(e.hasMoreElements()){
            CFStats stats = (CFStats)e.nextElement();
            stats.reset();
        }
    }

    /**
     * Counters for one table: a total hit count and a RangeCounter of durations for each operation
     * name.
     */
    static class CFStats{

        private AtomicLong allOps ;
        private ConcurrentHashMap<String, RangeCounter> ops ;
        private String cfname;
        private long cfMaxRate;
        private long cfMaxRateTime;
        public CFStats(String cfname){
            this.allOps = new AtomicLong(0L);
            this.ops = new ConcurrentHashMap<String, RangeCounter>();
            this.cfname = cfname;
            cfMaxRate = 0;
            cfMaxRateTime = System.currentTimeMillis();
        }
        public void hit(String opr,long duration){
            allOps.incrementAndGet();
            // Negative durations are clamped to zero before they reach the range counter.
            duration = duration < 0 ? 0 : duration;
            RangeCounter counter = ops.get(opr);
            if(counter == null){
                // putIfAbsent keeps one counter per operation when two threads add the same new
                // operation at once.
                counter = new RangeCounter(10L,1000L);  // bucketintervalInSec : bucketInterval
                RangeCounter prevCounter = ops.putIfAbsent(opr,counter);
                counter = prevCounter != null ? prevCounter : counter;
            }
            counter.add(duration);
        }
        /**
         * Returns total as the counter object itself, the two max-rate fields, and for each
         * operation the hash view supplied by its RangeCounter.
         */
        public Hashtable getStats(){
            Hashtable stats = new Hashtable();
            stats.put("total",allOps);
            stats.put("maxRate",cfMaxRate) ;
            stats.put("maxRateTime",cfMaxRateTime) ;
            Hashtable dbops = new Hashtable();
            stats.put("ops",dbops);
            Enumeration<String> e = ops.keys();
            while(e.hasMoreElements()){
                String opr = e.nextElement();
                dbops.put(opr,ops.get(opr).getHash());
            }
            return stats;
        }
        /**
         * Zeroes the counters but keeps the RangeCounter entries in the map, so operation keys
         * persist after a reset.
         */
        public void reset(){
            cfMaxRate = 0;
            cfMaxRateTime = System.currentTimeMillis();
            allOps.set(0L);
            Enumeration e = ops.elements();
            while(e.hasMoreElements()){
                ((RangeCounter)e.nextElement()).reset();
            }
        }

    }
}
