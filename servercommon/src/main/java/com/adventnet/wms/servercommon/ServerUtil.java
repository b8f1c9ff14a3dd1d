/*
 * Static helpers for the server. The static initializer first resolves the log and data
 * directories from system properties, falling back to folders under server.home. It then reads the
 * worker thread count, caches the local host address, and creates an external event logger from
 * the class named in conf/elogger.properties. The remaining methods format durations, byte sizes,
 * counts and percentages as display strings. They also turn dotted IPv4 text into longs for range
 * checks and pass request events to the external logger when one was created.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.logging.ExternalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class ServerUtil {

	private static Logger logger = Logger.getLogger(ServerUtil.class.getName());

	public static final String serverHome = System.getProperty("server.home");
	public static String dataHome=null;
	public static String logHome=null;
	public static int threadPoolCount=3;
	private static String serverIP=null;

	private static ExternalLogger eLogger=null;
	private static String eLoggerFile=null;
	
	
	static{
		// wmslog.home, when set, replaces the default log folder; both branches end the path with
		// a separator so callers can append a file name directly.
		if(System.getProperty("wmslog.home")==null){
			logHome =serverHome+File.separator+"wmslogs"+File.separator;
		}else{
			logHome =System.getProperty("wmslog.home")+File.separator;
		}
		eLoggerFile = serverHome+File.separator+"conf"+File.separator+"elogger.properties";
		if(System.getProperty("wmsdata.home")==null){
			dataHome =serverHome+File.separator+"wmsdata"+File.separator;
		}else{
			dataHome =System.getProperty("wmsdata.home")+File.separator;
		}
		// Defaults to 3 when wmsthreads.count is unset; a non-numeric value throws
		// NumberFormatException here, outside any try block, so class initialization fails.
		threadPoolCount = Integer.parseInt(System.getProperty("wmsthreads.count",threadPoolCount+""));
		try{
			// If the lookup fails, serverIP stays null and getServerIP returns null.
			serverIP=InetAddress.getLocalHost().getHostAddress();
		}catch(Exception exp){
			exp.printStackTrace();
		}
		try{
			// A missing or unreadable file makes getProperties return null, and a missing
			// externallogger key or a class that cannot be created is caught below; either way
			// eLogger stays null and both logExternal overloads do nothing.
			Properties eLoggerprops = getProperties(eLoggerFile);
			if(eLoggerprops!=null){
				eLogger = (ExternalLogger) Class.forName((String)eLoggerprops.get("externallogger")).newInstance();
			}
		}catch(Exception es){
			es.printStackTrace();
		}
	}
	
	/**
	 * Returns null instead of throwing on any load failure, after logging it at SEVERE.
	 */
	public static Properties getProperties(String propsFile) 
	{
		try 
		{
			logger.fine("Loading props "+ propsFile);
			Properties props = new Properties();
			try(FileInputStream in = new FileInputStream(propsFile)){ props.load(in); }
			return props;
		} catch(Exception exp)
		{
			logger.severe("Unable to load conf file "+ propsFile);
			return null;
		}
	}	

	/**
	 * Zero means no time and yields an empty string; a new formatter is built per call, so
	 * concurrent callers share no formatter state, and the hour is on a 12-hour clock with an
	 * AM/PM marker.
	 */
	public static String getTimeFormat(long datelong){
		if(datelong==0){
			return "";
		}
		SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
		return dateformat.format(new Date(datelong));
	}

	
	/**
	 * Picks the largest unit the time strictly exceeds and shows up to two decimals: 90000 ms
	 * exceeds 60000, (90000*60)/60000 = 90, 90/60 = 1.5, giving "1.5 Minutes"; exactly 60000 falls
	 * through to "60 Seconds" because the test is strict.
	 */
	public static String getDuration(long time){
		String timestr=null;
		DecimalFormat numformat=new DecimalFormat("#.##");
		if(time>(24*60*60*1000)){
			timestr=numformat.format(((time*24)/(24*60*60*1000))/24.0f)+" Days";
		}else if(time>(60*60*1000)){
			timestr=numformat.format(((time*60)/(60*60*1000))/60.0f)+" Hours";
		}else if(time> (60*1000)){
			timestr=numformat.format(((time*60)/(60*1000))/60.0f)+" Minutes";
		}else if(time> 1000){
			timestr=numformat.format(((time*1000)/(1000))/1000.0f)+" Seconds";
		}else{
			timestr=time+" Millis";
		}
		return timestr;
	}
	
	/**
	 * Multiplying by 100 before integer division keeps two decimals, truncated: 1536 bytes gives
	 * 153600/1024 = 150, then 1.5, so "1.5 KB"; exactly 1024 stays "1024 Bytes", and float
	 * printing shows whole values as "2.0 KB".
	 */
	public static String getMemSize(long sizeInBytes)
	{
		String size=null;
		if(sizeInBytes>(1024l*1024*1024*1024)){
			size=(((sizeInBytes*100)/(1024l*1024*1024*1024))/100f)+" TB";
		}else if(sizeInBytes>(1024*1024*1024)){
			size=(((sizeInBytes*100)/(1024l*1024*1024))/100f)+" GB";
		}else if(sizeInBytes>(1024*1024)){
			size=(((sizeInBytes*100)/(1024*1024))/100f)+" MB";
		}else if(sizeInBytes>1024){
			size=(((sizeInBytes*100)/(1024))/100f)+" KB";
		}else{
			size=sizeInBytes+" Bytes";
		}
		return size;
	}
	
	/**
	 * Same scheme with powers of 1000: 1500 gives 150000/1000 = 150, then "1.5 K"; the B suffix
	 * means billions.
	 */
	public static String getCountSize(long count) {
        String size=null;
        if(count >1000000000){
            size=(((count*100)/1000000000l)/100f)+" B";
        }else if(count >1000000){
            size=(((count*100)/1000000l)/100f)+" M";
        }else if(count >1000){
            size=(((count*100)/1000)/100f)+" K";
        }else{
            size=""+count;
        }
        return size;
    }
	
	/**
	 * Percentage truncated to two decimals: value 1, total 3 gives 10000/3 = 3333, then "33.33"; a
	 * total of zero throws ArithmeticException.
	 */
	public static String getPercentage(long value,long total){
     return ((((value *10000)/total)/100f)+"");
    }

	public static String getServerIP(){
		return serverIP;
	}

	public static boolean isMiDisabled(){
		return Boolean.parseBoolean(System.getProperty("midisable"));
	}

	public static String getIP(String wnet){
		return wnet.split(":")[0];
	}

	/**
	 * Both bounds are inclusive, and all three addresses compare as non-negative longs, so the
	 * order matches dotted address order.
	 */
	public static boolean isIPInRange(String ip,String startip,String endip){
		long ipl=IP_LONG(ip);
		long startipl=IP_LONG(startip);
		long endipl=IP_LONG(endip);
		if((ipl>endipl) || (ipl<startipl)){
			return false;
		}
		return true;
	}

	public static int getThreadPoolCount(){
		return threadPoolCount;
	}

	// IP support
	public static long IP_LONG(String address)
	{
		long laddr=0;
		String [] st = address.split("\\.");
		int [] addr = new int [4];
		for(int i=0;i<4;i++){
			addr[i]=Integer.parseInt(st[i]);
		}
		for(int i=0;i<4;i++){
			// The cast to long comes before the shift so an octet of 128 or more shifted by 24
			// does not become a negative int.
			laddr= ( laddr| (((long)addr[i]) << (8* (3-i))) );
		}
		return laddr;
	}

	/**
	 * Sends the event's reqid and prd data, path, operation and key together with the given opr.
	 */
	public static void logExternal(WmsEvent event,String method,String opr){
		if(eLogger!=null){
			if(event!=null){
				eLogger.logEvent(event.getDataAsString("reqid"),event.getRPath(),event.getOpr(),event.getRKey(),opr,event.getDataAsString("prd"),null);
			}
		}
	}

	/**
	 * Same as the other overload, also passing the task engine and processing times.
	 */
	public static void logExternal(WmsEvent event,String method,long taskenginetime,long processingtime,String opr){
		if(eLogger!=null){
			if(event!=null){
				eLogger.logEvent(event.getDataAsString("reqid"),event.getRPath(),event.getOpr(),event.getRKey(),opr,event.getDataAsString("prd"),taskenginetime,processingtime,null);
			}
		}
	}
}
