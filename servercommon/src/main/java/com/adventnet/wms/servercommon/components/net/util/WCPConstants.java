/*
 * Gathers the fixed header keys, status codes, statistics names and labels shared by the
 * connection, request and stats code, grouped into nested classes by topic. Three nested classes
 * map an int code to a name with a switch: PacketType.getPacketTypeString, CONTROL.getName and
 * BQDrainStatus.getStats. IDB.DcNames.isValidDcName checks a name against a fixed set. INFO fills
 * WCPINFO_ORDER in its static initializer, so that list is complete once INFO is first loaded.
 * ClientType ties each client kind to one of the URI strings declared at the top.
 */
package com.adventnet.wms.servercommon.components.net.util;

import java.util.ArrayList;
import java.util.List;

public class WCPConstants
{
	public static final long WCP_FLAG_EMPTY =0;
	public static final int WCP_DEFAULT_PAYLOAD_TYPE = 0;
	public static final int IDB_LOADTEST_PAYLOAD_TYPE = 1;
	public static final int LOADTEST_STATS_COLLECTOR = 2;
	
	public static final int WCP_SERVER_ACCEPT_TIME = 5;
	/**
	 * Two-letter codes for the load-balancing technique; compare against these constants rather
	 * than retyping the strings.
	 */
	public static final String WCP_DEFAULT_LB_TECHNIQUE = "df";
	public static final String WCP_ROUND_ROBIN_LB_TECHNIQUE = "rr";
	public static final String WCP_LEAST_LOADED_LB_TECHNIQUE = "ll";
	
	/**
	 * WCPAccessLogger reads the header with this name as the method field of each access-log
	 * record. The strings srv, api and idb declared below are also the values ClientType.getURI
	 * returns.
	 */
	public static final String WCP_URI = "wcpuri";
	public static final String WCP_IDB_URI = "idb";
	public static final String WCP_API_URI = "api";
	public static final String WCP_SERVER_URI = "srv";
	public static final String WCP_BACKUP_URI = "backup";
	public static final String WCP_AR_URI = "ar";
	public static final String WCP_RTCP_URI = "rtcpproxy";
	
	public static final String ON_DEMAND_CLUSTER_NAME = "direct";
	
	/**
	 * The texts success and failure are repeated with identical values by
	 * STATS_WCP_DATA_STATUS_SUCCESS and _FAILURE, so the two families are equal by equals.
	 */
	public static final String STATS_CONNECTION_SUCCESS = "success";
	public static final String STATS_CONNECTION_FAILURE = "failure";
	public static final String STATS_CONNECTION_LIFETIME = "lifetime";
	public static final String STATS_CONNECTION_ONCONNECT = "conn_onconnect";
	public static final String STATS_CONNECTION_ONCLOSE = "conn_onclose";
	/**
	 * The notify counters use the text nyt, not nty as in the constant names, so anything reading
	 * the stats by string must use nyt.
	 */
	public static final String STATS_MSG_DATA_SENT = "data_sent";
	public static final String STATS_MSG_ACK_RECEIVED = "ack_received";
	public static final String STATS_MSG_NTY_RECEIVED = "nyt_received";
	public static final String STATS_MSG_NTY_ACK_SENT = "nyt_ack_sent";
	public static final String STATS_MSG_META_RECEIVED = "meta_received";
	public static final String STATS_MSG_CTRL_RECEIVED = "ctrl_received";
	public static final String STATS_FRWD_DATA_SENT = "frwd_data_sent";
	public static final String STATS_FRWD_ACK_RECEIVED = "frwd_ack_received";
	public static final String STATS_PACKET_RESEND = "packet_resend";
	public static final String STATS_REQUEST_SENT = "req_sent";
	public static final String STATS_REQUEST_ACK_RECEIVED = "req_ack_received";
	public static final String STATS_RESPONCE_RECEIVED = "res_received";
	public static final String STATS_RESPONSE_ACK_SENT = "res_ack_sent";
	
