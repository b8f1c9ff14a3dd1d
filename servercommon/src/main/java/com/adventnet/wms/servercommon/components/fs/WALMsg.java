/*
 * Holds one WAL message, whose creation time is taken at construction and whose version is fixed
 * at 1. getWALMsg turns the fields into a table of strings, and toString serializes that table
 * with HttpDataWraper; WALFile sends that text to the backup server.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class WALMsg
{
    private String uniqueID;
    private int flag;
    private String data;
    private long ctime;
    private int version = 1;
    private int opr = 1;

    public WALMsg(String uniqueID,int opr,int flag,String data)
    {
      ctime = System.currentTimeMillis();
      this.uniqueID = uniqueID;
      this.flag = flag;
      this.data = data;
      this.opr = opr;
    }

    public Hashtable<String,String> getWALMsg()
    {
      // Every value is stored as text, and flag is formatted as a long, which gives the same
      // digits. data is omitted when it is null, since a Hashtable rejects null values.
      Hashtable<String,String> walmsg = new Hashtable();
      walmsg.put("version", Integer.toString(version));
      walmsg.put("opr", Integer.toString(opr));
      walmsg.put("uniqueid", uniqueID);
      walmsg.put("ctime", Long.toString(ctime));
      walmsg.put("flag", Long.toString(flag));
      if(data != null)
      {
        walmsg.put("data", data);
      }
      return walmsg;
    }

    @Override
    public String toString()
    {
      return HttpDataWraper.getString(getWALMsg());
    }


      public String getUniqueID() {
          return uniqueID;
      }

      public int getFlag() {
          return flag;
      }

      public String getData() {
          return data;
      }

      public long getCtime() {
          return ctime;
      }

      public int getVersion() {
          return version;
      }

      public int getOpr() {
          return opr;
      }
  }
