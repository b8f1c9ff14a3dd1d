package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Logger;

/**
 * This class will be used for file transfer stats
 *
 */
public class FTStats {

	private static final Logger LOGGER = Logger.getLogger(FTStats.class.getName());
			
	/**
	 * Stat for client
	 * @param streamMode
	 * @param remoteFile
	 * @param ftStatus
	 * @param streamId
	 * @param processChannel
	 * @param localFilePath
	 * @param fileSize
	 * @param timeTaken
	 * @param count
	 */
	public static void addFTSClientStat(String streamMode, RemoteFile remoteFile, String ftStatus, String streamId, String processChannel, String localFilePath, long fileSize, long timeTaken, long count) {
		// Any failure here, including a null remoteFile, is only logged, so recording a stat never
		// interrupts a transfer.
		try {
			// Unpacks the remote side's cluster, DC, IP, rkey and path so they are recorded as
			// separate fields.
			addFTSClientStat(streamMode, remoteFile.getCluster(), remoteFile.getDcName(), remoteFile.getIp(), ftStatus, streamId, processChannel, remoteFile.getRkey(), localFilePath, remoteFile.getFilePath(), fileSize, timeTaken, count);
		} catch (Exception e) {
			LOGGER.info("Exception in addFTSClientStat stats.");
		}
	}
	
	/**
	 * Stat for client
	 * @param streamMode
	 * @param destCluster
	 * @param destDC
	 * @param destIp
	 * @param ftStatus
	 * @param streamId
	 * @param processChannel
	 * @param rkey
	 * @param localFilePath
	 * @param remoteFilePath
	 * @param fileSize
	 * @param timeTaken
	 * @param count
	 */
	public static void addFTSClientStat(String streamMode, String destCluster, String destDC, String destIp, String ftStatus, String streamId, String processChannel, String rkey, String localFilePath, String remoteFilePath, long fileSize, long timeTaken, long count) {
		// Failures are logged at info level and swallowed; callers never see an exception from
		// stat recording.
		try {
			// Records under "fts_client", with this server's type and cluster ahead of the
			// caller's values, so rows can be grouped by the reporting node.
			StatsDB.addData("fts_client", DC.getServertype(), DC.getCluster(), streamMode, destCluster, destDC, destIp, ftStatus, streamId, processChannel, rkey, localFilePath, remoteFilePath, fileSize, timeTaken, count);
		} catch (Exception e) {
			LOGGER.info("Exception in addFTSClientStat stats.");
		}
	}
	
	/**
	 * Stats for server
	 * @param streamMode
	 * @param ftStatus
	 * @param communication
	 * @param streamId
	 * @param filesize
	 * @param count
	 */
	public static void addFTSSeverStat(String streamMode, String ftStatus, String communication, String streamId, long filesize, long count) {
		// Source DC and cluster are passed as null for callers that do not know where the request
		// came from.
		addFTSSeverStat(streamMode, ftStatus, communication, null, null, streamId, filesize, count);
	}
	
	/**
	 * Stats for server
	 * @param streamMode
	 * @param ftStatus
	 * @param communication
	 * @param sourceDC
	 * @param sourceCluster
	 * @param streamId
	 * @param filesize
	 * @param count
	 */
	public static void addFTSSeverStat(String streamMode, String ftStatus, String communication, String sourceDC, String sourceCluster, String streamId, long filesize, long count) {
		try {
			// Records under "fts_server"; the field order matches the parameter order after this
			// node's server type and cluster.
			StatsDB.addData("fts_server", DC.getServertype(), DC.getCluster(), streamMode, ftStatus, communication, sourceDC, sourceCluster, streamId, filesize, count);
		} catch (Exception e) {
			LOGGER.info("Exception in addFTSSeverStat stats.");
		}
	}
	
	/**
	 * Stats for errors
	 * @param streamMode
	 * @param errorMsg
	 * @param communication
	 * @param streamId
	 */
	public static void addFTSError(String streamMode, String errorMsg, String communication, String streamId) {
		try {
			// Each call counts as a single error occurrence (count fixed at 1).
			StatsDB.addData("fts_error", DC.getServertype(), DC.getCluster(), streamMode, errorMsg, communication, streamId, 1);
		} catch (Exception e) {
			LOGGER.info("Exception in addFTSSeverStat stats.");
		}
	}
	
	/**
	 * Stats for security failures
	 *  
	 * @param streamId
	 * @param sourceDc
	 * @param method
	 * @param errorMsg
	 */
	public static void addSecurityFailure(String streamId, String sourceDc, String method, String errorMsg) {
		try {
			// Each security failure is recorded with a count of 1, tagged with the source DC and
			// the method that failed.
			StatsDB.addData("fts_security_failure", DC.getServertype(), DC.getCluster(), sourceDc, method, errorMsg, streamId, 1);
		} catch (Exception e) {
			LOGGER.info("Exception in addSecurityFailure stats.");
		}
	}
}