	/**
	 * Opposite-direction counterparts of the keys above: for example, data_sent pairs with
	 * data_received, and ack_received pairs with ack_sent.
	 */
	public static final String STATS_MSG_DATA_RECEIVED = "data_received";
	public static final String STATS_MSG_ACK_SENT = "ack_sent";
	public static final String STATS_MSG_NTY_SENT = "nyt_sent";
	public static final String STATS_MSG_NTY_ACK_RECEIVED = "nyt_ack_received";
	public static final String STATS_MSG_META_SENT = "meta_sent";
	public static final String STATS_MSG_CTRL_SENT = "ctrl_sent";
	public static final String STATS_FRWD_DATA_RECEIVED = "frwd_data_received";
	public static final String STATS_FRWD_ACK_SENT = "frwd_ack_sent";
	public static final String STATS_REQUEST_RECEIVED = "req_received";
	public static final String STATS_REQUEST_ACK_SENT = "req_ack_sent";
	public static final String STATS_RESPONSE_ACK_RECEIVED = "res_ack_received";
	
	/**
	 * The direction flag that goes with the rtt key uses RTT_IN as 1 and RTT_OUT as 0.
	 */
	public static final String STATS_MSG_RTT = "rtt";
	public static final int RTT_IN = 1;
	public static final int RTT_OUT = 0;
	
	public static final String STATS_LISTENER_ONMESSAGE = "on_message";
	public static final String STATS_LISTENER_ONERROR = "on_error";
	public static final String STATS_LISTENER_ONNOTIFY = "on_notify";
	public static final String STATS_LISTENER_HANDLEFORWARD = "handle_forward";
	public static final String STATS_LISTENER_META = "meta";
	
	public static final String STATS_WCP_DATA_STATUS_SUCCESS = "success";
	public static final String STATS_WCP_DATA_STATUS_FAILURE = "failure";
	public static final String STATS_WCP_DATA_STATUS_DROP= "drop";
	public static final String STATS_WCP_DATA_SIZE_EXCEEDS= "exceeds";
	
	/**
	 * These codes are held as Strings, unlike the int values in StatusCode, so a String code
	 * compared by equals with a boxed StatusCode.SUCCESS never matches.
	 */
	public static final String SUCCESS_RESPONSE_CODE = "200";
	public static final String SUCCESS_RESPONSE_STRING = "OK";
	public static final String REQUEST_TIMEOUT_CODE = "408";
    public static final String REQUEST_TIMEOUT_STRING = "request_timeout";
    public static final String REDIRECT_RESPONSE_CODE = "307";
    public static final String INTERNAL_SERVER_ERROR_CODE = "500";

