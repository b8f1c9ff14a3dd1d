/*
 * Gathers the string and int constants that the UTC server code uses as operation names, log-level
 * and log-type names, thread-pool names, server types, status tags, message tags, stream-event
 * codes and web-socket operation codes. Every member except NL is a literal, so any code that
 * matches on them has to use the exact value. Several groups reuse one value under different
 * constant names, so a value alone does not show which group it came from. UTCNListener switches
 * on ACKDATA from this class to choose its acknowledgement path.
 */
package com.zoho.wms.asyncweb.server.utc.constants;

/**
 * Contains the constants used in UTC
 **/
public class UTCConstants {

	    // UTC Constants used as Operations in PS
		public static final String FORWARD_REQ_OPR = "forward_req_opr"; //Forward request to RS

		public static final String FORWARD_DATA_OPR = "forard_data_opr"; //Forward data to RS

		public static final String UNREGISTER_OPR = "unregister_opr"; //Unregister Request to RS

		public static final String PORT_MONITOR = "port_monitor";

		public static final String TOL_SESSIONMSG = "sessionmsg_tol";

		public static final String TOL_WEBSOCKET = "websocket_tol";

		public static final String TOL_WMSSESSION = "wmssession_tol";

		public static final String LOG_LEVEL_INFO = "info";

		public static final String LOG_LEVEL_WARNING = "warning";

		public static final String LOG_LEVEL_SEVERE = "severe";

		public static final String LOG_LEVEL_FINE = "fine";

		/**
		 * Read from the running platform when the class loads, so it is "\n" on Unix-like systems
		 * and "\r\n" on Windows, and text built with it differs between hosts.
		 */
		public static final String NL = System.lineSeparator();

		/**
		 * Log-type names mix case ("EventTracker", "AccessLogger" and "SessionTracker" against the
		 * all-lowercase ones below), so a case-sensitive lookup must use each value exactly as
		 * written.
		 */
		public static final String LOG_TYPE_EVENT_TRACKER = "EventTracker";

		public static final String LOG_TYPE_ACCESS_LOGGER = "AccessLogger";
		
		public static final String LOG_TYPE_SESSION_TRACKER = "SessionTracker";

		public static final String LOG_TYPE_NOTIFICATION_LOGGER= "notificationlogger";

		public static final String LOG_TYPE_S2S_LOGGER= "s2slogger";

		public static final String LOG_TYPE_STATS_LOGGER = "statslog";

		public static final String LOG_TYPE_SYS_LOGGER = "syslogger";

		public static final String LOG_TYPE_ADMIN_LOGGER = "adminlogger";

		public static final String LOG_TYPE_GENERAL_LOGGER = "generallogger";

		public static final String LOG_TYPE_PROXY_LOGGER = "proxylogger";
		
		public static final String LOG_TYPE_HACK_LOGGER = "hacklogger";

		public static final String TP_ASYNC_LOGS = "asynclogs";

		public static final String TP_ASYNC_TIMEOUT = "timeout";

		public static final String ASYNC_TIMEOUT_EXP = "async_timeout_exp";

		public static final String AV_PING= "_";

		public static final String WEBSOCKET = "websocket";

		public static final String HTTP = "http";

		public static final String PEX_URL = "pex_url";

		public static final String PEX_URL_RO = "pex_url_ro";

		/**
		 * The server-type values are all distinct from one another, so one string names exactly
		 * one kind of server.
		 */
		public static final String RS_SERVERTYPE = "rserver";

		public static final String PS_SERVERTYPE = "pserver";

		public static final String PSQ_SERVERTYPE = "psqserver";

		public static final String AWSQ_SERVERTYPE = "awqserver";

		public static final String UTC_SERVERTYPE = "utcserver";

		public static final String SQM_SERVERTYPE = "sqmserver";
		//RTCP
		public static final String RTCP_SERVERTYPE = "rtcpserver";

		public static final String STRM_WRITE_FAIL = "stream_write_fail";

		public static final String STRM_WRITE_SUCC = "stream_write_succ";

		public static final String REG_TYPE_NEW = "new";

		public static final String WRITE_OPR = "write_opr";

		/**
		 * Holds "psunreg", the same value as WCP_SRV_PSUNREG further down, so a comparison against
		 * either constant matches the same string.
		 */
		public static final String PSUNREG = "psunreg";

		public static final String PSUNREG_FAIL = "psunreg_fail";

		/**
		 * Holds "psreg", shared with WCP_SRV_PSREG and TASK_PSREG; changing one of the three
		 * without the others makes tags that are equal today stop matching.
		 */
		public static final String PSREG = "psreg";

		public static final String PSREG_FAIL = "psreg_fail";

