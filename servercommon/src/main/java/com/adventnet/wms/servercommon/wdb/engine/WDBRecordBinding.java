package com.adventnet.wms.servercommon.wdb.engine;

import java.nio.charset.StandardCharsets;

/**
 * Codec of one column family of a WDB (RocksDB) instance: turns the record object into the bytes
 * stored and back, and the text key into the stored key. A binding is named by class in the
 * db's .cf file and built through its public no-argument constructor.
 */
public abstract class WDBRecordBinding
{
    public abstract byte[] serialize(Object value) throws Exception;

    /**
     * Gets null when the key is absent and then returns null.
     */
    public abstract Object deserialize(byte[] data) throws Exception;

    /**
     * The stored key is the UTF-8 text of the key.
     */
    public byte[] getKey(String skey)
    {
        return skey.getBytes(StandardCharsets.UTF_8);
    }
}
