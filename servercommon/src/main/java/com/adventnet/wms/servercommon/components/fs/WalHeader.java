/*
 * Packs a record header of six numeric fields into a fixed 32-byte ByteBuffer and converts it to
 * and from a serialized Hashtable of decimal strings. The getters read each field at its absolute
 * offset, so they ignore the buffer position. getRawBuffer and getWriteBuffer rewind the position
 * and hand out the same buffer for I/O. The seek position lives outside the buffer, so only the
 * Hashtable form carries it: getWalMsg builds that form and setWALHeader reads it back.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpDataWraper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WalHeader {
    
    private static final Logger LOGGER=Logger.getLogger(WalHeader.class.getName());
    
    /**
     * One buffer for the object's lifetime: the full constructor and setWALHeader overwrite it in
     * place, and getRawBuffer and getWriteBuffer return this same buffer.
     */
    private ByteBuffer header = ByteBuffer.allocate(WalHeader.length);
    /**
     * Kept outside the 32 bytes, so writing or reading only the buffer does not carry it.
     */
    private long seekPos;
    
    // version, flag, opr and length are ints; uniqueID and createdTime are longs
    public static int length = Integer.BYTES*4+Long.BYTES*2;

    /**
     * Leaves all six buffer fields and seekPos at zero.
     */
    public WalHeader() {
    }

    public WalHeader(int version, long uniqueID, long createdTime, int flag, int opr, int length, long seekPos) {
        this();
        header.position(0);
        // The order of the puts fixes the offsets the getters use: version at 0, uniqueID at 4,
        // createdTime at 12, flag at 20, opr at 24 and length at 28.
        header.putInt(version).putLong(uniqueID).putLong(createdTime).putInt(flag).putInt(opr).putInt(length);
        this.seekPos = seekPos;
    }

    public String getWALHeaderString() {
        return HttpDataWraper.getString(getWalMsg());
    }

    public Hashtable<String, String> getWalMsg() {
        Hashtable<String, String> msgHeaderData = new Hashtable<>();
        msgHeaderData.put("version", Integer.toString(getVersion()));
        msgHeaderData.put("uniqueid", Long.toString(getUniqueID()));
        msgHeaderData.put("createdtime", Long.toString(getCreatedTime()));
        msgHeaderData.put("flag", Integer.toString(getFlag()));
        msgHeaderData.put("opr", Integer.toString(getOpr()));
        msgHeaderData.put("length", Integer.toString(getLength()));
        msgHeaderData.put("seekpos", Long.toString(getSeekPosition()));
        return msgHeaderData;
    }

    public boolean setWALHeader(String data) {
        try {
            // Returns false for null or empty input or for a missing key. An unparsable number or
            // a result that is not a Hashtable is caught below and also yields false.
            if (data != null && !data.isEmpty()) {
                Hashtable<String, String> msgHeaderData = (Hashtable<String, String>) HttpDataWraper.getObject(data);
                if(msgHeaderData.get("version") != null && msgHeaderData.get("uniqueid")!=null && msgHeaderData.get("createdtime")!=null &&msgHeaderData.get("flag")!=null && msgHeaderData.get("opr")!=null && msgHeaderData.get("length")!=null && msgHeaderData.get("seekpos")!=null){
                    header.position(0);
                    // Each value is parsed inside the put chain. A bad number part-way through
                    // leaves the earlier fields already overwritten and seekPos unchanged.
                    header.putInt(Integer.parseInt(msgHeaderData.get("version")))
                            .putLong(Long.parseLong(msgHeaderData.get("uniqueid")))
                            .putLong(Long.parseLong(msgHeaderData.get("createdtime")))
                            .putInt(Integer.parseInt(msgHeaderData.get("flag")))
                            .putInt(Integer.parseInt(msgHeaderData.get("opr")))
                            .putInt(Integer.parseInt(msgHeaderData.get("length")));
                    seekPos=Long.parseLong(msgHeaderData.get("seekpos"));
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[EXCEPTION] Error while parsing walHeader Data: Ex: {0} ", ex);
        }
        return false;
    }

    /**
     * Only the position is rewound; the limit stays at the full 32 bytes because nothing here
     * changes it.
     */
    public ByteBuffer getRawBuffer() {
        header.position(0);
        return header;
    }
    public ByteBuffer getWriteBuffer() {
        header.position(0);
        return header;
    }
    public void clear(){
        // Zeros the backing array but leaves seekPos and the buffer position as they are.
        Arrays.fill(header.array(), (byte)0);
    }
    public int getVersion() {
        return header.getInt(0);
    }

    public long getUniqueID() {
        return header.getLong(Integer.BYTES);
    }

    public long getCreatedTime() {
        return header.getLong(Integer.BYTES + Long.BYTES);
    }

    public int getFlag() {
        // Offset 20 is one int plus two longs, 4 + 16.
        return header.getInt(Integer.BYTES + Long.BYTES * 2);
    }

    public int getOpr() {
        return header.getInt(Integer.BYTES * 2 + Long.BYTES * 2);
    }
    
    public int getLength() {
        return header.getInt(Integer.BYTES * 3 + Long.BYTES * 2);
    }
    public long getSeekPosition(){
        return seekPos;
    }
    public void setSeekPosition(long pos){
        this.seekPos = pos;
    }
    @Override
    public String toString() {
        return getWALHeaderString();
    }
    
}
