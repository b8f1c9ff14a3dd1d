/*
 * Turns a BackupObject into the UTF-8 bytes of its toString text and parses those bytes back with
 * BackupObject.fromString.
 */
package com.adventnet.wms.servercommon.components.backup.wdb;

import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.nio.charset.StandardCharsets;

/**
 * RocksDB codec of the backup queue's column family (conf/rocksdb/backupclient/backupclient.cf).
 */
public class BackupObjectBinding extends WDBRecordBinding
{
    @Override
    public byte[] serialize(Object value) throws Exception
    {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object deserialize(byte[] data) throws Exception
    {
        // Null bytes yield null, which getHeadFiles drops after deleting the key.
        return data == null ? null : BackupObject.fromString(new String(data, StandardCharsets.UTF_8));
    }
}
