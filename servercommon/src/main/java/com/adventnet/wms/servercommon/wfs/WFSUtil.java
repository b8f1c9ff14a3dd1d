/*
 * Time helpers for WFS: version 1 UUIDs built from the current time or a given millisecond time,
 * strictly increasing microsecond timestamp strings, day-level date strings and a 180-day age
 * check. getTimeUUID(long) and getTimeFromUUID share one epoch offset, so a millisecond value put
 * into a UUID comes back unchanged.
 */
package com.adventnet.wms.servercommon.wfs;

import com.eaio.uuid.UUIDGen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

class WFSUtil
{
	/**
	 * Offset between the UUID epoch and the Unix epoch, counted in 100-nanosecond intervals.
	 */
	private static final long NUM_100NS_INTERVALS_SINCE_UUID_EPOCH = 0x01b21dd213814000L;

	private static Object lock = new Object();
	private static long prev = -1;
	
    public static UUID getTimeUUID() {
		return new UUID(UUIDGen.newTime(), UUIDGen.getClockSeqAndNode());
    }

    // Builds a time-based UUID whose timestamp is the given time in milliseconds
    public static UUID getTimeUUID(long timeMillis) {
        // Multiplying milliseconds by 10000 converts them to 100-nanosecond units before the epoch
        // shift.
        long _time = timeMillis * 10000 + NUM_100NS_INTERVALS_SINCE_UUID_EPOCH;
        // Rearranges the 60-bit time into the UUID field layout: low 32 bits on top, middle 16
        // bits next, then the version nibble with the top 12 bits.
        long time = _time << 32;
        time |= (_time & 0xFFFF00000000L) >> 16;
        time |= 0x1000 | ((_time >> 48) & 0x0FFF); // version 1
        return new UUID(time,UUIDGen.getClockSeqAndNode());
    }

    // Strictly increasing timestamp in microseconds, unique across threads
    public static String getTimeStamp(){
        long cur=System.currentTimeMillis() * 1000;
        synchronized (lock){
            if(cur>prev){
                prev=cur;
            }
            else{
                // When the clock has not moved past the last value, one microsecond is added
                // instead; two calls within millisecond 5 give 5000, then 5001.
                cur=++prev;
            }
        }
        return cur+"";
    }

    static String getDateFormat(long ms) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
        return sdf.format(c.getTime());
    }
    
    static long getTimeFromUUID(UUID uuid){
	// Integer division drops sub-millisecond precision; UUID.timestamp throws for UUIDs that are
	// not version 1.
	return (uuid.timestamp()-NUM_100NS_INTERVALS_SINCE_UUID_EPOCH)/10000;
    }

	static boolean isExpiredWFSTime(long time) {

		// 180 days
		long offsetime = 15552000000L;
		// Strictly older than 15552000000 ms, which is 180 days of 86,400,000 ms each.
		if((System.currentTimeMillis() - time) > offsetime){
			return true;
		}
		return false;
	}
}
