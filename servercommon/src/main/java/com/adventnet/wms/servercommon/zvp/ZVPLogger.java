/*
 * Forwards event logs to WmsLogger and creates transaction ids for them. log and severeLog pass
 * their arguments straight through, while timedExtLog reads named fields from a Hashtable and
 * picks the info or severe call from its loglevel entry. The transaction id builders join CRC32
 * checksums, the current time and a value from the shared Random with underscores; if anything
 * throws, they return LoggingUtil.getUUID instead. getByteArrayFromLong supplies the bytes of the
 * time that get checksummed.
 */
package com.adventnet.wms.servercommon.zvp;

import com.adventnet.wms.servercommon.components.logging.WmsLogger;
import com.adventnet.wms.servercommon.components.logging.util.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.logging.Logger;
import java.util.zip.CRC32;

@SuppressWarnings("R1.7:TryWithResources")
public class ZVPLogger {

	private static Logger logger = Logger.getLogger(ZVPLogger.class.getName());
	
	public static final String LOG_INFO = "LOG_INFO";
	public static final String LOG_SEVERE = "LOG_SEVERE";
	
	public static Random random = new Random();
	
	public static void log(String service, String prd, String entityID, String module, String functionality, String transaction_id, String events, String milestone, String userid, String eventlevel, String metadata, long time)
	{
		WmsLogger.log(service, prd, entityID, module, functionality, transaction_id, events, milestone, userid, eventlevel, metadata, time);
	}

	public static void severeLog(String service, String prd, String entityID, String module, String functionality, String transaction_id, String events, String milestone, String userid, String eventlevel, String metadata, long time)
	{
		WmsLogger.severeLog(service, prd, entityID, module, functionality, transaction_id, events, milestone, userid, eventlevel, metadata, time);
	}
	
	@SuppressWarnings("rawtypes")
	public static void timedExtLog(Hashtable hashdata) throws Exception
	{
		// Every entry must be a String except time, which must be a Long; a missing time or
		// loglevel throws NullPointerException, and a wrong type throws ClassCastException, both
		// reaching the caller.
		String loglevel = (String) hashdata.get("loglevel");
		String service = (String) hashdata.get("service");
		String prd = (String) hashdata.get("prd");
		String entityid = (String) hashdata.get("entityid");
		String category = (String) hashdata.get("category");
		String subcategory = (String) hashdata.get("subcategory");
		String reqid = (String) hashdata.get("reqid");
		String message = (String) hashdata.get("message");
		String milestone = (String) hashdata.get("milestone");
		String addlinfo1 = (String) hashdata.get("addlinfo1");
		String addlinfo2 = (String) hashdata.get("addlinfo2");
		String addlinfo3 = (String) hashdata.get("addlinfo3");
		long time = ((Long) hashdata.get("time")).longValue();

		// The match is exact and case-sensitive; any other level is only logged here and nothing
		// is forwarded.
		if(loglevel.equals(LOG_INFO))
		{
			// The three addlinfo values fill the positions that log passes as userid, eventlevel
			// and metadata.
			WmsLogger.log(service, prd, entityid, category, subcategory, reqid, message, milestone, addlinfo1, addlinfo2, addlinfo3, time);
		}
		else if(loglevel.equals(LOG_SEVERE))
		{
			WmsLogger.severeLog(service, prd, entityid, category, subcategory, reqid, message, milestone, addlinfo1, addlinfo2, addlinfo3, time);
		}
		else
		{
			logger.info("[ZVPLog --> Error adding logs, invalid value for loglevel="+loglevel+"][ENTITYID]["+entityid+"]");
		}
	}

    /**
     * Produces checksum-of-entityId, underscore, checksum-of-current-time, underscore, random
     * long; a null entityId throws inside the try, so the UUID fallback is returned.
     */
    public static String generateTransactionId(String entityId) {
        try {
            StringBuilder sbr = new StringBuilder();
            CRC32 crc = new CRC32();

            crc.update(entityId.getBytes());
            sbr.append(Math.abs((int) crc.getValue()));
            // Reset so the second checksum covers only the time bytes and not the entityId too.
            crc.reset();
            sbr.append('_');
            // If the byte conversion returns null, update throws and the UUID fallback is used.
            crc.update(getByteArrayFromLong(System.currentTimeMillis()));
            sbr.append(Math.abs((int) crc.getValue()));
            sbr.append('_');
            sbr.append(Math.abs(random.nextLong()));
            return sbr.toString();
        } catch (Exception e) {
            // fall back to a random UUID
        }
        return LoggingUtil.getUUID();
    }

    /**
     * Same shape as the entity version, but the first part is the raw millisecond time instead of
     * a checksum.
     */
    public static String generateTransactionId() {
        try {
            long time = System.currentTimeMillis();
            CRC32 crc = new CRC32();
            crc.update(getByteArrayFromLong(time));
            return time + "_" + Math.abs((int) crc.getValue()) + "_" + Math.abs(random.nextLong());
        } catch (Exception e) {
            // fall back to a random UUID
        }
        return LoggingUtil.getUUID();
    }
    
    /**
     * Writes the long as 8 big-endian bytes; for example 1 becomes seven zero bytes followed by
     * 01.
     */
    public static byte[] getByteArrayFromLong(long value) throws Exception 
    {
		DataOutputStream dos = null ;
		try
		{		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos); 
			dos.writeLong(value);
			dos.close();
			return baos.toByteArray();
		}
		catch(Exception e)
		{
			logger.severe("[ ZVPLogger - GenerateTransactionId] | Exception in Parsing long to byte array | "+e.getMessage());
			return null;
		}
		finally
		{
			dos.close();
		}
	}
}