		public static final String REQ_SUCC = "req_succ";

		public static final String REQ_FAIL = "req_fail";

		public static final String INVALIDATE_WS_CONN_EXP = "invalidateWSConn_exp";

		//WMSConnectionPool Constants

	    public static final String WCP_CREATE_CONNPOOL = "wcp_createconnpool";

	    /**
	     * Every value in this group starts with "wcp_" followed by a camel-case name, so the group
	     * can be picked out by that prefix.
	     */
	    public static final String WCP_UPDATE_CB_NOTIFIER = "wcp_updateCBNotifier";

	    public static final String WCP_SENDDATA = "wcp_sendData";

	    public static final String WCP_SENDDATA_TO_DR = "wcp_sendDataToDr";

	    public static final String WCP_SENDDATA_TO_DC = "wcp_sendDataToDc";

	    public static final String WCP_NOTIFY_SRC = "wcp_notifySource";

	    public static final String WCP_SENDREQ = "wcp_sendRequest";

	    public static final String WCP_SENDREQ_TO_DR = "wcp_sendRequestToDr";

	    public static final String WCP_FORWARDREQ = "wcp_forwardRequest";

	    public static final String WCP_SEND_BRDCST_REQ = "wcp_sendBroadCastRequest";

	    public static final String WCP_PAUSE_DATASTREAM = "wcp_pauseDataStream";

	    public static final String WCP_RESUME_DATASTREAM = "wcp_resumeDataStream";

	    public static final String UNKNOWN = "unknown";

	    //TAGS

	    public static final int PS_PUSHMSG = 1 ;

	    /**
	     * Message tags run from 1 to 13, and UTCRESPONSE continues with 14.
	     */
	    public static final int PS_PUSHIMMEDIATELY = 2 ;

	    public static final int PS_PEXMSG = 3 ;

	    public static final int PS_SETOPR = 4 ;

	    public static final int NTY_MSG = 5 ;

	    public static final int PS_WRITE_EXP_MSG = 6 ;

	    public static final int PS_ACK_MSG = 7 ;

	    public static final int PS_PSN_RMS = 8 ;

	    public static final int PS_VLD_CON = 9 ;

	    public static final int PS_NTY_REG = 10 ;

	    public static final int PS_PING_PIPE = 11 ;

	    public static final int RCT_INVREG = 12 ;

	    public static final int  PS_PEX_REQ_COUNT = 13;

	    /**
	     * Reuses 1, as do PS_PUSHMSG, RTCP_CLIENT_STATS and ON_MESSAGE, so a tag of 1 means
	     * something only together with the channel it arrives on.
	     */
	    public static final int  RS_FAILED_SESSIONS = 1;

	    public static final int  RTCP_CLIENT_STATS = 1;

	    public static final int  UTCRESPONSE = 14;

	    //UTC_StreamEvent Constants
	    public static final int ON_MESSAGE = 1;

	    public static final int ON_CLOSE = 2;

	    public static final int ON_WRITE_FAILURE = 3;

	    public static final int ON_WRITECOMPLETE = 4;

	    /**
	     * ACKDATA is 5, the same number as NTY_MSG, and UTCNListener.onMessage sends every type
	     * equal to 5 down its acknowledgement path, where the payload is unpacked as a table of
	     * nested tables.
	     */
	    public static final int ACKDATA= 5;

	    public static final int ON_WRITEACK= 6;

	    //UTC_Server Constants

	    public static final String WCP_SRV_PSREG = "psreg";

	    public static final String WCP_SRV_PSUNREG = "psunreg";

	    /**
	     * Same value as TASK_GET_LIMIT_QUEUE, while GET_LQ below holds "getlimitque", a different
	     * string, so GET_LQ does not match either of them.
	     */
	    public static final String WCP_SRV_GETLIMITQUEUE = "getlimitqueue";

	    public static final String WCP_SRV_REBUILDPIPE = "rebuildpipe";

	    public static final String WCP_SRV_RSREG = "rsreg";

	    public static final String WCP_SRV_RSUNREG = "rsunreg";

	    //UTCRequest Constants

	    public static final String TASK_PSREG = "psreg";

	    public static final String TASK_GET_LIMIT_QUEUE = "getlimitqueue";

	    public static final String WCPERROR = "wcperror";

	    public static final String TP_PSQ_CB_PROCESSOR = "psqcbprocessor";

	    public static final String TP_UTC_CB_PROCESSOR = "utccbprocessor";

	    public static final String ROUTINGOBJOBTAINED = "routingobjset";

	    public static final String REQUESTFORWARDED = "reqforwarded";

	    public static final String REGISTERD = "reqregistered";

