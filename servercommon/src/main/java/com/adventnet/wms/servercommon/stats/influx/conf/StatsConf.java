/*
 * Holds the process-wide statistics configuration as static state and supplies it to the stats
 * writer and collectors. Three maps are filled from different entry points: `statsConfMap` gets
 * settings from `initialize` or `loadInfluxConf`, the inventory and auth maps get per-stat-type
 * endpoints from `initialiseInfluxInventory`, and `statsDefs` gets stat-key definitions.
 * Definitions come from the static block first, then `influxstats.properties`, then
 * `influxstats.xml`, then the hard-coded `systemStatKeys` entries, so a later source overwrites an
 * earlier one with the same key. `systemStatKeys` reads feature flags from `statsConfMap`, so
 * settings must be loaded before it runs; `initialize` keeps that order.
 */
package com.adventnet.wms.servercommon.stats.influx.conf;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.event.WmsEventMetricListenerImpl;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.tpinventory.InfluxCluster;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.taskengine.TaskManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so all callers in the JVM share one configuration, and later loads merge
 * into it rather than replace it.
 */
public class StatsConf {
    private static final Logger LOGGER = Logger.getLogger(StatsConf.class.getName());
    /**
     * Set only by a successful `initialize` or `loadInfluxConf`; it is never reset to false.
     */
    private static boolean initialized = false;
    /**
     * Stays null when the local host name cannot be resolved in the static block.
     */
    private static String serverIP;
    /**
     * Raw string settings keyed by names such as `qsize`, `batchsize` or `recordsessions`; the
     * typed getters below parse from it on every call and fall back to defaults when a key is
     * absent.
     */
    private static Map<String,String> statsConfMap = new HashMap<>();
    /**
     * Maps a stat type to the endpoint text before any `==` auth suffix.
     */
    private static Map<String,String> influxInventoryMap = new HashMap<>();
    /**
     * Maps a stat type to a prebuilt `u=<user>&p=<password>` string; a type with no credentials
     * has no entry here.
     */
    private static Map<String,String> influxAuthMap = new HashMap<>();
    /**
     * Maps a stat key to its definition string, shaped `[[meta values],[tags],[string
     * fields],[non-string fields]]`. The map is concurrent because definitions can be added while
     * other threads read them.
     */
    private static ConcurrentHashMap<String, String> statsDefs = new ConcurrentHashMap<String, String>();
    public static final String STATS      = "stats";
    public static final String STAT_KEY   = "key";
    private static final String META      = "meta";
    private static final String STAT_TYPE = "stattype";
    private static final String DATABASE  = "database";
    private static final String RETENTION_POLICY = "rp";
    private static final String MEASUREMENTS = "measurement";
    private static final String IS_INSTANT = "is_instant_data";
    private static final String IS_RANGE = "is_range_data";
    private static final String RANGE_MIN = "range_min_data";
    private static final String RANGE_MAX = "range_max_data";
    private static final String SAMPLE_TIME = "sample_time";
    private static final String EXCLUDE_SERVERIP = "exclude_serverip";
    private static final String HIGH_PRECISION_TIME = "high_precision_time";
    private static final String RANGE_DATA_TYPE = "range_datatype";
    private static final String DYNAMIC_DB = "is_dynamic_db";
    private static final String EXPORT_DATA = "is_export_data";

    /**
     * The order here fixes the positions of values inside the meta part of each definition. For
     * example, in `[qos,qos_cassandra,,read_usage_range,false,true,10,...]`, stattype is `qos`,
     * database is `qos_cassandra`, rp is empty, measurement is `read_usage_range`, is_instant_data
     * is `false`, is_range_data is `true` and range_min_data is `10`. Reordering this list shifts
     * the meaning of every existing definition.
     */
    public static final List<String> META_NAME_LIST = Arrays.asList(STAT_TYPE, DATABASE, RETENTION_POLICY, MEASUREMENTS, IS_INSTANT, IS_RANGE, RANGE_MIN, RANGE_MAX, SAMPLE_TIME, EXCLUDE_SERVERIP, HIGH_PRECISION_TIME, RANGE_DATA_TYPE, DYNAMIC_DB, EXPORT_DATA); // NO I18N


