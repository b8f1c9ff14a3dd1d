/*
 * Holds block entries for one uri and source in two independent forms: a set of IP addresses for
 * each pool name and a flat set of IPs. A pool's entry is created by addPoolName.
 * removePoolNameAndIp drops the pool once its last IP is gone, so an empty set stays only for a
 * pool added without IPs. isEmpty is true only when both the map and the flat set are empty.
 * Getters hand out the live collections rather than copies.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;

import java.util.HashSet;
import java.util.Hashtable;

class BlockInfo{
    String uri;
    String source;
    // will hold poolName->Ip's
    Hashtable<String, HashSet<String>>  poolNameIpListMap = new Hashtable<>();
    // will hold blocked ip addresses
    HashSet<String>  ipList = new HashSet<>();
    public BlockInfo(String uri, String source){
        this.uri = uri;
        this.source = source;
    }

    /**
     * Swaps in new collections instead of clearing them, so a map or set that getPoolNameList or
     * getIpList returned earlier keeps its old contents.
     */
    public void reset(){
        poolNameIpListMap = new Hashtable<>();
        ipList = new HashSet<>();
    }

    public boolean isEmpty(){
        return poolNameIpListMap.isEmpty() && ipList.isEmpty();
    }

    /**
     * Returns the live map, so changes made through it change this object.
     */
    public Hashtable<String, HashSet<String>> getPoolNameList(){
        return poolNameIpListMap;
    }


    public String getUri() {
        return uri;
    }
   
    public  String getSource() {
        return source;
    }
    
    /**
     * addPoolName runs first, so the get below finds a set even for a new pool name.
     */
    public void addPoolNameAndIp(String poolName, String ip){
        addPoolName(poolName);
        poolNameIpListMap.get(poolName).add(ip);
    }
    
    public void addPoolName(String poolName){
        if(!poolNameIpListMap.containsKey(poolName))
            poolNameIpListMap.put(poolName, new HashSet<String>());
    }
   
     public HashSet<String> getIpList(){
        return ipList;
    }
    public void addIp(String ip){
        ipList.add(ip);
    }
    
    /**
     * Returns false when the pool is unknown, without looking for the IP.
     */
    public boolean containsPoolNameAndIp(String poolName, String ip){
       if(CommonUtil.isEmpty(poolNameIpListMap))
            return false;
        if(poolNameIpListMap.containsKey(poolName))
            return poolNameIpListMap.get(poolName).contains(ip);
        return false; 
    }
    
    /**
     * An ip that CommonUtil judges empty gives false without the set being searched.
     */
    public boolean contansIp(String ip){
        if(CommonUtil.isEmpty(ip))
            return false;
        return ipList.contains(ip);
    }
    
    public boolean removePoolName(String poolName){
       if(poolNameIpListMap.containsKey(poolName)) {
           // Drops the pool's whole IP set in one step; the removed set itself is not used.
           HashSet<String> ipList = poolNameIpListMap.remove(poolName);
            return true;
        }
        return false; 
    }
    
    public boolean removePoolNameAndIp(String poolName, String ip){
        
        // Both the pool and the IP must be present; otherwise nothing changes and false is
        // returned.
        if(poolNameIpListMap.containsKey(poolName) && poolNameIpListMap.get(poolName).contains(ip)){
            poolNameIpListMap.get(poolName).remove(ip);
            // Example: pool p holding only {a}; removing (p, a) also removes p, so
            // containsPoolName(p) becomes false.
            if(poolNameIpListMap.get(poolName).isEmpty()){
                poolNameIpListMap.remove(poolName);
            }
            return true;
        }
        return false;
    }
    
    public boolean containsPoolName(String poolName){
       if(CommonUtil.isEmpty(poolName))
            return false;
       return poolNameIpListMap.containsKey(poolName);
    }

    /**
     * 
     * @param ip
     * @return true if ip removed or was present.
     */
    public boolean removeIp(String ip) {
        return ipList.remove(ip);
    }

    /**
     * Builds a Hashtable of the four fields' string forms. Hashtable rejects null values, so a
     * null uri or source throws inside the try and the method returns null.
     */
    @Override
    public String toString(){ //NO I18n
      try{  
            Hashtable<String,String> blockinfo = new Hashtable<>();
            blockinfo.put("uri",this.uri);//No I18n
            blockinfo.put("source",this.source);//No I18n
            blockinfo.put("poolNameIplistMap",this.poolNameIpListMap.toString());//No I18n
            blockinfo.put("ipList",this.ipList.toString());//No I18n
            return blockinfo.toString();
      }
      catch(Exception e)
      {
          return null;
      }
    }

}
