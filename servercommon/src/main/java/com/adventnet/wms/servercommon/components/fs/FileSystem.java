package com.adventnet.wms.servercommon.components.fs;

/**
 * Factory class for creating File and WALFile objects
 *
 */
public class FileSystem {
    /**
     * Process-wide listener slot; registering again replaces the previous listener, and it stays
     * null until registered.
     */
    private static FSNotifyListener notifyListener = null;

    /**
     * returns a File object.
     * @param entityID unique id for this instance
     * @param localFilePath exact path of the file in local system
     */
    public static File getFile(String entityID, String localFilePath) throws Exception {
        return new File(entityID, localFilePath);
    }

    /**
     * returns a WALFile object which deals with WAL data.
     * @param entityID unique id for this instance
     * @param fileName name of the file
     */
    public static WALFile getWalFile(String entityID, String fileName) throws Exception {
        // Defaults to keeping the WAL both locally and on the backup server.
        return getWalFile(entityID, fileName, true, true);
    }

    /**
     * At least one of isLocal and isBackupWAL must be true, or the WALFile constructor throws.
     */
    public static WALFile getWalFile(String entityID, String fileName, boolean isLocal, boolean isBackupWAL) throws Exception {
        return new WALFile(entityID, fileName, isLocal, isBackupWAL);
    }

    public static void registerNotifyListener(FSNotifyListener notify) {
       notifyListener = notify;
    }

    public static FSNotifyListener getNotifyListener() {
        return notifyListener;
    }
}