	    public static final String UNREGISTERED = "requnregistered";

	    public static final String ROUTINGOBJEXCEP = "routingobjexcep";

	    public static final String INTERFACEOBJEXCEP = "interfaceobjexcep";

	    public static final String FORWARDREQUESTEXEP = "forwardrequestexcep";

	    public static final String FORWARDDATAEXEP = "forwarddataexcep";

	    public static final String REGISTEREXCEP = "reqregisterexcep";

	    public static final String UNREGISTEREEXCEP = "requnregisterexcep";

	    //UTCMode Constants

	    public static final String CMODE_WS = "WS";

	    /**
	     * Connection-mode codes are upper-case ("WS", "LP"), unlike WEBSOCKET and HTTP above, so a
	     * case-sensitive match must use these exact forms.
	     */
	    public static final String CMODE_LP = "LP";

	    //UTCClientManager Constants

	    public static final String TIMERUTIL_EXP = "timerutil_exp";

	    //UTCServletFactory Constants

	    public static final String WCPSERVLET = "wcpservlet.xml";

	    //UTCSession Constants

	    public static final String TP_NTY_MSG = "ntymsg";

	    public static final String TP_SEND_RESPONSE = "sendresponse";

	    //UTCWsRequest Constants

	    public static final String NTYMSG_STREAM_VALID = "ntymsg_stream_valid";

	    public static final String NTYMSG_STREAM_NULL = "ntymsg_stream_null";

	    //WMSSession Constants

	    public static final String GET_LQ = "getlimitque";

	    public static final String SEND_LQ = "sendlimitque";

	    public static final String SEND_LQ_VALID = "sendlimitque_valid";

	    public static final String SEND_LQ_EMPTY = "sendlimitque_empty";

	    public static final String PIPEWRITE = "pipewrite";

	    public static final String FORMATDATA = "format_data";

	    //ThreadPool Constants

	    public static final String POOLNAME_PSQ_UTC = "psqutcdispatcher";

	    //WSOprType Constants

	    public static final String SENDFILE = "1";

	    /**
	     * WSOprType codes are decimal numbers held as strings, so they match only by exact text:
	     * "2" equals READ_NEXT_REQUEST but "02" does not, and sorting them as strings puts "10"
	     * before "2".
	     */
	    public static final String READ_NEXT_REQUEST = "2";

	    public static final String WRITE = "3";

	    public static final String WRITE_BINARY = "4";

	    public static final String SEQ_WRITE = "5";

	    public static final String WRITE_POST_CONTENT = "6";

	    public static final String WRITE_MOBILE_CONTENT = "7";

	    public static final String CLOSE = "8";

	    public static final String FORCE_CLOSE = "9";

	    public static final String SET_CONTENT_LENGTH = "10";

	    public static final String RESTRICT_XFRAME = "11";

	    public static final String COMMIT_PUSH_RESPONSE_HEADER = "12";

	    public static final String COMMIT_RESPONSE_HEADER = "13";

	    public static final String ADD_HEADER = "14";

	    public static final String ADD_COOKIE = "15";

	    public static final String COMMIT_CHUNKED_TRANSFER = "16";

	    public static final String COMMIT_LIVE_CHUNKED_TRANSFER = "17";

	    public static final String ADD_STATUS_LINE = "18";

	    public static final String APPEND_HEADER_VALUE = "19";

	    public static final String SEND_ERROR = "20";

	    public static final String SEND_REDIRECT = "21";

	    public static final String SEND_WS_VERSION_ERROR = "22";

	    public static final String SEND_OPTIONS_RESPONSE = "23";

	    public static final String HOLD_READ = "24";

	    public static final String ENABLE = "25";

	    public static final String UPGRADE_TO_WEBSOCKET = "26";

	    public static final String SET_CHARACTER_ENCODING_SCHEME = "27";

	    public static final String WS_STREAM_WRITE= "28";

	    public static final String PING= "29";

	    public static final String INVOKE_NOTIFICATION= "31";

	    public static final String PING_ON_CLOSE= "32";

	    public static final String SET_CONTENT_TYPE = "33";

	    public static final String SET_ACKNOWLEDGED = "34";

	    public static final String THROTTLE_WS_MSG = "35";

	    public static final String WS_CALLBACK_WRITE = "36";

	    public static final String SET_WSMSG_SUCCESS_CALLBACK = "37";
	    
	    public static final String ADD_DOS_BLOCK = "38";
	    
	    /**
	     * A new operation needs a code that no constant in this group already uses, since a
	     * duplicate would make two operations indistinguishable.
	     */
	    public static final String REMOVE_DOS_BLOCK = "39";

}