    static {
        // Static fields are initialized in source order before this block, so `statsDefs` already
        // exists here. The error and module definitions are therefore present even if `initialize`
        // is never called.
        errorInstrumentation();
        moduleInstrumentation();
        try {
            serverIP = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE,"PS --> Error for serverIP in StatsConf.",e);
        }
    }

    /**
     * Each value is split on `==` into an endpoint and optional `user:password`. For example,
     * `hostA==u1:p1` stores `hostA` and the auth `u=u1&p=p1`. A value with no `==` is stored whole
     * with no auth. An auth part that does not split into exactly two pieces on `:` (for example
     * `u1:p:1`) stores the endpoint but no auth.
     */
    public static boolean initialiseInfluxInventory(Map<String, String> influxInventory)
    {
        try
        {
            // Entries are added or overwritten per key; keys from earlier calls that are absent
            // here are kept.
            for(String key : influxInventory.keySet())
            {
                String[] wnetWithAuth = influxInventory.get(key).split("==");
                influxInventoryMap.put(key, wnetWithAuth[0]);
                if(wnetWithAuth.length==2)
                {
                    // extracting auth
                    String[] authDetails = wnetWithAuth[1].split(":");
                    if (authDetails.length == 2)
                    {
                        String auth = "u=" + authDetails[0] + "&p=" + authDetails[1]; // NO I18N
                        influxAuthMap.put(key, auth);
                    }
                }

            }
            LOGGER.info("Stats Inventory updated successfully influxInventoryMap="+influxInventoryMap + " ::: influxInventory which came in="+influxInventory.keySet()); // NO I18N
            return true;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error inside initialiseInfluxInventory. influxInventory="+(influxInventory == null ? null : influxInventory.keySet())+" existing map ="+influxInventoryMap, e);
            return false;
        }

    }

    /**
     * Stores the cluster's address under its cluster name, and auth only when both username and
     * password are non-empty. There is no catch, so a null cluster throws to the caller instead of
     * returning false.
     */
    public static boolean initialiseInfluxInventory(InfluxCluster influxCluster) {
        influxInventoryMap.put(influxCluster.getClusterName(), influxCluster.getClusterIP());
        if(!CommonUtil.isEmpty(influxCluster.getUsername()) && !CommonUtil.isEmpty(influxCluster.getPassword()))
        {
            influxAuthMap.put(influxCluster.getClusterName(), "u=" + influxCluster.getUsername() + "&p=" + influxCluster.getPassword()); // NO I18N
        }
        LOGGER.info("(NEW) Stats Inventory updated successfully for cluster = "+ influxCluster.getClusterName()+" influxInventoryMap="+influxInventoryMap + " ::: influxAuthMap = " + influxAuthMap.keySet()); // NO I18N
        return true;
    }

    /**
     * Same as the two-argument form with no server home, so the conf directory comes from `conf`
     * or from `ServerUtil.serverHome`.
     */
    public static boolean initialize(Hashtable<String, String> conf) {
        return initialize(conf,null);
    }
    /**
     * The conf directory is chosen in priority order: the `serverhome` entry in `conf`, then the
     * `serverHome` argument, then `ServerUtil.serverHome`. For example, with conf `serverhome=/a`
     * and argument `/b`, the files are read from `/a/conf/`. A failure while loading files is
     * recorded and logged, and initialization still completes with whatever was loaded.
     */
    public static boolean initialize(Hashtable<String, String> conf,String serverHome) {
        try {
            String serverhome = null;
            if(conf!=null){
                // Merged before anything else because `systemStatKeys` and the task-engine check
                // below read flags from this map.
                statsConfMap.putAll(conf);
                serverhome=conf.get("serverhome");
            }
            try{
                String keyfileDir = ServerUtil.serverHome + File.separator + "conf" + File.separator;
                if(serverhome!=null)
                {
                    keyfileDir = serverhome + File.separator +"conf"+File.separator;
                }
                else if (serverHome!=null)
                {
                    keyfileDir = serverHome + File.separator +"conf"+File.separator;
                }
                String keyfile = keyfileDir + "influxstats.properties";
                // A null result is treated as "no properties file", not as an error.
                Properties statprops = ServerUtil.getProperties(keyfile);
                if (statprops != null) {
                    for (Object key : statprops.keySet()) {
                        String keyDef = statprops.getProperty(key + "");
                        statsDefs.put(key + "", keyDef);
                    }
                }

                // Read after the properties file, so an XML definition replaces a properties
                // definition with the same key.
                keyfile = keyfileDir + "influxstats.xml";
                File file = new File(keyfile);
                if(file.exists()) {
                    loadInfluxStatsXML(file);
                }


                // Runs last among definition sources, so its hard-coded keys overwrite same-named
                // keys from either file.
                systemStatKeys();
            }catch (Exception ez)
            {
                StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATSCONF_NOT_INITIALIZED.getErrorCode(),1);
                LOGGER.log(Level.SEVERE, "PS --> :: STATSCONF_NOT_INITIALIZED :: Exception in initialize for StatsConf...", ez);
            }
            // Runs even when the file loading above failed, so the rest of the stats layer is
            // reset on whatever configuration is now present.
            StatsDB.resetConfiguration();
            // Enabled unless the `taskenginestatsenabled` setting is present and not `true`.
            if (isTaskEngineStatsEnabled()) {
                TaskManager.enablePrdStats();
                TaskExecutorService.enablePrdStats();
            }

            LOGGER.info("PS --> StatsConf loaded StatsDefs " + statsDefs);
            LOGGER.info("PS --> StatsConf loaded ServerIP :" + serverIP);//No I18N
            LOGGER.info("PS --> StatsConf loaded successfully");//No I18N
            // Reached even after a file-loading failure in the inner block. Only an exception
            // outside that block returns false and leaves this flag unchanged.
            initialized = true;
            return true;
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATSCONF_NOT_INITIALIZED.getErrorCode(),1);
            LOGGER.log(Level.SEVERE, "PS --> :: STATSCONF_NOT_INITIALIZED :: StatsConf Cannot be initialized", e);//No I18N
            return false;
        }
    }


    /**
     * Turns each `stats` element into a definition keyed by its `key` attribute. `getAttribute`
     * returns an empty string when the attribute is missing, so such an element is stored under
     * the empty key. A parse failure is only logged, and definitions already added from earlier
     * elements are kept.
     */
    private static void loadInfluxStatsXML(File file) {
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // external entities and DTDs are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            // Merges adjacent text nodes so `getTextContent` below returns each value as one
            // piece.
            doc.getDocumentElement().normalize();
            // Finds `stats` elements at any depth in the document, not only direct children of the
            // root.
            NodeList statsNodeList = doc.getElementsByTagName(STATS);
            for (int i = 0; i < statsNodeList.getLength(); i++) {
                Node statsNode = statsNodeList.item(i);
                String statDef = formStatsDefFromXML(statsNode);
                // A null result means the element could not be turned into a definition; it is
                // skipped, and the remaining elements are still processed.
                if(statDef!=null)
                {
                    Element eElementMain = (Element) statsNode;
                    String statKey = eElementMain.getAttribute(STAT_KEY);
                    statsDefs.put(statKey, statDef);
                }
            }
        }catch(Exception exp){
            LOGGER.log(Level.WARNING,"PS --> :: STATRECORD_XML_ERROR",exp);
        }
    }

    /**
     * Builds `[[meta],[tags],[string_fields],[nonstring_fields]]` from one `stats` element. Meta
     * values follow `META_NAME_LIST` order, and trailing empty ones are dropped. For example, with
     * only stattype `qos`, database `d` and measurement `m` set, and tags `a,b`, the result is
     * `[[qos,d,,m],[a,b],[],[]]`. Returns null for a non-element node. A missing `meta` element
     * leads to the catch, which records an error and also returns null.
     */
    public static String formStatsDefFromXML(Node statsNode) {
        String statKey = null;
        StringBuilder statValueBuilder = new StringBuilder("[");
        try {
            ArrayList<String> metaValueList = new ArrayList<>();
            if (statsNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElementMain = (Element) statsNode;
                statKey = eElementMain.getAttribute(STAT_KEY);

                NodeList metaNodeList = ((Element) statsNode).getElementsByTagName(META);
                Node metaNode = metaNodeList.item(0);
                // Tracks the last meta position with a non-empty value, so empty values before it
                // keep their commas and their positions. If every value is empty this stays 0, and
                // the meta part becomes just `[` + empty + `]`.
                int lastIndex = 0;
                if(metaNode.getNodeType() == Node.ELEMENT_NODE) {
                    for(int index =0; index< META_NAME_LIST.size(); index++) {
                        String metaName = META_NAME_LIST.get(index);
                        String value = getNode(metaName, metaNode);
                        metaValueList.add(value);
                        if (!CommonUtil.isEmpty(value)) {
                            lastIndex = index;
                        }
                    }
                }
                // Index 0 is read unconditionally; the list is empty only when the meta node is
                // not an element, and that raises an exception which is handled below.
                statValueBuilder.append("[").append(metaValueList.get(0));
                for(int j =1;j<=lastIndex; j++) {
                    statValueBuilder.append(",").append(metaValueList.get(j));
                }

                statValueBuilder.append("]");

                String tags = getNode("tags", statsNode);
                String stringFields = getNode("string_fields",statsNode);
                String nonStringFields = getNode("nonstring_fields",statsNode);

                // Tag and field texts are copied verbatim, so their comma-separated contents must
                // already be in list form. A missing child element contributes an empty list `[]`.
                statValueBuilder.append(",[").append(tags).append("],[").append(stringFields).append("],[").append(nonStringFields).append("]]");
                return statValueBuilder.toString();

            }
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_XML_MALFORMED.getErrorCode(),1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_XML_MALFORMED :: Cannot Initialize statRecord for statKey -> "+statKey, e);//No I18N
            // Records a count under the `statsdberror` definition, which the static block
            // registers, so this works even before `initialize`.
            StatsDB.addData("statsdberror",statKey,"STATRECORD_XML_MALFORMED", DC.getCluster(), DC.getServertype(),"stats_error",1);//No I18N
        }
        return null;
    }

    /**
     * Returns the text of the first descendant element with the given tag name, searching at any
     * depth and not only direct children, or an empty string when there is none. The node must be
     * an `Element`, otherwise the cast throws.
     */
    private static String getNode(String str, Node nodes) {
        Element eElementSub = (Element) nodes;
        if (eElementSub.getElementsByTagName(str).item(0) != null) {
            return eElementSub.getElementsByTagName(str).item(0).getTextContent();
        }
        return "";
    }

    /**
     * Adds the built-in definitions, overwriting any same-named key loaded earlier. The meta
     * values follow `META_NAME_LIST` order; for example, `meminfo` has stattype `qos`, database
     * `qos_gridandsysteminfo`, an empty rp, measurement `meminfo` and is_instant_data `true`. Some
     * groups depend on flags in `statsConfMap`, so the settings must be loaded first. A group left
     * out because its flag is off is not removed if it was added by an earlier call.
     */
    public static void systemStatKeys() {
        try {
            if(statsDefs==null)
            {
                statsDefs = new ConcurrentHashMap<String, String>();
            }


            statsDefs.put("bandwidth", "[[qos,qos_gridandsysteminfo,,bandwidth,true],[servertype,access,schema],[],[writebytes,readbytes]]");

            statsDefs.put("meminfo", "[[qos,qos_gridandsysteminfo,,meminfo,true],[servertype],[],[total,used]]");

            statsDefs.put("httphits"
                    , "[[qos,qos_gridandsysteminfo,,httphits,false],[servertype,domain,access,schema],[],[count]]");

            statsDefs.put("gc", "[[qos,qos_gridandsysteminfo,,gc,true],[servertype,gcname],[],[gctime,gccount]]");

            statsDefs.put("diskusage", "[[qos,qos_gridandsysteminfo,,diskusage,true],[servertype],[],[totalspace,usedspace,freespace,usedpercentage,freepercentage]]");

            statsDefs.put("influx_write_usage", "[[qos,qos_statsdb,,influx_write_usage,false],[stat_type,db,rp,msr,stat_datatype,servertype],[],[count]]");
            statsDefs.put("aws_to_sc_stats", "[[qos,qos_statsdb_api,,AWS_to_SC,false],[stat_type,db,servertype],[],[count]]");
            statsDefs.put("influx_read_usage", "[[qos,qos_statsdb,,influx_read_usage,false],[stat_type,db,msr,servertype,http_req_method,result_format],[],[count,duration]]");
            statsDefs.put("influx_db_created", "[[qos,qos_statsdb,,influx_db_created,false],[stat_type,db],[],[count]]");

            statsDefs.put("cpu_info", "[[qos,qos_gridandsysteminfo,,cpu_info,true],[servertype],[],[load_avg,load_percentage,system_cpu_percentage,process_cpu_percentage,cpu_time,thread_count,no_of_cpus,no_of_cores,count]]");
            statsDefs.put("pidstats","[[qos,qos_gridandsysteminfo,,pidstats,true],[servertype],[pid],[]]");

            statsDefs.put("gridoperation", "[[metric,admin,,gridoperation,false],[opr,cluster],[],[count,exectime]]");


            statsDefs.put("cassandra_usage", "[[qos,qos_cassandra,,usage,false],[servertype,cass_cluster,keyspace,cf,cassandra_ip,opr],[],[exec_time,count]]");
            // Besides the first five values, this definition sets is_range_data to `true` and
            // range_min_data to `10`, with the range_max, sample_time and exclude_serverip
            // positions empty and high_precision_time `false`.
            statsDefs.put("cassandra_read_range", "[[qos,qos_cassandra,,read_usage_range,false,true,10,,,,false],[servertype,cass_cluster,keyspace,cf,cassandra_ip],[],[count]]");
            statsDefs.put("cassandra_query_time_range", "[[qos,qos_cassandra,,query_time_range,false,true,10,,,,false],[servertype,cass_cluster,keyspace,cf,cassandra_ip,opr],[],[duration]]");
            statsDefs.put("cassandra_connection_init","[[qos,qos_cassandra,,connection_init,true],[servertype,cluster,cass_cluster,protocol_version,consistency_level,compression,auth_provider,retry_policy,reconnection_policy,init_status],[contact_points],[count,time_taken]]");


            statsDefs.put("issue_actv_monitor", "[[metric,activity_monitor,,errors,false],[servertype,module,errortype],[],[count]]");

            statsDefs.put("error_db_actv_monitor", "[[metric,activity_monitor,,error_cluster_mismatch,false],[cluster,mismatch_cluster,module],[],[count]]");


            statsDefs.put("redis_usage","[[qos,qos_redis,,usage,false],[redisip,method,servertype],[],[exec_time,count]]");
            statsDefs.put("redis_error","[[qos,qos_redis,,error,false],[redisip,method,servertype],[exception],[count]]");
            statsDefs.put("redis_monitor","[[qos,qos_redis,,monitor,true],[redisip,servertype],[],[maxIdle,minIdle,numActive,numIdle,numWaiters,maxBorrowWaitTime,meanBorrowWaitTime,dbName,count]]");

            statsDefs.put("bci_component_hits","[[qos,bytecode_processor,,components_in_server,false],[cluster,repo,blog,component,class_name,method_name],[line_number],[hits,duration,count]]");
            // The measurement name is taken from the server type at the time of this call, so each
            // server type writes to its own measurement.
            statsDefs.put("bci_server_hits","[[qos,bytecode_processor,,"+ DC.getServertype() + ",false],[cluster,blog,component,class_name,method_name],[line_number],[hits,duration,count]]");
            statsDefs.put("bci_disabled","[[qos,bytecode_processor,,disabled_bci,false],[cluster,is_wms_inst_enabled],[],[count]]");

            // Session definitions are added only when `recordsessions` is set to `true`; the
            // default is off.
            if (isSessionStatsEnabled()) {
                statsDefs.put("wmssessions", "[[qos,qos_gridandsysteminfo,,wmssessions,true],[servertype,prd,ctype,sessiontype,access,domain,port],[],[count]]");
            }

            statsDefs.put("wdbhits", "[[qos,qos_gridandsysteminfo,,wdbhits,false],[servertype,clustername,wdbtype,dbname,cfname,opr],[],[hcount,hduration,objsize]]");
            statsDefs.put("wdbstats", "[[qos,qos_gridandsysteminfo,,wdbstats,true],[servertype,dbname],[errormsg],[sizebytes,records]]");
            // This definition contains spaces after its commas. Its sixth meta value sets
            // is_range_data to `true`, and its seventh sets range_min_data to `1`.
            statsDefs.put("wdbsizemetric", "[[qos, qos_gridandsysteminfo, , wdbsizemetric, false, true, 1],[servertype,clustername,dbname,cfname],[],[objsize]]");
            statsDefs.put("rocksdbstats", "[[qos,qos_gridandsysteminfo,,rocksdbstats,true],[dbname,cfname],[],[records,sizebytes,walsyncmicros,writestall]]");

            // The task-engine, DES, TPE and logger groups below are added by default and are left
            // out only when their setting is present and not `true`.
            if (isTaskEngineStatsEnabled()) {
                statsDefs.put("tesinstats", "[[qos,qos_executor,,tesinstats,false],[servertype,cluster,prd,tmname,engine,task],[],[count]]");
                statsDefs.put("blockedevents", "[[qos,qos_executor,,blockedevents,false],[servertype,cluster,tmname,engine,task],[],[count]]");
                statsDefs.put("droppedevents", "[[qos,qos_executor,,droppedevents,false],[servertype,cluster,tmname,engine,task],[],[count]]");

                statsDefs.put("tesoutstats", "[[qos,qos_executor,,tesoutstats,false],[servertype,cluster,tmname,engine,task,prd,handletype],[],[count,tenginetime,exectime]]");
                statsDefs.put("testampered", "[[metric,metric_executor,,testampered,false],[servertype,cluster,tmname,engine,task],[],[count]]");
                statsDefs.put("tesfilterstats", "[[qos,qos_executor,,tesfilterstats,false],[servertype,cluster,tmname,engine,task],[],[count]]");
                statsDefs.put("seqstats", "[[qos,qos_executor,,seqstats,false],[servertype,cluster,tmname,engine,task,queueID],[],[count,tenginetime,exectime]]");
                statsDefs.put("seqdebug", "[[metric,metric_executor,,seqdebug,false],[servertype,cluster,tmname,engine,task],[seqid],[count]]");

                statsDefs.put("tesbklg", "[[qos,qos_executor,,tesbklg,true],[servertype,cluster,tmname,queue],[],[inq,outq,qsize]]");
                statsDefs.put("tethreadallocation", "[[qos,qos_executor,,tethreadallocation,true],[servertype,cluster,tmname,engine],[],[count]]");
                statsDefs.put("tefpstats","[[qos,qos_executor,,tefpstats,true],[servertype,cluster,tmname],[],[maxactivethreads,totalthreads,maxpoolsize]]");
                statsDefs.put("isolationstats","[[qos,qos_executor,,isostats,true],[servertype,cluster,tmname,engine],[],[isolatedseqids,isolationthreads,maxpoolsize]]");
                statsDefs.put("isolationcount","[[qos,qos_executor,,isolationcount,false],[servertype,cluster,tmname,engine,task],[],[count]]");

                statsDefs.put("drainstats", "[[qos,qos_executor,,drainstats,true],[servertype,cluster,tmname,engine,queueid],[],[count]]");
                statsDefs.put("stopengine", "[[qos,qos_executor,,stopengine,false],[servertype,cluster,tmname,engine,taskname],[],[count]]");
            }

            if (isDESStatsEnabled()) {
                statsDefs.put("desinstats", "[[qos,qos_executor,,desinstats,false],[servertype,cluster,engine],[],[eventcount]]");
                statsDefs.put("desoutstats", "[[qos,qos_executor,,desoutstats,false],[servertype,cluster,engine],[],[eventcount,count]]");
            }

            if(isWMSTPEStatsEnabled()){
                statsDefs.put("tpeinstats", "[[qos,qos_executor,,tpeinstats,false],[servertype,cluster,executor],[],[eventcount]]");
                statsDefs.put("tpeoutstats", "[[qos,qos_executor,,tpeoutstats,false],[servertype,cluster,executor],[],[eventcount,executiontime]]");
                statsDefs.put("tpethreadstats","[[qos,qos_executor,,tpethreadstats,true],[servertype,cluster,executor],[],[corepoolsize,maxpoolsize,largestpoolsize,activepoolsize]]");
                statsDefs.put("tpebqstats","[[qos,qos_executor,,tpebqstats,true],[servertype,cluster,executor],[],[size]]");
            }

            if (isWmsLoggerStatsEnabled()) {
                statsDefs.put("sst_server_side_usage","[[qos,qos_wmslogger,,sst_server_side_usage,false],[service,prd,category,status],[],[count]]");
            }

            statsDefs.put("wms_events_usage","[[qos,qos_gridandsysteminfo,,wms_events_usage,false],[cluster,operation_name,type,task_manager,task_engine,task_name],[],[count]]");

            statsDefs.put("bqstat", "[[qos,qos_gridandsysteminfo,,bq,false],[cluster,category],[],[in,out,qsize]]");
            // As with `bci_server_hits`, the measurement is the current server type, captured when
            // this line runs.
            statsDefs.put("bq_servertype", "[[metric,metric_bq,,"+ DC.getServertype() + ",false],[cluster,category,sub_category],[],[in,out,qsize]]");

            statsDefs.put("bbpoolstats", "[[metric,metric_bbpool,,bbpoolstats,false],[],[],[fatalallocerrors,allocsize,alloccount,deallocsize,dealloccount,unpooledbuffersize,avgalloctime,allocpercentage]]");

            statsDefs.put("iam_stats", "[[qos,tp_component_stats,,iam_hits,false],[cluster,servertype,api,method_name],[],[time_taken,count]]");
            statsDefs.put("ear_stats", "[[qos,tp_component_stats,,ear_hits,false],[cluster,servertype,opr,status],[],[time_taken,count]]");
            // A new listener instance is registered each time this method runs, so repeated calls
            // to `initialize` register one more listener each time.
            WmsEvent.registerEventListner(new WmsEventMetricListenerImpl());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"PS --> Exception in systemStatKeys",e);//No I18N
        }
    }

    /**
     * Called from the static block, so these definitions exist before any configuration load. The
     * null check cannot trigger there, because the field initializer has already run.
     */
    private static void errorInstrumentation() {
        if(statsDefs==null)
        {
            statsDefs = new ConcurrentHashMap<String,String>();
        }
        statsDefs.put("statsdberror", "[[metric,statsdb,,error,false],[statskey,responsecode,cluster,servertype,errortype],[],[count]]");

        statsDefs.put("cassandradberror", "[[metric,cassandra,,error,false],[cass_cluster,keyspace,cf,cassandra_ip,servertype,opr],[error_msg],[count]]");
    }
    private static void moduleInstrumentation() {
        if(statsDefs==null)
        {
            statsDefs = new ConcurrentHashMap<String,String>();
        }
        // The measurement is the server type plus `_error`, taken from `DC` while the class is
        // being initialized, before `initialize` can run.
        statsDefs.put("moduleerror", "[[metric,errorinfo,," + DC.getServertype() + "_error,false],[cluster,modulecode,errorcode],[],[count]]");

        statsDefs.put("modulefailure", "[[metric,errorinfo,,overall,false],[servertype,modulecode],[],[count]]");
    }

    /**
     * Merges the given definitions over existing ones without re-running `systemStatKeys`, so
     * later defaults do not override them. A null table, or a null key or value, lands in the
     * catch and returns false.
     */
    public static boolean loadStatsKeyDef(Hashtable<String, String> defs) {
        try {
            if(statsDefs==null)
            {
                statsDefs = new ConcurrentHashMap<String,String>();
            }

            statsDefs.putAll(defs);

            LOGGER.info("PS --> StatsKeys loaded successfully");//No I18N
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"PS --> Error while loading stats Keys. Exception...",e);//No I18N
            return false;
        }
    }

    /**
     * Merges settings and marks the class initialized without reading any definition files or
     * calling `systemStatKeys`. Flags that gate definitions take effect only on a later
     * `initialize`. A null argument returns false.
     */
    public static boolean loadInfluxConf(Map<String,String> statsConf) {
        try {
            if(statsConfMap==null)
            {
                statsConfMap = new Hashtable<String,String>();
            }

            statsConfMap.putAll(statsConf);
            LOGGER.info("PS --> StatsConf loaded successfully");//No I18N
            initialized = true;
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"PS --> Error while loading InfluxConf. Exception...",e);//No I18N
            return false;
        }
    }

    /**
     * Returns the live map, not a copy, so a caller's changes are visible to every other user of
     * these definitions.
     */
    public static ConcurrentHashMap<String, String> getStatDefs() {
        return statsDefs;
    }

    public static String getStatDef(String statKey) {
        return statsDefs.get(statKey);
    }

    public static String getServerIp() {
        return serverIP;
    }

    /**
     * Only checks whether a setting with this name exists in `statsConfMap`; the endpoint
     * inventory map is not consulted.
     */
    public static boolean isIpPresentForStatType(String statType) {
        if(statType!=null){
           return statsConfMap.containsKey(statType);
        }
        return false;
    }

    /**
     * Uses the endpoint registered under the `qos` stat type, which is the stat type most built-in
     * definitions use.
     */
    public static String getDefaultWnet() {
        return getWnet("qos");
    }
    public static String getDefaultAuth() {
        return getAuth("qos");
    }
    /**
     * Returns null when no endpoint is registered for the type, unlike `getAuth`.
     */
    public static String getWnet(String stype) {
        return influxInventoryMap.get(stype);
    }

    /**
     * Returns an empty string instead of null when the type has no credentials, so callers can
     * append the result directly.
     */
    public static String getAuth(String stype) {
        return influxAuthMap.getOrDefault(stype,"");
    }

    public static String getDirectory() {
        if(statsConfMap.containsKey("directory")){
            return statsConfMap.get("directory");
        }
        return ServerUtil.dataHome;
    }

    /**
     * Like the other integer getters without a try block, a present but non-numeric value throws
     * `NumberFormatException` to the caller instead of falling back to the default.
     */
    public static int getDispatchQueueSize() {
        if (statsConfMap.containsKey("qsize")) {
            return Integer.parseInt(statsConfMap.get("qsize"));
        }
        return 5000;
    }

    public static int getBatchSize() {
        if (statsConfMap.containsKey("batchsize")) {
            return Integer.parseInt(statsConfMap.get("batchsize"));
        }
        // Returns -1 when `batchsize` is absent.
        return -1;
    }

    public static int getBatchTime() {
        if (statsConfMap.containsKey("batchtime")) {
            return Integer.parseInt(statsConfMap.get("batchtime"));
        }
        // Returns -1 when `batchtime` is absent.
        return -1;
    }

    public static int getProfilerInterval() {
        if (statsConfMap.containsKey("profilerinterval")) {
            return Integer.parseInt(statsConfMap.get("profilerinterval"));
        }
        // Defaults to 60000 when `profilerinterval` is absent.
        return 60000;
    }

    public static boolean isSessionStatsEnabled() {
        if (statsConfMap.containsKey("recordsessions")) {
            // `Boolean.parseBoolean` is true only for `true` in any case; a stored null becomes
            // the text `null` and so reads as false.
            return Boolean.parseBoolean(""+statsConfMap.get("recordsessions"));
        }
        return false;
    }

    public static boolean isWDBStatsEnabled() {
        if (statsConfMap.containsKey("wdbstatsenabled")) {
            return Boolean.parseBoolean(""+statsConfMap.get("wdbstatsenabled"));
        }
        return false;
    }

    public static boolean isTaskEngineStatsEnabled() {
        if (statsConfMap.containsKey("taskenginestatsenabled")) {
            return Boolean.parseBoolean(""+statsConfMap.get("taskenginestatsenabled"));
        }
        return true;
    }

    public static boolean isDESStatsEnabled() {
        if (statsConfMap.containsKey("desstatsenabled")) {
            return Boolean.parseBoolean(""+statsConfMap.get("desstatsenabled"));
        }
        return true;
    }

    public static boolean isWMSTPEStatsEnabled() {
        if (statsConfMap.containsKey("wmstpestatsenabled")) {
            return Boolean.parseBoolean(""+statsConfMap.get("wmstpestatsenabled"));
        }
        return true;
    }

    /**
     * An explicit `taskenginebklgenabled` setting always wins. When it is absent, the result
     * follows `isTaskEngineStatsEnabled`, so by default both are true.
     */
    public static boolean isTaskEngineBbklgEnabled() {
        if(isTaskEngineStatsEnabled() && !statsConfMap.containsKey("taskenginebklgenabled")){
            return true;
        }
        if (statsConfMap.containsKey("taskenginebklgenabled")) {
            return Boolean.parseBoolean(""+statsConfMap.get("taskenginebklgenabled"));
        }
        return false;
    }

    public static boolean isStatsEnabled() {
        if (statsConfMap.containsKey("statsenabled")) {
            return Boolean.parseBoolean(""+statsConfMap.get("statsenabled"));
        }
        return true;
    }

    public static boolean isDataDebugEnabled() {
        if (statsConfMap.containsKey("datadebug")) {
            return Boolean.parseBoolean(""+statsConfMap.get("datadebug"));
        }
        return false;
    }

    public static String getDB() {
        return getDB("defaultdb");
    }
    /**
     * Returns the raw setting under the given name, or null when it is absent; `getDB()` looks up
     * the `defaultdb` entry.
     */
    public static String getDB(String dbname) {
        return statsConfMap.get(dbname);
    }
    /**
     * Unlike most integer getters, a malformed value is logged and the method falls back to 3000
     * instead of throwing.
     */
    public static int getHttpConnectTimeout() {
        try {
            if (statsConfMap.containsKey("connecttimeout")) {
                return Integer.parseInt(statsConfMap.get("connecttimeout"));
            }
        }catch (Exception http){
            LOGGER.severe("NS--> Error while getting HttpConnectTimeout from StatsConf"+http.getMessage());
        }
        return 3000;
    }
    /**
     * A malformed or missing `readtimeout` gives 20000.
     */
    public static int getHttpReadTimeout() {
        try {
            if (statsConfMap.containsKey("readtimeout")) {
                return Integer.parseInt(statsConfMap.get("readtimeout"));
            }
        }catch (Exception http){
            LOGGER.severe("NS--> Error while getting HttpReadTimeout from StatsConf"+http.getMessage());
        }
        return 20000;
    }

    public static int getNetworkCheckerInterval() {
        if (statsConfMap.containsKey("networkcheckerinterval")) {
            return Integer.parseInt(statsConfMap.get("networkcheckerinterval"));
        }
        // Defaults to 180000 when `networkcheckerinterval` is absent.
        return 180000;
    }

    public static int getDispatchersCount() {
        if (statsConfMap.containsKey("dispatchercount")) {
            return Integer.parseInt(statsConfMap.get("dispatchercount"));
        }
        // Defaults to a single dispatcher when `dispatchercount` is absent.
        return 1;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Defaults to true; only a present `periodiccollector` value other than `true` turns it off.
     */
    public static boolean collectAtStartofMin() {
        if (statsConfMap.containsKey("periodiccollector")) {
            return Boolean.parseBoolean(statsConfMap.get("periodiccollector"));
        }
        return true;
    }


    public static boolean isWmsLoggerStatsEnabled() {
        if (statsConfMap.containsKey("wmsloggerstatsenabled")) {
            return Boolean.parseBoolean(statsConfMap.get("wmsloggerstatsenabled"));
        }
        return true;
    }

    /**
     * Defaults to true when `wmseventstatsenabled` is absent. It is read on each call, so a later
     * settings load changes the result.
     */
    public static boolean isWmsEventStatsEnabled() {
        if (statsConfMap.containsKey("wmseventstatsenabled")) {
            return Boolean.parseBoolean(statsConfMap.get("wmseventstatsenabled"));
        }
        return true;
    }
}
