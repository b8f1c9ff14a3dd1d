/*
 * Describes one stored file (storage, entity, paths, block id, size, scope and the encrypt,
 * compress and version flags) as string entries in a single Hashtable. toString encodes the table
 * through HttpDataWraper, and the String constructor accepts such a string when it decodes to a
 * Hashtable. Getters parse the strings back into numbers and booleans on demand. Descriptors built
 * from a string get defaults for a missing encrypt, compress or version entry.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class WFD
{
    private static final String STORAGEID = "storageID";
    private static final String ENTITYID = "entityID";
    private static final String SOURCEPATH = "sourcePath";
    private static final String FOLDERNAME = "folderName";
    private static final String DFSFILEPATH = "dfsFilePath";
    private static final String BLOCKID = "blockID";
    private static final String SIZE = "size";
    private static final String TUUID = "tuuid";
    private static final String SCOPEID = "scopeID";
    private static final String ISENCRYPT = "isEncrypt";
    private static final String ISCOMPRESS = "isCompress";
    private static final String VERSION = "version";

    /**
     * getData returns this same table rather than a copy, so changes made through it change the
     * descriptor.
     */
    private Hashtable<String, String> data = new Hashtable<String, String>();

    public WFD(String storageID, String entityID, String sourcePath, String folderName, String dfsFilePath, String blockID, long size, String tuuid, String scopeID, boolean isEncrypt)
    {
	// Shorter form with compression off and version 1.
	this(storageID, entityID, sourcePath, folderName, dfsFilePath, blockID, size, tuuid, scopeID, isEncrypt, false, 1);
    }

    public WFD(String storageID, String entityID, String sourcePath, String folderName, String dfsFilePath, String blockID, long size, String tuuid, String scopeID, boolean isEncrypt, boolean isCompressed, int version)
    {
	// Hashtable rejects null values with a NullPointerException, so every String argument to this
	// constructor must be non-null.
	data.put(STORAGEID, storageID);
	data.put(ENTITYID, entityID);
	data.put(SOURCEPATH, sourcePath);
	data.put(FOLDERNAME, folderName);
	data.put(DFSFILEPATH, dfsFilePath);
	data.put(BLOCKID, blockID);
	data.put(SIZE, Long.toString(size));
	data.put(TUUID, tuuid);
	data.put(SCOPEID, scopeID);
	data.put(ISENCRYPT, Boolean.toString(isEncrypt));
	data.put(VERSION, String.valueOf(version));
	data.put(ISCOMPRESS, String.valueOf(isCompressed));
    }

    /**
     * If dataString is null or does not decode to a Hashtable, data stays empty. The String
     * getters then return null, getSize returns 0, and both flags read false.
     */
    public WFD(String dataString)
    {
	if (dataString != null && HttpDataWraper.getObject(dataString) != null && HttpDataWraper.getObject(dataString) instanceof Hashtable)
	{
	    data = (Hashtable) HttpDataWraper.getObject(dataString);
	    if (data.get(ISENCRYPT) == null)
	    {
		// A descriptor without isEncrypt takes the current global encryption setting, not false.
		data.put(ISENCRYPT, Boolean.toString(WFSConfManager.isFileEncryptionEnabled()));
	    }

	    if (data.get(ISCOMPRESS) == null)
	    {
		data.put(ISCOMPRESS, "false");
	    }

	    if (data.get(VERSION) == null)
	    {
		// A missing version reads as "1", matching the shorter constructor's default.
		data.put(VERSION, "1");
	    }
	}
    }

    public String toString()
    {
	return HttpDataWraper.getString(data);
    }

    public Hashtable<String, String> getData()
    {
	return this.data;
    }

    public String getStorage()
    {
	return this.data.get(STORAGEID);
    }

    public String getEntityID()
    {
	return this.data.get(ENTITYID);
    }

    public String getSourcePath()
    {
	return this.data.get(SOURCEPATH);
    }

    public String getFolderName()
    {
	return this.data.get(FOLDERNAME);
    }

    public String getDfsFilePath()
    {
	return this.data.get(DFSFILEPATH);
    }

    public long getSize()
    {
	// A missing size reads as 0; a non-numeric value throws NumberFormatException.
	return (this.data.get(SIZE) != null) ? Long.parseLong(this.data.get(SIZE)) : 0;
    }

    public String getTuuid()
    {
	return this.data.get(TUUID);
    }

    public String getScopeID()
    {
	return this.data.get(SCOPEID);
    }

    public String getBlockID()
    {
	return this.data.get(BLOCKID);
    }

    public boolean isEncrypt()
    {
	return Boolean.parseBoolean(this.data.get(ISENCRYPT));
    }

    public boolean isCompress()
    {
	return Boolean.parseBoolean(this.data.get(ISCOMPRESS));
    }

    public String getVersion()
    {
	return this.data.get(VERSION);
    }
}
