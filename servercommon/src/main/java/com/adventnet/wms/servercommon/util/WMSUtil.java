package com.adventnet.wms.servercommon.util;

import com.adventnet.wms.servercommon.ServerUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringJoiner;

public class WMSUtil {

	/** The number in value (spaces trimmed), or defaultValue when it is null or not a number. */
	public static int getInteger(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long getLong(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Values written for people to read. */
	public static class HumanReadable {

		private static final String TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";

		/** e.g. 93784000 ms gives "1 Days 2 Hours 3 Minutes 4 Seconds". */
		public static String getDuration(long millis) {
			return getDuration(millis, false);
		}

		/**
		 * The duration in days, hours, minutes and seconds, leaving out the parts that are zero;
		 * with withMillis the milliseconds are added too.
		 */
		public static String getDuration(long millis, boolean withMillis) {
			long abs = Math.abs(millis);
			long[] parts = {abs / 86400000L, (abs / 3600000L) % 24, (abs / 60000L) % 60, (abs / 1000L) % 60, abs % 1000};
			String[] units = {"Days", "Hours", "Minutes", "Seconds", "Millis"};
			StringJoiner joiner = new StringJoiner(" ", millis < 0 ? "-" : "", "");
			int last = withMillis ? 4 : 3;
			for (int i = 0; i <= last; i++) {
				if (parts[i] > 0) {
					joiner.add(parts[i] + " " + units[i]);
				}
			}
			if (joiner.length() <= (millis < 0 ? 1 : 0)) {
				return "0 " + units[last];
			}
			return joiner.toString();
		}

		/** The time as dd-MMM-yyyy HH:mm:ss in the local zone. */
		public static String getTime(long timeInMillis) {
			return getDate(timeInMillis, TIME_FORMAT);
		}

		/** The time in the given SimpleDateFormat pattern. */
		public static String getDate(long timeInMillis, String pattern) {
			return new SimpleDateFormat(pattern).format(new Date(timeInMillis));
		}

		/** Bytes in powers of 1024, e.g. 1536 gives "1.5 KB". */
		public static String getMemSize(long sizeInBytes) {
			return ServerUtil.getMemSize(sizeInBytes);
		}

		/** Counts in thousands, millions, billions, e.g. 1500 gives "1.5 K". */
		public static String getCountSize(long count) {
			return ServerUtil.getCountSize(count);
		}
	}
}
