/*
 * Holds one static buffer size, which initialize loads from the file under ServerUtil.serverHome
 * and getTransMaxBuffSize reads back. Until initialize runs, or when the file is absent or
 * getProperties returns null, the default stays in force.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the backup client from conf/backupclient.properties (optional):
 * transmaxbuffsize = bytes read per chunk when a restored file is written (default 32768).
 */
final class BackupConfManager {

    private static final Logger LOGGER = Logger.getLogger(BackupConfManager.class.getName());
    private static final int DEFAULT_TRANS_MAX_BUFF_SIZE = 32 * 1024;
    private static int transMaxBuffSize = DEFAULT_TRANS_MAX_BUFF_SIZE;

    static void initialize() {
        File conf = new File(ServerUtil.serverHome + File.separator + "conf" + File.separator + "backupclient.properties");
        if (!conf.isFile()) {
            return;
        }
        Properties props = ServerUtil.getProperties(conf.getPath());
        if (props == null) {
            return;
        }
        try {
            // A blank or non-numeric value throws here and is only logged, so the previous size is
            // kept. Zero or a negative number falls back to the default: "0" gives 32768, while "
            // 65536 " is trimmed and used.
            int size = Integer.parseInt(props.getProperty("transmaxbuffsize", "" + DEFAULT_TRANS_MAX_BUFF_SIZE).trim());
            transMaxBuffSize = size > 0 ? size : DEFAULT_TRANS_MAX_BUFF_SIZE;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "SM-->[BKP] Bad transmaxbuffsize in {0}", conf);
        }
    }

    static int getTransMaxBuffSize() {
        return transMaxBuffSize;
    }
}