    /**
     * Most of these header names start with x-, but REQUEST_EXPIRY_TIME does not, and it is a
     * different key from WCP_REQ_EXPIRY_TIME. Lookups must use the exact string each time.
     */
    public static final String IS_FORWARD_REQUEST = "x-isforward-request";
    public static final String IS_BROADCAST_REQUEST = "x-broadcast-request";
    public static final String BROADCAST_DEST_DC = "x-broadcast-dest-dc";
    public static final String REQUEST_PATH                 = "x-request-path";
    public static final String REQUEST_ORIGIN_IP            = "x-request-origin-ip";
    public static final String REQUEST_ID                   = "x-wcp-reqid";
    public static final String WCP_REQ_EXPIRY_TIME			= "x-wcp-req-exp-time";
    public static final String WCP_REQ_ORIGIN_TIME			= "x-wcp-req-origin-time";
    public static final String WCP_RESPONSE_STATUS			= "x-wcp-response-status";
    public static final String WCP_SERVLET_NAME = "x-wcp-servlet-name";
    public static final String REQUEST_REMOTE_IP			= "x-wcp-req-remote-ip";
    public static final String WCP_BYTE_DATA 				= "x-wcp-byte-data";
    public static final String WCP_BYTE_META_INFO 			= "x-wcp-byte-data-meta-info";
    public static final String REQUEST_EXPIRY_TIME			= "wcp-request-expiry-time";
    public static final String IS_ARB_CONTROL_PACKET			= "x-wcp-isarb-control-packet";
	public static final String WCP_THREAD_PREFIX="WCP/";
	public static final String IPADDRESS_PATTERN = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	public static final String BQ_CATEGORY = "WCP";
	public static final String WCP_DEFAULT_SETUP="default";
	
	
	/**
	 * WCPINFO_ORDER sets an order over these labels that follows the static block, not the
	 * declaration order; for example, IS_NIO_CLIENT comes between SEEDSMAP and PORT. ORDER itself
	 * is not in the list. Because final only fixes the reference, the list contents can still be
	 * changed by any caller.
	 */
	public static class INFO{
		public static final String ORDER="_order";
		public static final List<String> WCPINFO_ORDER = new ArrayList<String>(); 
		public static final String POOLNAME="PoolName";
		public static final String SERVERTYPE="ServerType";
		public static final String REMOTE_SERVERTYPE="RemoteServerType";
		public static final String REMOTE_CLUSTER="RemoteCluster";
		public static final String CONTEXT="Context";
		public static final String SEEDSMAP="SeedsMap";
		public static final String PORT="Port";
		public static final String LB_TECH="LB_Tech";
		public static final String IS_AR_ENABLED="isAREnabled";
		public static final String IS_CV_DEPENDENT="isCVDependent";
		public static final String IS_SSL_BASED="isSSLBased";
		public static final String IS_NIO_CLIENT="isNIOClient";
		public static final String IS_SELF_CONNECTION_ENABLED="isSelfConnEnabled";
		public static final String CALLBACK_HANDLER_POOLSIZE="CallBackHandler Core-Max PoolSize";
		public static final String RESPONSE_HANDLER_POOLSIZE="ResponseHandler Core-Max PoolSize";
		public static final String IDB_CALLBACK_HANDLER_POOLSIZE="IDBCallBackHandler Core-Max PoolSize";
		public static final String BUFFERED_QUEUE_SIZE="BufferedQueue Size";
		public static final String MIN_CONNECTION_PER_IP="Min ConnectionPerIp";
		public static final String MAX_CONNECTION_PER_IP="Max ConnectionPerIp";
		public static final String MAX_DATA_PER_CONNECTION="Max DataPerConnection";
		static{
			WCPINFO_ORDER.add(POOLNAME);
			WCPINFO_ORDER.add(SERVERTYPE);
			WCPINFO_ORDER.add(REMOTE_SERVERTYPE);
			WCPINFO_ORDER.add(REMOTE_CLUSTER);
			WCPINFO_ORDER.add(CONTEXT);
			WCPINFO_ORDER.add(SEEDSMAP);
			WCPINFO_ORDER.add(IS_NIO_CLIENT);
			WCPINFO_ORDER.add(PORT);
			WCPINFO_ORDER.add(LB_TECH);
			WCPINFO_ORDER.add(IS_AR_ENABLED);
			WCPINFO_ORDER.add(IS_CV_DEPENDENT);
			WCPINFO_ORDER.add(IS_SSL_BASED);
			WCPINFO_ORDER.add(IS_SELF_CONNECTION_ENABLED);
			WCPINFO_ORDER.add(CALLBACK_HANDLER_POOLSIZE);
			WCPINFO_ORDER.add(RESPONSE_HANDLER_POOLSIZE);
			WCPINFO_ORDER.add(IDB_CALLBACK_HANDLER_POOLSIZE);
			WCPINFO_ORDER.add(BUFFERED_QUEUE_SIZE);
			WCPINFO_ORDER.add(MIN_CONNECTION_PER_IP);
			WCPINFO_ORDER.add(MAX_CONNECTION_PER_IP);
			WCPINFO_ORDER.add(MAX_DATA_PER_CONNECTION);
		}
	}
	
	public static class PacketHeader{
		public static final String QUEUE_TIME="x-bq-intime";
		public static final String SERVLET_IN_TIME="x-servlet-intime";
	}
	
