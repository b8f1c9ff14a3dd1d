/*
 * Stores and reads time-series rows in the TimeSeries table through a TimeSeriesModel taken from
 * the session, which is created on first use when the session holds none. Each key is mapped
 * through WMSBaseCF.getRowKey, every call uses LOCAL_QUORUM, and writes carry a generated
 * timestamp. Of these methods, only put reports to CassandraStats.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.datastax.driver.core.ConsistencyLevel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSTimeSeriesCF {

  private static final Logger LOGGER = Logger.getLogger(WMSTimeSeriesCF.class.getName());

  private static String cfname = "TimeSeries";

  /**
   * Reuses the model registered on the session under the table name; otherwise it asks the session
   * to create one with key, column1 and value columns and all preparable query ids.
   */
  private static TimeSeriesModel getTimeSeriesModel(DatastaxSession session) throws Exception {
    TimeSeriesModel wmsTimeSeriesCF = (TimeSeriesModel) session.getModel(cfname);
    if(wmsTimeSeriesCF == null){
      wmsTimeSeriesCF = session.createTimeSeriesModelFor(cfname,false,"key", "column1", "value", 1, TimeSeriesModel.allPreparableIds());
    }
    return wmsTimeSeriesCF;
  }

  public static void put(DatastaxSession session,String key,Hashtable data) throws Exception {
    put(session,new String[]{key},data);
  }

  public static void put(DatastaxSession session,String[] keys,Hashtable data) throws Exception {
    long startTime = System.currentTimeMillis();
    // 94608000 is 3 × 365 × 86400, the note's three years counted in seconds. Keys are written one
    // at a time, so a failure partway through leaves the earlier keys written.
    for (String key : keys) {  // 3 year
       getTimeSeriesModel(session).add(WMSBaseCF.getRowKey(key),data, 94608000, ConsistencyLevel.LOCAL_QUORUM,CassandraIDGenerator.getTimeStamp());
    }
    LOGGER.log(Level.FINE,"GS --> {0} update success {1}",new Object[]{cfname,"Success"});
    // The duration covers all the writes. Nothing is recorded if any write throws.
    CassandraStats.hit(session,CassandraStats.PUT,cfname,startTime,null);
  }

  /**
   * Reads up to limit entries from the key's row.
   */
  public static ArrayList get(DatastaxSession session,String key,int limit) throws Exception{
    return getTimeSeriesModel(session).getFirstN(WMSBaseCF.getRowKey(key),limit,ConsistencyLevel.LOCAL_QUORUM);
  }

  public static Hashtable getFirstColumn(DatastaxSession session,String key) throws Exception{
    return getTimeSeriesModel(session).getFirstColumn(WMSBaseCF.getRowKey(key),ConsistencyLevel.LOCAL_QUORUM);
  }

}
