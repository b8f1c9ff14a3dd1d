/*
 * Holds one log record as a header Hashtable (for example the operation), a data Hashtable and a
 * creation time. wrap flattens the record into a Hashtable keyed header, data and ctime, and the
 * Hashtable constructor reads that same shape back, so the two make a round trip.
 */
package com.adventnet.wms.servercommon.components.logging;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.logging.util.LoggingUtil;

import java.io.Serializable;
import java.util.Hashtable;

public class WmsLog implements Serializable {

    private long ctime       = -1;
    private Hashtable data   = new Hashtable();
    private Hashtable header = new Hashtable();
    
    public WmsLog() {
    	ctime = LoggingUtil.getTimeStamp();
    }
    
    public WmsLog(long time) {
    	ctime = time;
    }
    
    /**
     * Expects ctime as a Long, which is what wrap stores. When ctime is absent a new timestamp is
     * taken, so the record gets its rebuild time instead of its original one.
     */
    public WmsLog(Hashtable log) 
    {
        header = (Hashtable) log.get("header");
        data = (Hashtable) log.get("data");
        if(log.containsKey("ctime")) {
        	ctime = ((Long)log.get("ctime"));
        }
        else {
        	ctime = LoggingUtil.getTimeStamp();
        }
    }
    
    public String toString() {
        return "data=" + HttpDataWraper.getString(data) + " ctime=" + ctime;
    }
    
    public Hashtable wrap() {
        Hashtable log = new Hashtable();
        log.put("header", header);
        log.put("data", data);
        log.put("ctime", ctime);
        return log;
    }
    
    public void setOpr(final String value) {
        this.header.put("opr", value);
    }

    public String getOpr() {
        return (String) this.header.get("opr");
    }

    /**
     * Hashtable rejects null keys and values, so a null here throws NullPointerException; the same
     * holds for putData.
     */
    public void putHeader(final String key, final Object value) {
        this.header.put(key, value);
    }
    
    public String getHeader(final String key) {
        return (String) this.header.get(key);
    }
    
    public Object getHeaderAsObject(final String key) {
        return this.header.get(key);
    }

    public void putData(final String key, final Object value) {
        this.data.put(key, value);
    }
    
    public Object getData(final String key) {
        return this.data.get(key);
    }

    public String getDataAsString(final String key) {
    	return (String)this.data.get(key);
    }

    /**
     * The value must be stored as a numeric String; a value stored as a Long fails the cast.
     */
    public long getDataAsLong(final String key) {
    	return new Long((String)this.data.get(key));
    }

    public long getCreatedTime() {
        return ctime; 
    }
    
    /**
     * Only the four data keys are checked; header fields play no part.
     */
    public boolean isValidLog(){
        return (this.data.containsKey("service") && 
        		this.data.containsKey("prd") && 
        		this.data.containsKey("category") && 
        		this.data.containsKey("entityid"));
    }

}