	public static class PacketType
	{
		public static final String DATA="data";
		public static final String META="meta";
		public static final String NOTIFY="notify";
		public static final String CONTROL="control";
		public static final String FORWARD = "forward";
		public static final String REQUEST = "request";
		public static final String RESPONSE = "response";
		public static final String CB_REQUEST = "cb-request";
		public static final String CB_RESPONSE = "cb-response";
		public static final String IDB_DATA="idb-data";
		public static final String IDB_CB_DATA= "idb-cb-data";
		public static final String IDB_REQUEST="idb-request";
		public static final String IDB_RESPONSE="idb-response";
		public static final String IDB_CB_NOTIFY="idb-cb-notify";
		
		/**
		 * Codes 1 and 3 through 15 each return one name, for example 9 gives idb-data and 14 gives
		 * cb-request. Code 2 has no case, so it returns null like any value outside that range,
		 * and callers must handle null.
		 */
		public static String getPacketTypeString(int packtype)
		{
			switch(packtype)
			{
				case 1:return DATA;
				case 3:return META;
				case 4:return NOTIFY;
				case 5:return CONTROL;
				case 6:return FORWARD;
				case 7:return REQUEST;
				case 8:return RESPONSE;
				case 9:return IDB_DATA;
				case 10:return IDB_CB_DATA;
				case 11:return IDB_REQUEST;
				case 12:return IDB_RESPONSE;
				case 13:return IDB_CB_NOTIFY;
				case 14:return CB_REQUEST;
				case 15: return CB_RESPONSE;
				default :return null;
			}
		}	
	}
	
	public static class CommunicationType{
		public static final String MSG_SENT = "msg_sent";
		public static final String MSG_RECEIVED = "msg_received";
		public static final String ACK_SENT= "ack_sent";
		public static final String ACK_RECEIVED= "ack_received";
	}
	
	public static class ConnectionPool{
		public static final int CREATED= 1;
		public static final int ALREADY_EXISTS= 2;
	}

	/**
	 * Control opcodes 1 to 6. getName returns the constant's own name as text, for example 5 gives
	 * REDIRECT, and null for any other value, even though its parameter is called packetType.
	 */
	public static class CONTROL{
		public static final int PAUSE=1;
		public static final int RESUME=2;
		public static final int START=3;
		public static final int CLOSE=4;
		public static final int REDIRECT=5;
		public static final int ADD_CONNECTION=6;

		public static String getName(int packetType){
			switch(packetType){
				case 1: return "PAUSE";
				case 2: return "RESUME";
				case 3: return "START";
				case 4: return "CLOSE";
				case 5: return "REDIRECT";
				case 6: return "ADD_CONNECTION";
				default: return null;
			}
		}

	}

	public static class META{
		public static final int SEED_CHANGE=1;

	}

	public static class AROpCode{
		public static final int PAUSE=1;
		public static final int DRAIN=2;
	}

	/**
	 * These are ints, separate from the String codes at the top, and 201 here stands for a cluster
	 * version mismatch.
	 */
	public static class StatusCode{
		public static final int SUCCESS=200;
		public static final int CLUSTER_VERSION_MISMATCH=201;
	}

	/**
	 * POOLNAME and IDB_POOLNAME hold the same text, so they compare equal.
	 * WCPAccessLogger.log(Hashtable) reads EVENT_TYPE and DATA_TYPE from the data it logs.
	 */
	public static class IDB{
		public static final String CLUSTER_NAME="idbserver-main";
		public static final String SERVER_TYPE="idbserver";
		public static final String POOLNAME="idbconnpool";
		public static final String IDB_POOLNAME="idbconnpool";
		public static final String CONTEXT = "intra_dc";
		public static final String IDB_CD = "idbcd";

		public static final String SOURCE_DC_NAME = "x-req-source-dc";
		public static final String SOURCE_POOLNAME = "x-req-source-pn";
		public static final String SOURCE_CLUSTER_NAME = "x-req-source-cluster";
		public static final String SOURCE_IP = "x-req-source-ip";
		public static final String SOURCE_CONTEXT = "x-req-source-context";
		public static final String DEST_DC_NAME = "x-req-dest-dc";
		public static final String DEST_CLUSTER_NAME = "x-req-dest-cluster";
		public static final String DEST_CONTEXT = "x-req-dest-context";
		public static final String REMOTE_IP = "x-req-remote-ip";
		public static final String CD_NAME= "cdname";
		public static final String RKEY= "rkey";
		public static final String EVENT_ID= "x-idb-event-id";
		public static final String EVENT_TYPE= "x-idb-event-type";
		public static final String DATA_TYPE= "x-idb-data-type";

