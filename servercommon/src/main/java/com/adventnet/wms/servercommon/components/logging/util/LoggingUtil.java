/*
 * Maps millisecond times to day-numbered column family names, lists those names across a time
 * range, converts between millisecond times and version-1 time UUIDs, hands out increasing
 * timestamps, and counts Cassandra driver exceptions into stats by type. getCFName and getCFList
 * both go through getCurrentDay, which shares one static Calendar and a timezone offset read once
 * at class load. The timestamp methods keep their own state: a global last-value guarded by one
 * lock, and per-key locks held in a LockManager.
 */
package com.adventnet.wms.servercommon.components.logging.util;

import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnavailableException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.eaio.uuid.UUIDGen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Class Main methods helpful for
 * 1. Selecting CF based on timestamp range.
 * 2. Generate time based uuid
 * 
 */
public class LoggingUtil {

    /**
     * Last value handed out by getTimeStamp(); starting at -1 means the first call's clock reading
     * always wins. Read and written only under lock.
     */
    private static long prev = -1;  //NO I18N
    private static Object lock = new Object();

    private static final String CF_PREFIX = "wmslog_day"; //NO I18N
	private static final long DURATION_PER_DAY = 86400000L;
    private static Calendar calendar = null;
    private static int timezoneOffset = 0;
    private static LockManager lockManager = new LockManager();
    
    static {
    	calendar = Calendar.getInstance();
        
    	// getRawOffset excludes daylight saving, so day boundaries fall at local standard-time
    	// midnight all year.
    	timezoneOffset = calendar.getTimeZone().getRawOffset();
    }
    
	private static long getCurrentDay(long time) {
		
        // The calendar is static and shared, so this read and write are guarded against
        // concurrent callers.
        synchronized (calendar) {
        calendar.setTimeInMillis(time);

        time = calendar.getTimeInMillis() + timezoneOffset;
        }

		// Example with a +5:30 offset (19800000): time 66600000 (18:30 UTC on day 0) becomes
		// 86400000, which is day 1.
		return time / DURATION_PER_DAY;
	}

	public static String getCFName(long time) {
		return CF_PREFIX + getCurrentDay(time);
	}
	
	public static ArrayList<String> getCFList(long stime, long etime) {
		long initial = getCurrentDay(stime);
		long end = getCurrentDay(etime);
		ArrayList <String> cfList = new ArrayList <String> ();
		// Newest day first, both ends inclusive; days 19000 to 19002 give three names starting
		// with wmslog_day19002. If stime is after etime the list is empty.
		for(long i= end; i >= initial; i--) {
			cfList.add(CF_PREFIX + i);
		}
		
		return cfList;
	}
	
	// 0x01b21dd213814000L: 100ns intervals between the UUID epoch and the Unix epoch
	public static UUID getTimeUUID(long timeMillis) {
		// Milliseconds become 100ns intervals since the UUID epoch; time 0 maps to the offset
		// itself.
		long _time = timeMillis * 10000 + 0x01b21dd213814000L;
		// The low 32 bits move to the top as time_low, the next 16 become time_mid, and the top 12
		// sit beside the version nibble.
		long time = _time << 32;
		time |= (_time & 0xFFFF00000000L) >> 16;
		time |= 0x1000 | ((_time >> 48) & 0x0FFF); // version 1
		return new UUID(time, UUIDGen.getClockSeqAndNode());
	};
	
	public static long getTimeStamp(UUID uuid) {
		// UUID.timestamp() throws UnsupportedOperationException for non-version-1 UUIDs. Dividing
		// drops the sub-millisecond part, so a UUID from getTimeUUID gives back its millisecond
		// time.
		return (uuid.timestamp() - 0x01b21dd213814000L) / 10000;
	};
	
    public static long getTimeStamp()
    {
        long cur = System.currentTimeMillis();
        
        synchronized(lock)
        {
            // When the clock has not moved or has gone back, prev+1 is returned, so values
            // strictly increase within this JVM and can run ahead of the clock under bursts.
            if (cur > prev)
            {
                prev = cur;
            }
            else
            {
            	cur = ++prev;
            }
        }
        
        return cur;
    } 
    
    public static long getTimeStamp(String str) throws InterruptedException {
		long cur = 0;

		try {
			// Callers with the same key serialize here; sleeping while holding the lock means the
			// next same-key caller reads the clock at least a millisecond later. The key is
			// released in finally even if the sleep is interrupted.
			Object lock = lockManager.lock(str);

			synchronized (lock) {
				cur = System.currentTimeMillis();
				Thread.sleep(1);	
			}
		} finally {
			lockManager.release(str);
		}
		
		return cur;
	}
    
    public static String getUUID() {
    		return java.util.UUID.randomUUID().toString();
    }
    
    /**
     * The first matching type wins, and any other exception counts as unhandled. The timeout and
     * unavailable checks must stay ahead of QueryExecutionException, their supertype in the
     * driver.
     */
    public static void recordException(Exception e) {
    		if(e instanceof InvalidQueryException) {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.INVALID_QUERY_EXCEPTION.getErrorCode(), 1);
    		}
    		else if(e instanceof UnavailableException) {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.UNAVAILABLE_EXCEPTION.getErrorCode(), 1);
    		}
    		else if(e instanceof NoHostAvailableException) {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.NO_HOST_AVAILABLE_EXCEPTION.getErrorCode(), 1);
    		}
    		else if(e instanceof AuthenticationException) {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.AUTHENTICATION_EXCEPTION.getErrorCode(), 1);
    		}
    		else if(e instanceof WriteTimeoutException) {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.WRITE_TIMEOUT_EXCEPTION.getErrorCode(), 1);
    		}
    		else if(e instanceof ReadTimeoutException) {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.READ_TIMEOUT_EXCEPTION.getErrorCode(), 1);
    		}
    		else if(e instanceof QueryExecutionException) {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.QUERY_EXECUTION_EXCEPTION.getErrorCode(), 1);
    		}
    		else {
    			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.UNHANDLED_EXCEPTION.getErrorCode(), 1);
    		}
    }
}
