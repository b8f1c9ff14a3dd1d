/*
 * Static file helpers for FTS transfers: moving a finished file into place, checking free disk
 * space, pre-filling a temp file to the expected size, tracking percentage progress, computing and
 * comparing MD5 sums, and deleting files. Failures in moveFile and createTempFile are logged,
 * counted in StatsDB and FTStats, then rethrown. getMD5Sum and deleteFile log failures and return
 * null or false instead. Several error paths read the stream id and RemoteFile from
 * FTSThreadLocal, so the calling thread should have its FTSInfo set before it calls these methods.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSUtil
{

    private static final Logger LOGGER = Logger.getLogger(FTSUtil.class.getName());
    
    /**
     * Move the file from tempFilePath to destFilePath
     * @param sourceFilePath
     * @param destFilePath
     * @throws Exception
     */
    public static void moveFile(String sourceFilePath, String destFilePath) throws Exception
    {
        LOGGER.log(Level.INFO, "FTS--> Moving file.. {0}={1} {2}={3}", new Object[]
                { "tempFilePath", sourceFilePath, "destFilePath", destFilePath });

        // REPLACE_EXISTING in the move below is what overwrites an existing file; this check only
        // logs it. getParentFile is null when destFilePath has no directory part, so the mkdirs
        // call then throws NullPointerException.
        File destFile = new File(destFilePath);
        if (destFile.exists())
        {
            LOGGER.log(Level.INFO,
                    "FTS--> Destination file is already exsist, overriding the exsisting file");
        }
        // Creates any missing parent directories so the move can land in a folder that does not
        // exist yet.
        destFile.getParentFile().mkdirs();
        Path movedPath = null;
        long st = System.currentTimeMillis();
        try
        {
            movedPath = Files.move(Paths.get(sourceFilePath), Paths.get(destFilePath),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while moving file", e);
            // Records the failure in StatsDB and FTStats, labelled with the mode and stream id
            // from FTSThreadLocal, then rethrows the original exception to the caller.
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),
                    ComponentConstants.FTS.EXCEPTION_IN_MOVING_FILE.getErrorCode(), 1L);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "EXCEPTION_IN_MOVING_FILE", FTSConstants.COMMUNICATION_TYPE.CLIENT, FTSThreadLocal.getStreamId());
            throw e;
        }
        // Files.move returns the target path when it succeeds; that is the path that logs the time
        // taken and returns.
        if (movedPath != null)
        {
            LOGGER.log(Level.INFO, "FTS--> File Moved successfully {0}={1} {2}={3} {4}={5}",
                    new Object[]
                    { "tempFilePath", sourceFilePath, "destFilePath", destFilePath, "timeTaken",
                            (System.currentTimeMillis() - st) });
            return;
        } else
        {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),
                    ComponentConstants.FTS.FAILED_TO_MOVE_THE_FILE.getErrorCode(), 1L);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "FAILED_TO_MOVE_THE_FILE", FTSConstants.COMMUNICATION_TYPE.CLIENT, FTSThreadLocal.getStreamId());
            throw new Exception(
                    "Failed to move the file. " + "tempFilePath=" + sourceFilePath + " destFilePath=" + destFilePath);

        }
    }

    /**
     * Returns true only when the partition holding /home/ has strictly more free bytes than
     * fileSize, so equal values give false. The location checked is fixed and does not depend on
     * the destination file.
     */
    public static boolean isDiskSpaceAvailable(long fileSize) throws FTException
    {
        boolean flag = false;

        File home = new File("/home/");
        if (home.getFreeSpace() > fileSize)
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Wrote into temp file with filesize
     * @param status
     * @param ftRequest
     * @throws Exception
     */
    public static void createTempFile(FTStatus status, FTRequest ftRequest) throws Exception
    {
        try
        {
            // For example, streamId "abc" gives TEMP_FILE_PATH + "abc.txt" under fts/tempfiles.
            String tempFilePath = FTSConstants.TEMP_FILE_PATH + ftRequest.getStreamId() + ".txt";
            // Both paths are made canonical, so ".." parts and symbolic links are resolved before
            // the check. A streamId of "../x" resolves to fts/x.txt, which is outside the temp
            // folder, and is rejected. A path equal to the folder itself is rejected too.
            Path baseDir = new File(FTSConstants.TEMP_FILE_PATH).getCanonicalFile().toPath();
            Path tempPath = new File(tempFilePath).getCanonicalFile().toPath();
            if (!tempPath.startsWith(baseDir) || tempPath.equals(baseDir))
            {
                throw new IOException("Invalid temp file path. streamId=" + ftRequest.getStreamId());
            }
            // The path goes into status before any bytes are written, so if writing fails the
            // caller can still find the partly written file.
            status.setTempFilePath(tempFilePath);
            long stime = System.currentTimeMillis();
            RandomAccessFile file = new RandomAccessFile(tempFilePath, "rw");
            try
            {
                file.seek(0);
                // Pre-fills the file with '0' characters up to the expected size in buffers of at
                // most CHUNK_SIZE. For 70000 bytes it writes 32768, 32768, then 4464. A size of 0
                // allocates an empty buffer and writes nothing. A negative size makes the array
                // allocation throw, and the catch below handles that.
                long remaining = ftRequest.getFileSize();
                byte[] bytes = new byte[(int) Math.min(remaining, FTSConstants.CHUNK_SIZE)];
                Arrays.fill(bytes, (byte) '0');
                while (remaining > 0)
                {
                    int len = (int) Math.min(remaining, bytes.length);
                    file.write(bytes, 0, len);
                    remaining -= len;
                }
            } finally
            {
                // Closes the file even when a write throws, before the outer catch records the
                // error.
                file.close();
            }
            LOGGER.log(Level.INFO,
                    "FTS--> Temp file wriiten successfully. {0}={1} {2}={3}", new Object[]
                    { "filePath", tempFilePath, "TimeTaken",
                            (System.currentTimeMillis() - stime) });
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while createTempFile. streamId=" + (ftRequest.getStreamId()), e);
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),
                    ComponentConstants.FTS.EXCEPTION_IN_CREATE_TEMP_FILE.getErrorCode(), 1L);
            // The mode label is fixed to PUT here, not read from FTSThreadLocal as moveFile does;
            // the stream id still comes from FTSThreadLocal.
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "EXCEPTION_IN_CREATE_TEMP_FILE", FTSConstants.COMMUNICATION_TYPE.CLIENT, FTSThreadLocal.getStreamId());
            throw e;
        }
    }

    /**
     * Update put file progress percentage
     * @param ftStatus
     * @param endPosition
     * @param fileSize
     */
    public static void updateFileStreamPercentage(FTStatus ftStatus, long endPosition,
            long fileSize)
    {
        try
        {
            // Integer percentage: endPosition 750 of fileSize 1000 gives 75. A fileSize of 0
            // throws ArithmeticException, which the empty catch swallows, so the previous
            // percentage stays.
            ftStatus.setProgressPercentage((int) (endPosition * 100 / fileSize));
        } catch (Exception e)
        {
        }
    }
    /**
     * Generates MD5sum for file with default chunkSize
     * @param file
     * @return
     */
    public static String getMD5Sum(String file)
    {
       // Uses CHUNK_SIZE (32768) as the read size.
       return getMD5Sum(file,FTSConstants.CHUNK_SIZE);
    }

    /**
     * Generates MD5sum of file with specfied chunkSize.
     * @param file
     * @param chunkSize
     * @return md5sum
     */
    public static String getMD5Sum(String file, int chunkSize)
    {
        try
        {
            // Get file input stream for reading the file content
            FileInputStream fis = new FileInputStream(file);

            // Using MessageDigest update() method to provide input
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Raw file
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            FileRWStatus fileRWStatus = new FileRWStatus(file, raf, 0, 0);

            try
            {
                // Files of 524288 bytes (512 KB) or less are hashed in full. Larger files are
                // sampled, so the result depends only on their first and last 64 KB.
                final long fileSize = raf.length();
                boolean readFile = true;
                boolean fullCheckSum = false;
                // Files up to 512KB are hashed completely
                if (fileSize <= (512 * 1024))
                {
                    fullCheckSum = true;
                }
                if (fullCheckSum)
                {
                    while (readFile)
                    {
                        byte[] chunkData = null;
                        // Reads in chunkSize steps until a step would reach the end. For 100000
                        // bytes with 32768-byte chunks the reads are 0-32768, 32768-65536,
                        // 65536-98304, then 98304-100000. An empty file makes one zero-length
                        // read, giving the digest of no data.
                        if ((fileRWStatus.getCurrPosition() + chunkSize) >= fileSize)
                        {
                            // Read the remaining data up to the end of the file
                            fileRWStatus.setEndPosition(fileSize);
                            readFile = false;
                        }
                        else
                        {
                            fileRWStatus.setEndPosition(fileRWStatus.getCurrPosition() + chunkSize);
                        }
                        chunkData = readFromFile(fileRWStatus.getRaf(),
                                fileRWStatus.getCurrPosition(), fileRWStatus.getEndPosition());
                        fileRWStatus.setCurrPosition(fileRWStatus.getEndPosition());
                        md.update(chunkData, 0, chunkData.length);
                    }
                }
                else
                {
                    // Read first 64KB
                    fileRWStatus.setEndPosition(64 * 1024);
                    byte[] chunkData = null;
                    chunkData = readFromFile(fileRWStatus.getRaf(), fileRWStatus.getCurrPosition(),
                            fileRWStatus.getEndPosition());
                    md.update(chunkData, 0, chunkData.length);
                    // Read last 64KB
                    fileRWStatus.setEndPosition(fileSize);
                    fileRWStatus.setCurrPosition(fileRWStatus.getEndPosition()-(64 * 1024));
                    chunkData = readFromFile(fileRWStatus.getRaf(), fileRWStatus.getCurrPosition(),
                            fileRWStatus.getEndPosition());
                    md.update(chunkData, 0, chunkData.length);
                }

                fis.close();
                // MD5 gives 16 bytes, and %02x turns each into two lowercase hex digits, so the
                // result is 32 characters long.
                byte[] bytes = md.digest();

                // Convert it to hexadecimal format
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bytes.length; i++)
                {
                    sb.append(String.format("%02x", bytes[i]));
                }
                return sb.toString();
            } finally
            {
                fis.close();
                raf.close();
            }
        } catch (Exception e)
        {
            // Any failure, including a missing file or an unavailable MD5 algorithm, is logged and
            // returns null; verifyCheckSum treats null as a mismatch.
            LOGGER.log(Level.SEVERE, "Excepiton while getMD5Sum. " + "file=" + file +
                    " streamId=" + FTSThreadLocal.getStreamId()+
                    " remoteFile=" + FTSThreadLocal.getRemoteFile(), e);
            return null;
        }
    }

    /**
     * Reads the byte range [startPosition, endPosition). readFully throws EOFException if the file
     * holds fewer bytes, and the range length is cast to int.
     */
    private static byte[] readFromFile(RandomAccessFile raf, long startPosition, long endPosition)
            throws IOException
    {
        raf.seek(startPosition);
        byte[] bytes = new byte[(int) (endPosition - startPosition)];
        raf.readFully(bytes);
        return bytes;
    }

    /**
     * Returns true only when both sums pass CommonUtil.isEmpty and are equal as exact,
     * case-sensitive strings; every other case logs a warning and returns false.
     */
    public static boolean verifyCheckSum(String chSum1, String chSum2)
    {
        if (CommonUtil.isEmpty(chSum1) || CommonUtil.isEmpty(chSum2))
        {
            LOGGER.log(Level.WARNING, "FTSERR--> verifyCheckSum md5sum is null.  {0}={1} {2}={3}",
                    new Object[]
                    { "chSum1", chSum1, "chSum", chSum2 });
            return false;
        }
        else if (chSum1.equals(chSum2))
        {
            LOGGER.log(Level.INFO, "FTS INFO--> verifyCheckSum  {0}={1} {2}={3}", new Object[]
                    { "chSum1", chSum1, "chSum", chSum2 });
            return true;
        }
        else
        {
            LOGGER.log(Level.WARNING, "FTSERR--> verifyCheckSum failed. mismatch in md5sum. {0}={1} {2}={3}", new Object[]
                    { "chSum1", chSum1, "chSum", chSum2 });
        }
        return false;
    }

    /**
     * Delete the file by given filepath
     * @param tempFilePath
     * @return isFileDeleted
     */
    public static boolean deleteFile(String tempFilePath)
    {
        // Returns what File.delete reports, so false when the file is absent or could not be
        // removed. A missing path is not an error.
        File file = new File(tempFilePath);
        boolean isFileDeleted = false;

        try
        {
            if (file.exists())
            {
                isFileDeleted = file.delete();
                LOGGER.log(Level.INFO, "FTS INFO--> file deleted successfully. {0}={1}",
                        new Object[]
                        { "tempFilePath", tempFilePath });
            }
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Excepiton while deleteFile." +
                    " tempFilePath=" + tempFilePath +
                    " remoteFile=" + FTSThreadLocal.getRemoteFile(), e);
            isFileDeleted = false;
        }
        return isFileDeleted;
    }
}