		public static class DcNames{
			public static final String US4 = "us4";
			public static final String US3 = "us3";
			public static final String IN1 = "in1";
			public static final String IN2 = "in2";
			public static final String EU1 = "eu1";
			public static final String EU2 = "eu2";
			public static final String CN2 = "cn2";
			public static final String CN3 = "cn3";
			public static final String AU1 = "au1";
			public static final String AU2 = "au2";
			public static final String CT1 = "local";
			public static final String CT2 = "ct2";
			public static final String CSEZ = "csez";

			/**
			 * The input is lower-cased with the default locale before matching, so US4 and us4
			 * both pass. A null name throws NullPointerException from toLowerCase. Switching on
			 * these names works because each one is a compile-time String constant.
			 */
			public static boolean isValidDcName(String dcName){
				switch (dcName.toLowerCase()){
					case US4:
					case US3:
					case IN1:
					case IN2:
					case EU1:
					case EU2:
					case CN2:
					case CN3:
					case AU1:
					case AU2:
					case CT1:
					case CT2:
					case CSEZ: return true;
					default: return false;
				}
			}
		}
	}

	public static class RTCP{
		public static final String RTCP_IDB_SID = "x-rtcp-idb-sid";
		public static final String RTCP_PRD= "x-rtcp-prd";
		public static final String CB_PACKET_TYPE = "x-rtcp-cb-packet-type";
		public static final String RTCP_ZSOID = "x-rtcp-zsoid";
	}

	public static final class Security{
		public static final class HeadersKeys{
			public static final String ACCESS_TOKEN= "x-wcp-accesstoken";
			public static final String FAILED_STATUS= "x-wcp-failed-status";
			public static final String ACCESS_TOKEN_FOR_API= "x-wcp-api-accesstoken";
			public static final String ACCESS_TOKEN_VERIFICATION_STATUS= "x-wcp-accesstoken-verification-status";
		}

		/**
		 * AccessTokenStatus uses 0 to 2 and ConnectionFailedStatusCode uses 501 to 505, so the two
		 * sets never share a value.
		 */
		public static final class AccessTokenStatus{
			public static final int SUCCESS= 0;
			public static final int FAILED = 1;
			public static final int EXPIRED = 2;
		}

		public static final class ConnectionFailedStatusCode{
			public static final int CLUSTER_NOT_ALLOWED = 501;
			public static final int IP_NOT_ALLOWED = 502;
			public static final int ACCESS_TOKEN_VERIFICATION_FAILED = 503;
			public static final int ACCESS_TOKEN_EXPIRED = 504;
			public static final int API_NOT_ALLOWED = 505;
		}

		public static final String SERVER_TO_SERVER_KEY="server2server";
		public static final String API_TO_SERVER_KEY="api2server";
	}

	/**
	 * Each constant is built with one of the URI strings declared at the top, and getURI hands it
	 * back unchanged: srv, api or idb.
	 */
	public enum ClientType{

		SERVER(WCP_SERVER_URI),
		API(WCP_API_URI),
		IDB(WCP_IDB_URI);

		private String uri;

		ClientType( String uri){
			this.uri= uri;
		}

		public String getURI(){
			return this.uri;
		}
	}

	/**
	 * Code 0 gives SUCCESS and codes 1 to 3 name the item that was not found. Any other value,
	 * negative ones included, gives the fixed text unknwon_error exactly as written, so matching
	 * must use that spelling.
	 */
	public static class BQDrainStatus{
		public static String getStats(int drainStats)
		{
			switch(drainStats){
				case 0:return "SUCCESS";
				case 1:return "PoolName Not Found";
				case 2:return "BufferedQueue Not Found";
				case 3: return "IP not found in SeedsMap";
				default :return "unknwon_error";
			}
		}
	}
}
