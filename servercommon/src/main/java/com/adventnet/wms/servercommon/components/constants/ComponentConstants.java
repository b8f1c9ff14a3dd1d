/*
 * Maps every failure in the wider system to a pair of numbers, a module code and an error code,
 * and turns that pair back into a constant name and a readable message. Each of the eighteen
 * nested enums describes one module with the same layout: a static code and name shared by the
 * whole enum, and a final code and message on each constant. The outer static block reads each
 * enum through its static getters and values(), which makes that enum initialize first if it has
 * not already. It then builds one map of module names and two parallel two-level maps, keyed first
 * by module code and then by error code. The three outer maps are wrapped read-only, and the three
 * static getters hand out those same objects.
 */
package com.adventnet.wms.servercommon.components.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the registry of error codes for each component. Each nested enum is one module with a
 * fixed module code, and each constant carries a code and message local to that module. A full
 * error is identified by the pair of module code and error code. The static block folds all the
 * enums into the three lookup maps below.
 */
public class ComponentConstants {
	/**
	 * This maps a module code to a module name, for example 100 to "StatsDB". It is filled once in
	 * the static block.
	 */
	public static final Map<Integer, String> MODULE_MAP;
	/**
	 * This maps a module code to an inner map from error code to constant name. For example, 100
	 * then 3 gives "STATRECORD_MALFORMED".
	 */
	public static final Map<Integer, HashMap<Integer, String>> ERROR_CODE_MAP;
	/**
	 * This has the same shape as ERROR_CODE_MAP, but the inner values are messages. For example,
	 * 100 then 3 gives "StatRecord is malformed". A constant declared with "" yields an empty
	 * message, not null.
	 */
	public static final Map<Integer, HashMap<Integer, String>> ERROR_MESSAGE_MAP;

	/**
	 * This holds the same value as WCP_ENUM's moduleCode. The two must be changed together so that
	 * this constant still selects the WCP entries in the maps.
	 */
	public static final int CID_WCP = 103;

	/**
	 * Error codes for module 100. Codes are grouped into bands, such as 1-6, 21-30 and 41-47.
	 * These codes do not follow declaration order.
	 */
	public static enum StatsDB {
		/**
		 * Declaration order runs 1-6, then 21-25, 29 and 30, and only later 26-28, so the numbers
		 * are not a running index. The maps key on getErrorCode() and never on ordinal(), so the
		 * run of 26-28 declared after 30 still lands in its numeric slot. Codes 22 and 29 carry
		 * identical message text, so a message lookup cannot tell them apart; only the code, or
		 * the name from ERROR_CODE_MAP, can.
		 */
		INF_PROP_FILE_NOT_FOUND(1, "influxstats properties file not found"), STATSCONF_NOT_INITIALIZED(2,
				"StatsConf not initialized"), STATRECORD_MALFORMED(3, "StatRecord is malformed"), STATRECORD_NOT_INITIALIZED(4,
						"StatRecord is not initialized"), STATRECORD_COL_HEADER_MALFORMED(5,
								"Error in addKeyBytes"), STATRECORD_XML_MALFORMED(6,
										"StatRecord xml malformed"), STATRECORD_ERR_IN_ADD_DATA(21,
												"Error in addData"), STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA(22,
														"OutOfBoundsException, either array is not defined, or extra value"), STATRECORD_DISPTACH_UNKNOWN_ERR(
																23,
																"Unknown error in sendData to Dispatcher method"), STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR(
																		24,
																		"String to byte conversion error"), STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR(
																				25,
																				"Error in sendData to Dispatcher"), STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION(
																						29,
																						"OutOfBoundsException, either array is not defined, or extra value"), ENCODE_VALUE_EXCEPTION(
																								30,
																								"Encode value exception"),
		/**
		 * These three fill the 26-28 gap left in the 21-30 run. A new StatsDB constant needs a
		 * code that no other StatsDB constant uses. Nothing here checks bands, so any free number
		 * such as 7 or 48 would be accepted.
		 */
		EXCEPTION_IN_STATEMENT_RESULT(26, "Error while get statementResult"), EXCEPTION_IN_SYSTEM_STATS(27,
				"Error while monitoring SystemStats"), EXCEPTION_IN_DISK_USAGE(28,
				"Error while getting size for /home folder in recordDiskUsage method"),
		/**
		 * The trailing 400, 401 and 404 are part of the names only. The stored codes are 41, 42
		 * and 43, and nothing here derives one number from the other. Looking up 100 then 42 gives
		 * HTTP_INFLUX_UNAUTHORIZED_ERR_401 and "Invalid authentication credentials".
		 */
		HTTP_FIELD_TYPE_CAST_ERR_400(41,
				"Unacceptable request. Writing values to a field that previously accepted different value type"), HTTP_INFLUX_UNAUTHORIZED_ERR_401(
						42, "Invalid authentication credentials"), HTTP_DB_DOES_NOT_EXISTS_ERR_404(43, "DB not found"),
		/**
		 * These are declared as 44, 46, 47 and then 45, so 45 comes last in values() even though
		 * it sits between 44 and 46 by number. With them StatsDB holds twenty-three constants on
		 * twenty-three distinct codes, so each is reachable. A lookup of 100 then 48 returns null
		 * because no constant uses 48.
		 */
		HTTP_WRITE_IN_RP_DOES_NOT_EXISTS_ERR_500(44, "RP does not exists, or Internal Error"), HTTP_GET_DB_NULL(46,
				"Get database null"), HTTP_GET_MSR_NULL(47, "Get measurement null"), STAT_DISPATCH_MANAGER_EXCEPTION_ERROR(45,
						"");

		/**
		 * moduleCode and moduleName are per enum, not per constant. The static block reads them as
		 * map keys, so changing moduleCode moves every code of this module to a different key.
		 */
		private static int moduleCode = 100;
		/**
		 * Within this file moduleName is read only by the static block, as the value stored under
		 * 100 in MODULE_MAP. The inner maps hold constant names rather than this string, so
		 * changing it leaves ERROR_CODE_MAP and ERROR_MESSAGE_MAP untouched.
		 */
		private static String moduleName = "StatsDB";
		/**
		 * The inner maps key on this value, and each module has its own inner maps, so it only has
		 * to be unique among StatsDB's own constants. Code 3 also appears in every other enum here
		 * without any clash.
		 */
		private final int errorCode;
		private final String errorMessage;

		/**
		 * Enum constructors run once per constant when the enum class is initialized. The code and
		 * message are fixed from then on.
		 */
		private StatsDB(int errorCode, String errorMessage) {
			// This constructor cannot read moduleCode or moduleName. Java rejects references to a
			// non-constant static field from an enum constructor, and those fields are assigned
			// only after every constant has been built.
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		/**
		 * Returns the per-constant number that the static block uses as the inner-map key. The key
		 * comes from here and not from ordinal(), so reordering declarations changes no lookup
		 * unless it changes which of two same-coded constants comes last.
		 */
		public int getErrorCode() {
			return errorCode;
		}

		/**
		 * Returns the same String that the static block stores in ERROR_MESSAGE_MAP under this
		 * constant's code, unless a later constant in the same enum reuses that code.
		 */
		public String getErrorMessage() {
			return errorMessage;
		}

		/**
		 * This is static, so it is called on the type, as StatsDB.getModuleName(), and not on a
		 * constant; all StatsDB constants share one module name.
		 */
		public static String getModuleName() {
			return moduleName;
		}

		/**
		 * Calling this static method triggers StatsDB's class initialization if it has not
		 * happened yet. That builds the constants and then assigns 100, so the static block reads
		 * 100 here.
		 */
		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 101. Most constants carry an empty message, so ERROR_MESSAGE_MAP
	 * returns "" for them.
	 */
	public static enum BufferedQueue {
		/**
		 * Fifteen constants on codes 1-3, 21-30 and 41-42, all distinct, so each has its own entry
		 * under 101. Only codes 29 and 30 carry text. For example, 101 then 27 gives
		 * SAVE_TO_FILE_FAIELD from ERROR_CODE_MAP. 101 then 4 gives null, because after 3 the next
		 * code is 21.
		 */
		DISK_SIZE_EXCEEDED(1, ""), DISKCONTROLLER_INIT_FAILED(2, ""), FST_JAR_MISSING(3, ""), FST_WRITE(21,
				""), FST_CLOSE_ON_WRITE(22, ""), DISK_SIZE_EXDEED_ONNWRITE(23, ""), LOCK_DATA_AVAILABLE(24,
						""), INTERRUPTED_ON_LAST_FILE(25, ""), INTERRUPT_IF_EMPTY(26,
								""), SAVE_TO_FILE_FAIELD(27, ""), FILE_DROPPED_FAILED_TO_SAVE(28,
										""), RUNTIME_EXCEPTION_MESSAGE_NULL(29, "RuntimeException message is null"), ERROR_IN_RUNTIME_EXCEPTION(
												30,
												"Error in RuntimeException"), FST_READ(41, ""), FST_CLOSE_ON_READ(42, "");

		/**
		 * 101 keys this module in all three outer maps, directly after StatsDB's 100 and before
		 * TES's 102.
		 */
		private static int moduleCode = 101;
		/**
		 * This is a literal and is not read from getClass(), so renaming the enum type leaves the
		 * string stored under 101 in MODULE_MAP unchanged.
		 */
		private static String moduleName = "BufferedQueue";
		private final int errorCode;
		private final String errorMessage;

		/**
		 * Each constant's pair is stored once here. Both fields are final and have no setters, so
		 * a constant's code and message cannot change after initialization.
		 */
		private BufferedQueue(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		/**
		 * Unlike getModuleCode(), this is an instance method:
		 * BufferedQueue.FST_READ.getErrorCode() gives 41. The full identity is that 41 together
		 * with BufferedQueue.getModuleCode(), which is 101.
		 */
		public int getErrorCode() {
			return errorCode;
		}

		/**
		 * The field is final and set in the constructor, so repeated calls on one constant return
		 * the same String reference.
		 */
		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 102. A code already used by an earlier constant in this enum is taken
	 * over in the lookup maps by the later one.
	 */
	public static enum TES {
		/**
		 * Sixteen constants on 1-4, 21-24 and 41-48, declared in ascending order with no repeats,
		 * so each code under 102 has exactly one name and one message. TE_HANDLE_EXP (44) and
		 * TE_PROCESS_EXP (45) share the text "Exception occured while processing", so a message
		 * lookup alone cannot separate them.
		 */
		TES_INITIALIZATION_FAILED(1, "TaskExecutorService Initialization failed"), TM_INITIALIZATION_FAILED(2,
				"TaskManager Initialization failed"), TE_INITIALIZATION_FAILED(3,
						"TaskEngine Initialization failed"), TASK_NOT_FOUND(4,
								"WMSTask Class not found"), TM_DELEGATE_FAILED(21,
										"Failed to delegate the event"), TM_CHAIN_FAILED(22,
												"Failed to chain the event"), TE_HANDLE_STOPPED(23,
														"TaskEngine is stopped from taking new event"), TE_CHAIN_STOPPED(
																24,
																"TaskEngine is stopped for chaining new event"), TASKQUEUEGROUP_EXCEPTION(
																		41,
																		"Exception While Processing in TES"), WMS_QUEUE_SCHEDULER_EXCEPTION(
																				42,
																				"Exception While Processing in WMS Queue Scheduler"), TE_HANDLE_ERR(
																						43,
																						"Thread killed because of Error while processing"), TE_HANDLE_EXP(
																								44,
																								"Exception occured while processing"), TE_PROCESS_EXP(
																										45,
																										"Exception occured while processing"), INVALID_TASK(
																												46,
																												"Event opr is invaild"), WMS_QUEUE_SCHEDULER_ERROR(
																														47,
																														"Error While Processing in WMS Queue Scheduler"),INVALID_VERSION(48,
																																"Event version is invaild"); ;

		/**
		 * 102 must stay unique among all module codes, or MODULE_MAP loses one of the colliding
		 * modules.
		 */
		private static int moduleCode = 102;
		/**
		 * The static block stores this string under 102 in MODULE_MAP. Nothing else in this file
		 * reads it.
		 */
		private static String moduleName = "TES";
		private final int errorCode;
		private final String errorMessage;

		/**
		 * Constants are built in declaration order during TES's class initialization,
		 * TES_INITIALIZATION_FAILED first and INVALID_VERSION last. Each call fixes one code and
		 * message pair for the life of the class.
		 */
		private TES(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		/**
		 * Gives the inner key used under 102. For example, INVALID_VERSION answers 48, the highest
		 * TES code.
		 */
		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 103, which is the value CID_WCP also holds. The codes must be unique
	 * within the enum for each constant to stay reachable by code in the maps.
	 */
	public static enum WCP_ENUM {
		/**
		 * Fifty-five constants occupy 1-13, 21-57 and 61-64. Code 54 is declared twice, first for
		 * WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_AR and then for NIO_RECONNECTION_FAILED. The
		 * static block visits values() in declaration order, so 103 then 54 resolves to
		 * NIO_RECONNECTION_FAILED and its message. The earlier constant is reachable only through
		 * its own getters. RECONNECTION_FAILED (43), NIO_RECONNECTION_FAILED (54) and
		 * EXCEPION_IN_NIO_POLL (55) all share one message text.
		 */
		WCP_NOT_INITIALIZED(1, "WCP is not initialised"), SESSION_MANAGER_NOT_INITIALIZED(2,
				"WCP SessionManager is not initialised"), CONNECTION_POOL_NOT_INITIALIZED(3,
						"WCPConnPool Not Initialized"), SEEDS_EMPTY(4, "Seeds map is empty"), GETTING_SEEDS_MAP(5,
								"Exception occurs while getting seeds from admin"), UPDATE_CONNECTIONS(6,
										"Exception occurs while refersh seeds"), CREATE_CONNECTIONS(7,
												"Exception occurs when creating startup connections"), CREATE_CONNECTION_FAILED(
														8,
														"Create connection failed due to Ip not present in the seeds map"), CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED(
																9,
																"Create new connection failed due to max connections limit exceeds"), EXCEPTION_IN_GET_ACCESS_TOKEN(
																		10,
																		"Exception occurs while getting access token"), EXCEPTION_IN_VERIFY_ACCESS_TOKEN(
																				11,
																				"Exception occurs while verifying access token"), WCP_SECURITY_FAILED(
																						12,
																						"WCP Security check failed while creating connection"), EXCEPTION_IN_VERIFY_ACCESS_TOKEN_FOR_API(
																								13,
																								"Exception occurs while verifying access token for API"), NO_VALID_SESSION_FOUND_ON_NOTIFY(
																										21,
																										"No valid session found to send notify packet"), NO_VALID_SESSION_FOUND_ON_META(
																												22,
																												"No valid session found to send meta packet"), NO_VALID_SESSION_FOUND_ON_CONTROL(
																														23,
																														"No valid session found to send control packet"), NO_VALID_SESSION_FOUND_ON_RESPONSE(
																																24,
																																"No valid session found to send response packet"), SEND_DATA_WCP_NOT_INITIALIZED(
																																		25,
																																		"SendData failed due to WCP not initialised"), SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED(
																																				26,
																																				"Session Manager not initialised"), SEND_DATA_FAILED(
																																						27,
																																						"Exception occurs while sending data"), SEND_REQUEST_FAILED(
																																								28,
																																								"Exception occurs while sending request"), SEND_BROADCAST_REQUEST_FAILED(
																																										29,
																																										"Exception occurs while sending broadcast request"), SESSION_ID_NULL(
																																												30,
																																												"Session id is null while sending data"), INVALID_PACKET_TYPE_SENT_FROM_CLIENT(
																																														31,
																																														"Invalid packet type sent from the client"), INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT(
																																																32,
																																																"Receieved invalid packet type in client"), INVALID_PACKET_TYPE_SENT_FROM_SERVER(
																																																		33,
																																																		"Invalid packet type sent from the server"), INVALID_PACKET_TYPE_RECEIVED_IN_SERVER(
																																																				34,
																																																				"Invalid packet type received in the server"), INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT(
																																																						35,
																																																						"Invalid ack packet type received sent from the client"), INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT(
																																																								36,
																																																								"Invalid ack packet type received in the client"), INVALID_ACK_PACKET_TYPE_RECEIVED_IN_SERVER(
																																																										37,
																																																										"Invalid ack packet type received in the server"), SEND_CB_REQUEST_FAILED(
																																																												38,
																																																												"Exception occurs while sending CBRequest"), SEND_CONTROL_PACKET_FAILED(
																																																														39,
																																																														"Exception occurs while sending control packet"), SEND_DATA_TO_DC_FAILED_ONDEMAND(
																																																																40,
																																																																"SendDataToDc failed. Trying to send via on demand connection pool"), CLOSE_UN_APPROVED_CONNECTION(
																																																																		41,
																																																																		"Exception occurs while closing un approved connection"), ON_CLOSE_FAILED(
																																																																				42,
																																																																				"Exception occurs while OnClose connection"), RECONNECTION_FAILED(
																																																																						43,
																																																																						"Exception occurs while reconnecting"), IP_NOT_PRESENT_IN_SEEDS_MAP(
																																																																								44,
																																																																								"Ip is not present in the seeds map - sendData failed"), QUEUE_NOT_PRESENT_FOR_IP(
																																																																										45,
																																																																										"BufferedQueue is not available for Ip"), EXCEPTION_IN_DATA_FILTER(
																																																																												46,
																																																																												"Exception occurs in doFilterForData"), EXCEPTION_IN_REQUEST_FILTER(
																																																																														47,
																																																																														"Exception occurs in doFilterForRequest"), EXCEPTION_IN_DATA_LISTENER(
																																																																																48,
																																																																																"Exception occurs in onMessage - wcp listener"), EXCEPTION_IN_REQUEST_SERVLET(
																																																																																		49,
																																																																																		"Exception occurs in wcpService - wcp servlet"), CB_LISTENER_NOT_FOUND(
																																																																																				50,
																																																																																				"Call back listener not found for the given context"), LISTENER_NOT_FOUND(
																																																																																						51,
																																																																																						"listener not found for the given context"),
		/**
		 * Only the last constant declared with a given code is kept in the code and message maps.
		 */
		WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_API(52, "Write invoked after response stream closed - WCPAPIListener"), WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_SRV(
				53, "Write invoked after response stream closed - WCPSrvListener"), WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_AR(
						54, "Write invoked after response stream closed - WCPARListener"), NIO_RECONNECTION_FAILED(54,
								"Exception occurs while reconnecting"), EXCEPION_IN_NIO_POLL(55,
										"Exception occurs while reconnecting"), INVALID_CONTROL_TYPE_RECEIVED(56,
												"Invalid control type received"), INVALID_IDB_CB_PACKET_TYPE_RECEIVED(57,
														"Invalid IDB-CB packet type received"), SEND_META_PACKET_FAILED(61,
																"Exception occurs while sending meta packet"), SEND_CB_NOTIFY_TO_API_FAILED(
																		62,
																		"Exception occurs while sending notify data to api"), SEND_CB_NOTIFY_FAILED(
																				63,
																				"Exception occurs while sending CB Notify"), CONNECTION_IS_NOT_ALIVE(
																						64,
																						"WCP Connection is not aLive on client end");

		/**
		 * This must match CID_WCP.
		 */
		private static int moduleCode = 103;
		/**
		 * The stored name is WCP, so MODULE_MAP.get(103) returns WCP while the enum's own type
		 * name is WCP_ENUM.
		 */
		private static String moduleName = "WCP";
		private final int errorCode;
		private final String errorMessage;

		/**
		 * Runs fifty-five times during WCP_ENUM's initialization. Both constants with code 54 are
		 * built and remain separate enum values; they only collide when the static block folds
		 * them into the maps.
		 */
		private WCP_ENUM(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		/**
		 * Both WRITE_INVOKED_AFTER_RESPONSE_STREAM_CLOSED_AR and NIO_RECONNECTION_FAILED return 54
		 * here, so mapping 54 back through ERROR_CODE_MAP yields NIO_RECONNECTION_FAILED for
		 * either. Comparing the enum constants themselves keeps the two apart.
		 */
		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 104. Every message is empty, so only the constant name returned from
	 * ERROR_CODE_MAP distinguishes these errors.
	 */
	public static enum WFS_ENUM {
		/**
		 * Twenty-four constants on 1-6, 11-18, 21-23 and 31-37, all distinct. 104 then 22 gives
		 * DFS_WRITE_FAILED. A code in a gap, such as 104 then 10, gives null from both inner maps.
		 */
		WFS_NOT_INITIALIZED(1,
				""), WFS_CONF_NOTINITIALIZE(2,
						""), WFS_CASSANDRA_NOTINITIALIZE(3,
								""), WFS_DFS_NOTINITIALIZE(4,
										""), WFS_INFLUXSTATS_NOTINITIALIZE(5, ""), WFS_CONF_ERROR(6,
												""), WFS_CLEANUP_FAILED(11,
														""), WFS_BLOCKID_NULL(12,
																""), WFS_LOAD_FAILURE(13,
																		""), WFS_DELETE_FAILURE(14,
																				""), WFS_DELETE_SCOPEID_NULL(15,
																						""), WFS_SAVE_EXCEPTION(16,
																								""), WFS_READ_FAILURE(17,
																										""), WFS_GETWFD_FAILURE(18,
																												""), DFS_READ_FAILED(21,
																														""), DFS_WRITE_FAILED(22,
																																""), DFS_DELETE_FAILED(23,
																																		""), WFS_CASSANDRA_GETLIST_FAILED(
																																				31,
																																				""), WFS_CASSANDRA_INSERT_FAILED(
																																						32,
																																						""), WFS_CASSANDRA_DELETE_FAILED(
																																								33,
																																								""), WFS_CASSANDRA_ATTIC_INSERT_FAILED(
																																										34,
																																										""), WFS_CASSANDRA_ATTIC_DELETE_FAILED(
																																												35,
																																												""), WFS_CASSANDRA_GETFILELIST_FAILED(
																																														36,
																																														""), WFS_CASSANDRA_GETATTICLIST_FAILED(
																																																37,
																																																"");

		/**
		 * 104 keys this module. The first eight enums fill module codes 100-107 with no gaps.
		 */
		private static int moduleCode = 104;
		private static String moduleName = "WFS";
		private final int errorCode;
		private final String errorMessage;

		private WFS_ENUM(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 105.
	 */
	public static enum WMSLOGGER_ENUM {

		/**
		 * Fourteen constants on 1-4, 11-13, 21-23, 31-33 and 41. Several names, such as
		 * SESSION_INITIALISATION_FAILED, INVALID_QUERY_EXCEPTION and UNHANDLED_EXCEPTION, also
		 * occur in CASSANDRADB with other codes. ERROR_CODE_MAP stores only the bare name, so 105
		 * then 41 and 106 then 61 both yield UNHANDLED_EXCEPTION, and only the module code tells
		 * them apart.
		 */
		WMSLOGGER_NOT_INITIALIZED(1, "WmsLogger Not Initialised"), FAILED_TO_LOAD_CONF(2,
				"Unable to find wmslogger.conf file"), SESSION_INITIALISATION_FAILED(3,
						"Error creating a session"), ERROR_VALIDATE_GACKEY(4, "Error validating GAC key"), UNAVAILABLE_EXCEPTION(
								11,
								"cassandra ip reached down state"), NO_HOST_AVAILABLE_EXCEPTION(12, "No cassandra ips available"), AUTHENTICATION_EXCEPTION(
										13, "Authentication Error, scheduled retry"), MISSING_PARAM(21,
												"Logs with null values"), INVALID_QUERY_EXCEPTION(
														22, "Invalid Query"), WRITE_TIMEOUT_EXCEPTION(23,
																"Write timeout"), READ_TIMEOUT_EXCEPTION(31,
																		"Read Timeout"), QUERY_EXECUTION_EXCEPTION(32,
																				"Error while executing query"), ERROR_WHILE_FETCHING_LOGS(
																						33,
																						"Error while fetching logs"), UNHANDLED_EXCEPTION(
																								41,
																								"Unhandled Exception");

		/**
		 * The stray semicolon is an empty enum body element and has no effect.
		 */
		;

		/**
		 * 105 keys this module alike in MODULE_MAP, ERROR_CODE_MAP and ERROR_MESSAGE_MAP.
		 */
		private static int moduleCode = 105;
		private static String moduleName = "WMSLOGGER";
		private final int errorCode;
		private final String errorMessage;

		private WMSLOGGER_ENUM(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 106.
	 */
	public static enum CASSANDRADB {

		/**
		 * Fourteen constants on 1-4, 21-27, 41-42 and 61, none repeated. READ_TIMEOUT is 24 here,
		 * while WMSLOGGER_ENUM's READ_TIMEOUT_EXCEPTION is 31. Similar-looking failures in
		 * different modules do not share numbers and must be looked up under their own module
		 * code.
		 */
		COMPRESSION_JAR_NOT_PRESENT(1, "JAR required for compression option not present"), AUTHENTICATION_FAILURE(2,
				"Authentication failed when connecting to cluster"), SESSION_INITIALISATION_FAILED(3,
						"Error creating a session"), INIT_WITHOUT_TPINV(4,
								"Connection to cluster was initialised/attempted without the use of TPInventory manager"), QUERY_VALIDATION_EXCEPTION(
										21, "Error occurred during validation of query passed"), INVALID_QUERY_EXCEPTION(
												22, "Invalid Query"), WRITE_TIMEOUT(23, "Write timeout"), READ_TIMEOUT(24,
														"Read Timeout"), UNSUPPORTED_FEATURE_IN_PROTOCOL_VERSION(
																25,
																"Unsupported feature in the protocol version used"), QUERY_EXECUTION_EXCEPTION(
																		26,
																		"Error while executing query"), NO_HOST_AVAILABLE_EXCEPTION(
																				27,
																				"No cassandra ips available"), FAILED_SESSION_CLOSE(
																						41,
																						"Failed to close the connection to the session"), FAILED_CLUSTER_CONNECTION_CLOSE(
																								42,
																								"Failed to close connection to the cluster"), UNHANDLED_EXCEPTION(
																										61,
																										"Unhandled Exception");

		;

		/**
		 * 106 keys this module. The stored module name, CassandraDB, differs in case from the
		 * enum's type name, and MODULE_MAP shows the stored string.
		 */
		private static int moduleCode = 106;
		private static String moduleName = "CassandraDB";
		private final int errorCode;
		private final String errorMessage;

		private CASSANDRADB(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 107.
	 */
	public static enum FTS {
		/**
		 * Forty-two constants on 1-10, 21-43 and 61-69, all distinct. WCP_NOT_INITIALIZED and
		 * SEND_DATA_TO_DC_FAILED_ONDEMAND reuse names and texts found in WCP_ENUM.
		 * WCP_NOT_INITIALIZED is 2 here and 1 there. SEND_DATA_TO_DC_FAILED_ONDEMAND is 40 in
		 * both, so that code and message resolve under either 107 or 103.
		 */
		FTS_NOT_INITIALIZED(1, "FTS is not initialised"), WCP_NOT_INITIALIZED(2,
				"WCP is not initialised"), LOCAL_FILEPATH_IS_EMPYTY(3,
						"Given LocalFilePath is Empty"), LOCAL_FILE_NOT_EXIST(4, "Given file is not exist"), EXCEPION_IN_CREATE_CONNECTION_POOL(
								5,
								"Exception while creating WCP Connection Pool"), EXCEPION_IN_SEND_WCP_REQUEST(6,
										"Exception occurs while sending wcp request"), FTS_INIT_FAILED_WCP_NOT_INITIALISED(
												7,
												"FTS Initialisation failed due to wcp is not initialised"), FTS_INIT_FAILED_EXCEPTION_IN_REGISTER_FTS_SERVLET(
														8,
														"Exception while registerFTSWCPservlet"), FTS_INIT_FAILED_EXCEPTION_IN_NIO_INIT(
																9,
																"Exception while Init NIO"), EXCEPTION_IN_CREATE_TEMP_FILE(
																		10,
																		"Exception while createTempFile"), FTS_RESPONSE_FAILED(
																				21,
																				"FTResponse for wcp request failed"), EXCEPTION_IN_STREAMING(
																						22,
																						"Exception occurs while streaming"), IOEXCEPTION_IN_CLOSING_RAF(
																								23,
																								"IOException while closeing RAF"), EXCEPTION_IN_CLOSING_URL_CONNECTION(
																										24,
																										"Exception while closing FTUrlConnection"), WMSEXCEPTION_IN_FTURL_CONNECTION(
																												25,
																												"WMSException in FTUrlConnection"), IOEXCEPTION_IN_FTURL_CONNECTION(
																														26,
																														"IOException in FTUrlConnection"), EXCEPTION_IN_FTURL_CONNECTION_ON_CONNECT(
																																27,
																																"Exception in FTUrlConnection-OnConnect"), FTS_STREAMING_FAILED(
																																		28,
																																		"FTS Streaming Failed"), FTS_NOT_INITIALIZED_AT_SERVER(
																																				29,
																																				"FTS not initialised at Server Side"), EXCEPTION_IN_FTS_WCP_SERVLET(
																																						30,
																																						"Exception while converting FTRequest"),
		/**
		 * This continues straight on from 30 with 31-33. The line breaks inside the declaration
		 * carry no meaning, because the maps depend only on the numbers.
		 */
		FTS_GET_LISTENER_NOT_FOUND(31, "FTS GetListener is not found"), NO_READ_PERMISSION(32,
				"Denied Read - No Read Permission"), EXCEPTION_IN_FTS_GET_LISTENER(33, "Exception in FTSGetListener"),
		/**
		 * Codes 34-43 follow in ascending order. After 43 the next FTS code is 61, so 107 then 50
		 * returns null from both inner maps.
		 */
		FTS_PUT_LISTENER_NOT_FOUND(34, "FTS PutListener is not found"), NO_WRITE_PERMISSION(35,
				"Denied Write - No Write Permission"), EXCEPTION_IN_FTS_PUT_LISTENER(36,
						"Exception in FTSPutListener"), INVALID_STREAM_MODE(37,
								"Invalid stream mode"), DISK_IS_FULL(38, "Disk is Full, unable to write tempFile"), INVALID_WCP_REQUEST_TYPE(
										39,
										"Invalid WCP Request Type received"), SEND_DATA_TO_DC_FAILED_ONDEMAND(
												40,
												"SendDataToDc failed. Trying to send via on demand connection pool"), WCP_REQUEST_TYPE_IS_NULL(
														41,
														"WCP Request Type is null or empty"), FTS_RESPONSE_NULL(42,
																"FTResponse is null from wcp request"), FILE_NOT_EXIST_GET(
																		43,
																		"File Not Exist - GET"), EXCEPTION_IN_MOVING_FILE(
																				61,
																				"Exception while moving file"), EXCEPTION_IN_IDB_FTS_PUT_SERVLET_ON_DATA(
																						62,
																						"Exception in IDB FTStreamPutServlet onData"), EXCEPTION_IN_IDB_FTS_GET_SERVLET_ON_DATA(
																								63,
																								"Exception in IDB FTStreamPutServlet onData"), FAILED_TO_MOVE_THE_FILE(
																										64,
																										"Failed to move the file"), EXCEPTION_IN_REGISTER_SERVLET_INFO(
																												65,
																												"Exception in registerServletInfo"), EXCEPTION_IN_IDB_FTS_GET_SERVLET_SAME_DC_FTURL_CONNECTION(
																														66,
																														"Exception while making Same-Dc FTUrlConnection"), EXCEPTION_IN_IDB_FTS_GET_SERVLET_INER_DC_FTURL_CONNECTION(
																																67,
																																"Exception while making Inter-Dc FTUrlConnection"), EXCEPTION_IN_IDB_FTS_GET_SERVLET_ON_HEADER_COMPLETION(
																																		68,
																																		"Exception in IDB FTStreamGetServlet OnHeaderCompletion"), VERIFY_CHECKSUM_FAILED(
																																				69,
																																				"Verify md5sum failed");

		/**
		 * 107 keys FTS. The next module, ZVPDATA, uses 112, so nothing is stored under 108-111.
		 */
		private static int moduleCode = 107;
		private static String moduleName = "FTS";
		private final int errorCode;
		private final String errorMessage;

		private FTS(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 112. Codes jump from 3 to 51 and then to 101.
	 */
	public static enum ZVPDATA {
		/**
		 * Nine constants on 1-3, 51-55 and 101. MODULE_MAP.get(112) gives ZVPDATA, while 108
		 * through 111 give null because no enum claims them.
		 */
		CLOSING_QUEUE_FLOODED_SESSION(1, "Closing inactive sessions"), ZVPDATA_PRECHECK_IPS_FAILURE(2,
				"ZVPDATA PreCheck IP Port Connection Failure"), ZVPDATA_PRECHECK_STATUS_ERROR(3,
						"ZVPDATA PreCheck Status Exception"),

		/**
		 * The 51-55 run and the lone 101 are independent numbers. 112 then 56, or 112 then 100,
		 * returns null from both inner maps.
		 */
		UNABLE_TO_REGENERATE_DATACHUNK(51,
				"Unable to regenerate data chunks"), REMOVE_SCTPPACKET_EXCEPTION(52,
						"Exception in removeSCTPPacket"), PROCESS_SCTPPACKET_EXCEPTION(53,
								"Exception in processSCTPPacket"), SEND_MEXPACKETTOCLIENT_EXCEPTION(54,
										"Exception in sendMEXPacketToClient"), ISC_MEXPACKET_DROPPING(55,
												"InterServer Notification Drop"), UNKNOWN_SCTPPACKET(101,
														"Unknown SCTP Packet");

		private static int moduleCode = 112;
		private static String moduleName = "ZVPDATA";
		private final int errorCode;
		private final String errorMessage;

		private ZVPDATA(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 1000. Module codes above this point are three digits, and from here
	 * on they are four digits.
	 */
	public static enum ZVPINTERCOMM {
		/**
		 * Seventeen constants on 1-15 plus 101 and 102. INTC_HPQUEUELIMITREACHED (9) and
		 * INTC_LPQUEUELIMITREACHED (10) differ in message only by the High or Low prefix, so the
		 * code is the shortest way to tell them apart.
		 */
		INTC_NO_FILE_DATA(1, "InterComm No File Data"), INTC_CONNECT_ERROR(2,
				"InterComm Connect Error"), INTC_CONN_INTERUPT(3,
						"InterComm Connect Interupt"), INTC_SSL_EXCEPTION(4,
								"InterComm SSL Exception"), INTC_CONN_WRITE_ERROR(5,
										"InterComm Connection Write Error"), INTC_ACK_TIMEOUT(6,
												"InterComm Ack Timeout"), INTC_CLEAR_TASK(7,
														"InterComm Clear Task"), INTC_CONNPOOLIDLE(8,
																"InterComm Connect Pool Idle"), INTC_HPQUEUELIMITREACHED(
																		9,
																		"High Priority Queue Overflow"), INTC_LPQUEUELIMITREACHED(
																				10,
																				"Low Priority Queue Overflow"), INTC_CONNECTION_ACTIVE(
																						11,
																						"InterComm Connection Active"), INTC_CONNECTION_NOT_ACTIVE(
																								12,
																								"InterComm Connection Not Active"), INTC_RESPONSE_SEND_FAILURE(
																										13,
																										"InterComm Respond send Failure"), INTC_REQUEST_SEND_FAILURE(
																												14,
																												"InterComm Request send Failure"), INTC_REQUEST_EXPIRY(
																														15,
																														"InterComm Request Expiry"), INTC_FCOPY_FAILURE(
																																101,
																																"InterComm FCopy Failure"), INTC_FSYNC_FAILURE(
																																		102,
																																		"InterComm FSync Failure");

		/**
		 * 1000 keys this module. The static block treats it exactly like the three-digit codes,
		 * because the keys are plain Integers with no width rule.
		 */
		private static int moduleCode = 1000;
		private static String moduleName = "ZVPINTERCOMM";
		private final int errorCode;
		private final String errorMessage;

		private ZVPINTERCOMM(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 1001. These codes are banded, including 1-35, 100-138, 201, 300-303,
	 * 401 and 451.
	 */
	public static enum ZVPCONFERENCE {
		/**
		 * Eighty-one constants, each on a distinct code. Some names recur with the same number in
		 * ZVPSTREAMING and ZVPARCHIVING: AMS_SESSION_EXPIRED is 103 and AMS_END_FAILURE is 201 in
		 * all three. ERROR_CODE_MAP therefore gives the same name under 1001, 1002 and 1003, and
		 * only the module code separates them. AMS_JOIN_UNNOTIFIED_ERROR is 6 here but 2 in the
		 * other two.
		 */
		MEDIA_INITIATE_ERROR(1, "Media Initiate Exception"), MEDIA_REDIS_ERROR(2,
				"Media Redis Exception"), MEDIA_GETAMS_ERROR(3,
						"Media Get Ams IP Exception"), MEDIA_JOIN_ERROR(4,
								"Join Message Not Sent To Ams"), MEDIA_INITIATE_AMS_ERROR(5,
										"Media Init To Ams Ext Failed"), AMS_JOIN_UNNOTIFIED_ERROR(6,
												"Ams Join Unnotified Error"), MEDIA_IPLOCATION_ERROR(7,
														"Media IP Localtion Url Failed"), AMS_INITIATE_FAILURE(8,
																"Ams Initiate Failure"), AMS_GETAMSIP_ERROR(9,
																		"Ams GetamsIp Error"), AMS_JOIN_FAILURE(
																				10,
																				"Ams Join Failure"), MEDIA_IP_ALLOCATE_ERROR(
																						11,
																						"Media External IP Allocation Failure"), MEDIA_GRID_PAGE_DETAIL_ERROR(
																								12,
																								"Media Update Grid Page Details Error"), MEDIA_OFFER_ERROR(
																										13,
																										"Media Offer Error"), MEDIA_HANDLE_ANSWER_ERROR(
																												14,
																												"Media Handle Answer Error"), MEDIA_GENERATE_OFFER_ERROR(
																														15,
																														"Media Generate Offer Error"), MEDIA_HANDLE_CLOSE_SESSION_ERROR(
																																16,
																																"Media Error On Handle Close Session"), MEDIA_CLOSE_SESSION_ERROR(
																																		17,
																																		"Media Close Session Error"), MEDIA_HANDLE_END_SCREENSHARE_ERROR(
																																				18,
																																				"Media End Screenshare Exception"), MEDIA_INITIATE_SCREENSHARE_ERROR(
																																						19,
																																						"Media Init Screenshare Exception"), MEDIA_PRECHECK_STATUS_ERROR(
																																								20,
																																								"Media Precheck Status Exception"), MEDIA_PRECHECK_IPS_FAILURE(
																																										21,
																																										"Media Ip Port Connection Failed"), DATA_SERVER_IP_ALLOCATION_FAILED(
																																												22,
																																												"Data Server Ip Allocation Failed"), AMS_PRECHECK_STATUS_ERROR(
																																														23,
																																														"Ams Precheck Status Error"), AMS_PRECHECK_PORT_FAILED(
																																																24,
																																																"Ams Precheck Port Failed"), AMS_TRANSFER_CONTENT_FAILURE(
																																																		25,
																																																		"Ams Transfer Content Failed"), AMS_NOTIFY_TRANSFER_FAILURE(
																																																				26,
																																																				"Ams Notify Transfer Failed"), AMS_ADD_STREAM_FAILURE(
																																																						27,
																																																						"Ams Add Stream Failure"), MEDIA_INVALID_USERID_IN_API(
																																																								28,
																																																								"Media Invalid userid in api"), MEDIA_GET_TURN_CREDENTIALS_ERROR(
																																																										29,
																																																										"Media Get Turn Credentials Error"), AMS_MEDIA_STREAM_ERROR(
																																																												30,
																																																												"Ams Media Stream Error"), MEDIASERVER_ENDUSER_DISTANCE_LIMIT_EXCEED(
																																																														31,
																																																														"media server and enduser distance limit exceed"), AMS_MEDIA_STREAM_EXPIRED(
																																																																32,
																																																																"Ams Media Stream Expired"), MEDIA_INVALID_AUTH_TOKEN_ERROR(
																																																																		33,
																																																																		"Media invalid auth token error"), MAX_TIME_EXCEEDED_FOR_OBTAINING_IP_LOCATION(
																																																																				34,
																																																																				"max time exceeded for obtaining ip location"), AMSEXT_BMS_MONITOR_ERROR(
																																																																						35,
																																																																						"Ams Ext Bms Monitor error"), MEDIA_RTPDECRYPT_ERROR(
																																																																								100,
																																																																								"Media RTP Packet Decryption Error"), MEDIA_SESSION_EXPIRED(
																																																																										101,
																																																																										"Media Active Session Expired"), MEDIA_RTPPACKETS_STOPPED(
																																																																												102,
																																																																												"Receiving Rtcp Packet But Rtp Packets Stopped"), AMS_SESSION_EXPIRED(
																																																																														103,
																																																																														"Ams Session Expired"), AMS_REDIS_ERROR(
																																																																																104,
																																																																																"Ams Redis Error"), AMS_DECODING_ERROR(
																																																																																		105,
																																																																																		"Ams Decoding Error"), AMS_VOLUME_DETECTION_ERROR(
																																																																																				106,
																																																																																				"Ams Volume Detection Error"), AMS_AUDIO_MIXING_ERROR(
																																																																																						107,
																																																																																						"Ams Audio Mixing Error"), AMS_ENCODING_ERROR(
																																																																																								108,
																																																																																								"Ams Encoding Error"), AMS_RTP_PACKETIZER_ERROR(
																																																																																										109,
																																																																																										"Ams Rtp Packetizer Error"), AMS_MEDIA_DISPATCHER_ERROR(
																																																																																												110,
																																																																																												"Ams Media Dispatcher Error"), AMS_DC_DISPATCHER_ERROR(
																																																																																														111,
																																																																																														"Ams DC Dispatcher Error"), AMS_DOWNSTREAM_EXPIRY_ERROR(
																																																																																																112,
																																																																																																"Ams Downstream Expiry Error"), AMS_INTERCOMM_PROMISE_FAILURE(
																																																																																																		113,
																																																																																																		"Ams Intercomm Promise Failure"), INTERCOMM_ONREQUEST_FAILURE(
																																																																																																				114,
																																																																																																				"Intercomm OnApprequest Failure"), INTERCOMM_ONRESPONSE_FAILURE(
																																																																																																						115,
																																																																																																						"Intercomm OnAppresponse Failure"), EXCEPTION_IN_INTERCOMM_REQUEST_RESPONSE(
																																																																																																								116,
																																																																																																								"Exception In Intercomm Request Response"), MEDIA_AUDIO_PACKET_RECEIVED_IN_MUTED_STATE(
																																																																																																										117,
																																																																																																										"Audio Packet Received In Muted State"), AMS_RESTORATION_LIMIT_REACHED(
																																																																																																												118,
																																																																																																												"AMS Restoration Limit Reached"), AMS_FAILED_IP_RETURNED_FOR_RESTORE(
																																																																																																														119,
																																																																																																														"AMS Returned Excluded or Failed IP For Restoration"), PRIVATE_IP_FOUND_ERROR(
																																																																																																																120,
																																																																																																																"Private IPAddress from Client"), INVALID_COUNTRYCODE_ERROR(
																																																																																																																		121,
																																																																																																																		"Invalid Countrycode from IPLocation service"), MEDIA_INVALID_AVSTATUS(
																																																																																																																				122,
																																																																																																																				"Media Invalid AV Status"), DC_DISPATCHER_FAILURE(
																																																																																																																						123,
																																																																																																																						"DC Dispatcher Failure"), DC_DISPATCHER_RETRY_FAILURE(
																																																																																																																								124,
																																																																																																																								"DC Dispatcher Retry Failure"), MEDIA_AMS_RESTORE_SESSIONS_ERROR(
																																																																																																																										125,
																																																																																																																										"Media Ams Restore Sessions Error"), MEDIA_INTERCOMM_DECRYPT_ERROR(
																																																																																																																												126,
																																																																																																																												"Media Intercomm Decrypt Error"), MEDIA_INTERCOMM_DECRYPT_DELAY(
																																																																																																																														127,
																																																																																																																														"Media Intercomm Decrypt Delay"), MEDIA_HANDSHAKE_SUCCESS_RECEIVED_FOR_INVALID_SESSION(
																																																																																																																																128,
																																																																																																																																"Media handshake success received for invalid session"), MEDIA_INVALID_SESSION_PACKETS_RECEIVED(
																																																																																																																																		129,
																																																																																																																																		"Media invalid session packets received exceeded maximum"), MEDIA_DUPLICATE_SESSION_IP_ERROR(
																																																																																																																																				130,
																																																																																																																																				"Media duplicate session ips for different users"), MEDIA_INVALID_ACTION_IN_OFFER(
																																																																																																																																						131,
																																																																																																																																						"Media receiving invalid action in offer"), MEDIA_INVALID_SOURCE_IN_OFFER(
																																																																																																																																								132,
																																																																																																																																								"Media receiving invalid source in offer"), MEDIA_SOURCE_ADDED_WITH_ICE_RESTART_OFFER(
																																																																																																																																										133,
																																																																																																																																										"Media source added with ice_restart offer"), MEDIA_RENEGOTIATE_TRIGGERED_WITH_SAME_SOURCE(
																																																																																																																																												134,
																																																																																																																																												"Media renegotiate stream offer triggered with same source"), TRANSFER_MEDIA_STATUS_FAILED(
																																																																																																																																														135,
																																																																																																																																														"Transfer Media Status Request Failed"), INVALID_HIGHER_PORT_SENT(
																																																																																																																																																136,
																																																																																																																																																"Invalid higher port sent"), BATCH_BACKUP_RESEND(
																																																																																																																																																		137,
																																																																																																																																																		"Batch Backup Resend"), MEDIA_REQUEST_PROCESSING_DELAY(
																																																																																																																																																				138,
																																																																																																																																																				"Media Request Processing Delay"), AMS_END_FAILURE(
																																																																																																																																																						201,
																																																																																																																																																						"Ams End Failure"), MEDIA_END_ERROR(
																																																																																																																																																								300,
																																																																																																																																																								"Media End Callback Sent Due To Time Out"), MEDIA_OFFER_CALLBACK_FAILED(
																																																																																																																																																										301,
																																																																																																																																																										"Media Offer Callback Not Sent"), MEDIA_CALLBACK_ERROR(
																																																																																																																																																												302,
																																																																																																																																																												"Media Error On Sending Callback"), CALL_EXPIRY_AFTER_TTL(
																																																																																																																																																														303,
																																																																																																																																																														"Call End Due To TTL Expiry"), INVALID_FINGERPRINT_ERROR(
																																																																																																																																																																401,
																																																																																																																																																																"Fingerprint Mismatch Session Closed"), AMS_TASK_REJECTED_ERROR(
																																																																																																																																																																		451,
																																																																																																																																																																		"AMS Task Rejected By Scheduled ThreadPool Error");

		/**
		 * 1001 keys this module, which has the most constants here, so each of its inner maps
		 * holds eighty-one entries.
		 */
		private static int moduleCode = 1001;
		private static String moduleName = "ZVPCONFERENCE";
		private final int errorCode;
		private final String errorMessage;

		private ZVPCONFERENCE(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 1002.
	 */
	public static enum ZVPSTREAMING {
		/**
		 * Eleven constants on 1-4, 101-106 and 201. AMS_INITIATE_FAILURE is 3 here, 8 in
		 * ZVPCONFERENCE and 4 in ZVPARCHIVING, so a name alone does not fix the code; the module
		 * code has to come with it.
		 */
		MEDIA_INITIATE_STREAMING_ERROR(1,
				"Media Streaming Initiate Error"), AMS_JOIN_UNNOTIFIED_ERROR(2,
						"Ams Join Unnotified Error"), AMS_INITIATE_FAILURE(3,
								"Ams Initiate Failure"), AMS_JOIN_FAILURE(4,
										"Ams Join Failure"), AMS_INTERCOMM_DATAFAILURE(101,
												"Ams Intercomm Data Failure"), AMS_INTERCOMM_METADATAFAILURE(
														102,
														"Ams Intercomm Meta Data Failure"), AMS_SESSION_EXPIRED(103,
																"Ams Session Expired"), AMS_WSS_SYNC_FAILURE(
																		104,
																		"Ams Wss Sync Failure"), AMS_CHUNK_GENERATION_STOPPED(
																				105,
																				"Ams Chunk Generation Stopped"), AMS_UPSTREAM_EXPIRY(
																						106,
																						"Ams Upstream Expiry"), AMS_END_FAILURE(
																								201,
																								"Ams End Failure");

		private static int moduleCode = 1002;
		private static String moduleName = "ZVPSTREAMING";
		private final int errorCode;
		private final String errorMessage;

		private ZVPSTREAMING(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 1003.
	 */
	public static enum ZVPARCHIVING {
		/**
		 * Thirty-five constants on 1-8, 101-122, 201-202 and 301-303, all distinct.
		 * AMS_ARCHIVING_FAILURE (118) and AMS_UPSTREAM_EXPIRY (119) carry their own names as
		 * messages, so both maps return the same string for those codes. AMS_UPSTREAM_EXPIRY is
		 * 106 in ZVPSTREAMING, another case of one name on different codes.
		 */
		MEDIA_INITIATE_ARCHIVING_ERROR(1, "Media Archiving Initiate Error"), AMS_JOIN_UNNOTIFIED_ERROR(2,
				"Ams Join Unnotified Error"), AMS_INITIATE_POSTPROCESSING_FAILED(3,
						"Ams Initiate Preprocessing Failed"), AMS_INITIATE_FAILURE(4,
								"Ams Initiate Failure"), AMS_TRANSFER_MEDIA_FAILURE(5,
										"Ams Transfer Media Failure"), AMS_FILE_CONVERSION_FAILURE(
												6,
												"Ams File Conversion Failure"), AMS_JOIN_FAILURE(7,
														"Ams Join Failure"), AMS_REGENERATE_ARCHIVING_FAILURE(8,
																"Ams Regenerate Archiving Failure"), AMS_INTERCOMM_DATAFAILURE(
																		101,
																		"Ams Intercomm Data Failure"), AMS_INTERCOMM_METADATAFAILURE(
																				102,
																				"Ams Intercomm Meta Data Failure"), AMS_SESSION_EXPIRED(
																						103,
																						"Ams Session Expired"), AMS_POSTPROCESSING_EXPIRED(
																								104,
																								"Ams Preprocessing Expired"), AMS_STORE_WRITE_FAILURE(
																										105,
																										"Ams Store Write Failure"), AMS_STORE_READ_FAILURE(
																												106,
																												"Ams Store Read Failure"), AMS_WFS_WRITE_FAILURE(
																														107,
																														"Ams Wfs Write  Failue"), AMS_WFS_DELETE_FAILURE(
																																108,
																																"Ams Wfs Delete Failure"), AMS_WFS_READ_FAILURE(
																																		109,
																																		"Ams Wfs Read Failure"), AMS_GENERATE_FILEFORMAT_FAILURE(
																																				110,
																																				"Ams Generate Fileformat Failure"), AMS_DFS_WRITE_FAILURE(
																																						111,
																																						"Ams Dfs Write Failure"), AMS_DFS_DELETE_FAILURE(
																																								112,
																																								"Ams Dfs Write Failure"), AMS_ARCHIVE_DELETE_FAILURE(
																																										113,
																																										"Ams Archive Delete Failure"), AMS_ENCRYPTION_FAILURE(
																																												114,
																																												"Ams Encryption Failure"), AMS_POSTPROCESSING_FAILURE(
																																														115,
																																														"Ams Post Processing Failure"), AMS_NODATA_ARCHIVING_SESSION(
																																																116,
																																																"Ams No Data Archiving Session"), AMS_NODATA_POSTPROCESSING_SESSION(
																																																		117,
																																																		"Ams No Data Post Processing Session"), AMS_ARCHIVING_FAILURE(
																																																				118,
																																																				"AMS_ARCHIVING_FAILURE"), AMS_UPSTREAM_EXPIRY(
																																																						119,
																																																						"AMS_UPSTREAM_EXPIRY"), AMS_NODATA_AVAILABLE_IN_DC_POSTPROCESSING_SESSION(
																																																								120,
																																																								"Ams No Data Available In DC Postprocessing Session"), AMS_NODATA_SENT_FROM_EXT_POSTPROCESSING_SESSION(
																																																										121,
																																																										"Ams No Data Sent From Ext Postprocessing Session"), AMS_TRANSCRIPTION_FAILURE(
																																																												122,
																																																												"Ams Transcription Failure"), AMS_END_FAILURE(
																																																														201,
																																																														"Ams End Failure"), AMS_TIMEOUT_ON_END_CONTROLPACKET(
																																																																202,
																																																																"Ams Timeout On End Control Packet"), AMS_ARCHIVE_CALLBACK_FAILURE(
																																																																		301,
																																																																		"Ams Archive Callback Failure"), AMS_ACTIVESPEAKERSLOG_CALLBACK_FAILURE(
																																																																				302,
																																																																				"Ams ActiveSpeakersLog Callback Failure"), AMS_HANDLEEVENT_CALLBACK_FAILURE(
																																																																						303,
																																																																						"Ams Handle Event Callback Failure");

		private static int moduleCode = 1003;
		private static String moduleName = "ZVPARCHIVING";
		private final int errorCode;
		private final String errorMessage;

		private ZVPARCHIVING(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 1004.
	 */
	public static enum ZVPNETWORK {
		/**
		 * Five constants on 1-5 with no gaps, so 1004 then 6 is the first code that returns null.
		 */
		PRECHECK_PORT_FAILED(1,
				"Ams precheck port failure"), VIP_PORT_CHECK_FAILED(2,
						"VIP port check failure"), WMS_ADMIN_NOT_REACHABLE(3,
								"WMS Admin not reachable - null response received"), DOMAIN_REACHABILITY_CHECK_FAILED(
										4,
										"Domain reachability check failure"), LOCAL_PORT_CHECK_FAILED(5,
												"Local port check failure");

		private static int moduleCode = 1004;
		private static String moduleName = "ZVPNETWORK";
		private final int errorCode;
		private final String errorMessage;

		private ZVPNETWORK(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 1005. Each message equals the constant's name.
	 */
	public static enum STRATUS {
		/**
		 * Six constants on 1-6. Because each message repeats the name, ERROR_CODE_MAP and
		 * ERROR_MESSAGE_MAP return equal strings; for example, 1005 then 4 gives GET_FAILED from
		 * both.
		 */
		INITIALIZE_FAILED(1, "INITIALIZE_FAILED"), CLOSE_FAILED(2, "CLOSE_FAILED"), PUT_FAILED(3,
				"PUT_FAILED"), GET_FAILED(4, "GET_FAILED"), DELETE_FAILED(5, "DELETE_FAILED"), FILE_EXIST_FAILED(6,
						"FILE_EXIST_FAILED");

		/**
		 * 1005 ends the 1000-1005 run of module codes; the next one used is 2001.
		 */
		private static int moduleCode = 1005;
		private static String moduleName = "STRATUS";
		private final int errorCode;
		private final String errorMessage;

		private STRATUS(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 2001.
	 */
	public static enum ZVPTURN {
		/**
		 * Fifteen constants on 1-15 in ascending order, with no gaps or repeats.
		 */
		TURN_PORT_ALLOCATION_FAILED(1, "ZVPTurn Port Allocation Failure"), TURN_PRECHECK_IPS_FAILURE(2,
				"ZVPTurn Precheck IPs Failure"), TURN_PRECHECK_STATUS_ERROR(3,
						"ZVPTurn Precheck Status Error"), TURN_UDP_PORT_ALLOCATION_FAILED(4,
								"ZVPTurn UDP Port Allocation Failed"), TURN_TCP_PORT_ALLOCATION_FAILED(5,
										"ZVPTurn TCP Port Allocation Failed"), TURN_USER_CLUSTER_IP_ALLOCATION_FAILED(6,
												"ZVPTurn user cluster server ip allocation failed"), TURN_DEFAULT_CLUSTER_IP_ALLOCATION_FAILED(
														7,
														"ZVPTurn default cluster server ip allocation failed"), TURN_NULL_COUNTRYCODE(
																8,
																"ZVPTurn country code allocation failure"), TURN_DC_IP_ALLOCATION_FOR_SECONDARY_TURNDOMAIN_FAILED(
																		9,
																		"ZVPTurn dc ip allocation for secondary turn domain failed"), TURN_GEOFENCING_SERVER_IP_ALLOCATION_FAILED(
																				10,
																				"ZVPTurn Geofencing Server IP Allocation Failed"), TURN_INVALID_CLUSTER_NAME(
																						11,
																						"ZVPTurn Invalid Cluster Name"), TURN_ALLOCATE_TURN_IPS_EXCEPTION(
																								12,
																								"ZVPTurn Exception In Allocating Turn IPs"), TURN_ALLOCATE_DOMAINS_EMPTY_RESPONSE(
																										13,
																										"ZVPTurn Empty Response For Turn Domain API"), REGIONAL_TURN_SERVER_UNAVAILABLE(
																												14,
																												"ZVPTurn External Server Unavailable For Given Region And Cluster"), TURN_REQUEST_PROCESSING_DELAY(
																														15,
																														"ZVPTurn Request Processing Delay");

		/**
		 * 2001 opens the third range of module codes, after 100-112 and 1000-1005.
		 */
		private static int moduleCode = 2001;
		private static String moduleName = "ZVPTURN";
		private final int errorCode;
		private final String errorMessage;

		private ZVPTURN(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 2002.
	 */
	public static enum ZVPTURNC {
		/**
		 * Three constants on 1-3, so each inner map under 2002 holds three entries.
		 */
		TURNC_MEMORY_INCREASE_ALERT(1, "ZVPTurn-C RAM Increased Alert"), TURNC_ANOMALY_PEERIPNOTFOUND_ALERT(2,
				"ZVPTurn-C Peer IP Not Found Alert"), TURNC_ANOMALY_INVALIDPACKETS_ALERT(3, "ZVPTurn-C Invalid Packets Alert");

		private static int moduleCode = 2002;
		private static String moduleName = "ZVPTURNC";
		private final int errorCode;
		private final String errorMessage;

		private ZVPTURNC(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	/**
	 * Error codes for module 2003.
	 */
	public static enum ZVPNETWORKC {

		/**
		 * Seven constants on 1-7, declared in ascending order.
		 */
		NETWORKC_UDP_PROCESSINGDELAY_ALERT(1,
				"ZVPNetworkc maximum UDP processing time Alert"), NETWORKC_TCP_PROCESSINGDELAY_ALERT(2,
						"ZVPNetworkc maximum TCP processing time Alert"), NETWORKC_TLS_PROCESSINGDELAY_ALERT(3,
								"ZVPNetworkc maximum TLS processing time Alert"), NETWORKC_MAX_UDP_RECVQ_ALERT(
										4,
										"ZVPNetworkc maximum UDP recvq Alert"), NETWORKC_MAX_TCP_RECVQ_ALERT(5,
												"ZVPNetworkc maximum TCP recvq Alert"), NETWORKC_MAX_TLS_RECVQ_ALERT(6,
														"ZVPNetworkc maximum TLS recvq Alert"), NETWORKC_DDOS_ALERT(7,
																"ZVPNetworkc DDOS Alert");

		/**
		 * 2003 is the highest module code here. MODULE_MAP ends up with eighteen keys, from 100 to
		 * 2003.
		 */
		private static int moduleCode = 2003;
		private static String moduleName = "ZVPNETWORKC";
		private final int errorCode;
		private final String errorMessage;

		private ZVPNETWORKC(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public static String getModuleName() {
			return moduleName;
		}

		public static int getModuleCode() {
			return moduleCode;
		}
	}

	static {
		// Module codes are the keys here. If two enums returned the same module code, the later
		// put would replace the earlier entry and one module would vanish from the lookup. Keep
		// every moduleCode distinct when adding an enum.
		final HashMap<Integer, String> moduleMap = new HashMap<>();
		// The first call into each nested enum initializes it if needed, so its constants are
		// built and moduleCode is set before this put reads it. The int result is boxed to an
		// Integer key.
		moduleMap.put(StatsDB.getModuleCode(), StatsDB.getModuleName());
		moduleMap.put(BufferedQueue.getModuleCode(), BufferedQueue.getModuleName());
		moduleMap.put(TES.getModuleCode(), TES.getModuleName());
		moduleMap.put(WCP_ENUM.getModuleCode(), WCP_ENUM.getModuleName());
		moduleMap.put(WFS_ENUM.getModuleCode(), WFS_ENUM.getModuleName());
		moduleMap.put(WMSLOGGER_ENUM.getModuleCode(), WMSLOGGER_ENUM.getModuleName());
		moduleMap.put(CASSANDRADB.getModuleCode(), CASSANDRADB.getModuleName());
		moduleMap.put(FTS.getModuleCode(), FTS.getModuleName());
		moduleMap.put(ZVPDATA.getModuleCode(), ZVPDATA.getModuleName());
		moduleMap.put(ZVPINTERCOMM.getModuleCode(), ZVPINTERCOMM.getModuleName());
		moduleMap.put(ZVPCONFERENCE.getModuleCode(), ZVPCONFERENCE.getModuleName());
		moduleMap.put(ZVPSTREAMING.getModuleCode(), ZVPSTREAMING.getModuleName());
		moduleMap.put(ZVPARCHIVING.getModuleCode(), ZVPARCHIVING.getModuleName());
		moduleMap.put(ZVPNETWORK.getModuleCode(), ZVPNETWORK.getModuleName());
		moduleMap.put(STRATUS.getModuleCode(), STRATUS.getModuleName());
		moduleMap.put(ZVPTURN.getModuleCode(), ZVPTURN.getModuleName());
		moduleMap.put(ZVPTURNC.getModuleCode(), ZVPTURNC.getModuleName());
		// After this last put, moduleMap holds eighteen entries, one per enum, because all
		// eighteen module codes differ. Iterating MODULE_MAP later follows HashMap order, not the
		// order of these puts.
		moduleMap.put(ZVPNETWORKC.getModuleCode(), ZVPNETWORKC.getModuleName());
		// The read-only view is published only after all puts finish. Callers of MODULE_MAP
		// therefore never see a partly filled map. Any put attempted through MODULE_MAP throws
		// UnsupportedOperationException.
		MODULE_MAP = Collections.unmodifiableMap(moduleMap);

		// Every module needs a block like the ones below. An enum added above but not given a
		// block here is missing from both ERROR_CODE_MAP and ERROR_MESSAGE_MAP. Lookups for its
		// module code then return null.
		final HashMap<Integer, HashMap<Integer, String>> errorCodeMap = new HashMap<>();
		// Built alongside errorCodeMap with identical keys at both levels. Each module put into
		// one is put into the other, so any pair present in one map is present in the other.
		final HashMap<Integer, HashMap<Integer, String>> errorMessageMap = new HashMap<>();

		// Each module gets fresh inner maps. Sharing one map across modules would merge their
		// entries, since nearly every module uses the same small numbers such as 1 to 3.
		final HashMap<Integer, String> statsDBErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> statsDBErrorMessageMap = new HashMap<>();
		// Each module gets two inner maps keyed by the same numeric error code. One maps the code
		// to the constant's name from toString(), and the other maps it to its message. If two
		// constants in one enum share a code, HashMap.put lets the later constant in declaration
		// order replace the earlier one. Only one name and one message per code can ever be looked
		// up.
		Arrays.stream(StatsDB.values()).forEach(statsDB -> {
			// No enum here overrides toString(), so this stores the declared constant name, for
			// example ENCODE_VALUE_EXCEPTION under 30.
			statsDBErrorCodeMap.put(statsDB.getErrorCode(), statsDB.toString());
			// HashMap accepts a null value. If a declaration ever passed null, get would return
			// null both for that code and for a missing one, and the two cases could not be told
			// apart.
			statsDBErrorMessageMap.put(statsDB.getErrorCode(), statsDB.getErrorMessage());
		});
		// Only the outer map is wrapped later. ERROR_CODE_MAP.get(100) returns this very HashMap,
		// so a put through it changes what every later lookup under 100 sees.
		errorCodeMap.put(StatsDB.getModuleCode(), statsDBErrorCodeMap);
		errorMessageMap.put(StatsDB.getModuleCode(), statsDBErrorMessageMap);

		final HashMap<Integer, String> bqErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> bqErrorMessageMap = new HashMap<>();
		// Fifteen iterations over fifteen distinct codes, so each BufferedQueue inner map ends
		// with fifteen entries.
		Arrays.stream(BufferedQueue.values()).forEach(bq -> {
			bqErrorCodeMap.put(bq.getErrorCode(), bq.toString());
			bqErrorMessageMap.put(bq.getErrorCode(), bq.getErrorMessage());
		});
		errorCodeMap.put(BufferedQueue.getModuleCode(), bqErrorCodeMap);
		errorMessageMap.put(BufferedQueue.getModuleCode(), bqErrorMessageMap);

		final HashMap<Integer, String> tesErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> tesErrorMessageMap = new HashMap<>();
		// Sixteen iterations over sixteen distinct codes, so no TES entry is replaced.
		Arrays.stream(TES.values()).forEach(tes -> {
			tesErrorCodeMap.put(tes.getErrorCode(), tes.toString());
			tesErrorMessageMap.put(tes.getErrorCode(), tes.getErrorMessage());
		});
		errorCodeMap.put(TES.getModuleCode(), tesErrorCodeMap);
		errorMessageMap.put(TES.getModuleCode(), tesErrorMessageMap);

		final HashMap<Integer, String> wcpErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> wcpErrorMessageMap = new HashMap<>();
		// Fifty-five iterations but only fifty-four keys. HashMap.put returns the previous value,
		// which this lambda ignores, so when NIO_RECONNECTION_FAILED is put under 54 the earlier
		// name and message are replaced without any signal.
		Arrays.stream(WCP_ENUM.values()).forEach(wcp -> {
			wcpErrorCodeMap.put(wcp.getErrorCode(), wcp.toString());
			wcpErrorMessageMap.put(wcp.getErrorCode(), wcp.getErrorMessage());
		});
		errorCodeMap.put(WCP_ENUM.getModuleCode(), wcpErrorCodeMap);
		errorMessageMap.put(WCP_ENUM.getModuleCode(), wcpErrorMessageMap);

		final HashMap<Integer, String> wfsErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> wfsErrorMessageMap = new HashMap<>();
		// Twenty-four iterations. The message map still gets a value for every code, so get
		// returns a non-null String for 104 then 16, but null for 104 then 19.
		Arrays.stream(WFS_ENUM.values()).forEach(wfs -> {
			wfsErrorCodeMap.put(wfs.getErrorCode(), wfs.toString());
			wfsErrorMessageMap.put(wfs.getErrorCode(), wfs.getErrorMessage());
		});
		errorCodeMap.put(WFS_ENUM.getModuleCode(), wfsErrorCodeMap);
		errorMessageMap.put(WFS_ENUM.getModuleCode(), wfsErrorMessageMap);

		final HashMap<Integer, String> wmsLoggerErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> wmsLoggerErrorMessageMap = new HashMap<>();
		// Fourteen iterations, fourteen keys, with no replacement.
		Arrays.stream(WMSLOGGER_ENUM.values()).forEach(wmsLogger -> {
			wmsLoggerErrorCodeMap.put(wmsLogger.getErrorCode(), wmsLogger.toString());
			wmsLoggerErrorMessageMap.put(wmsLogger.getErrorCode(), wmsLogger.getErrorMessage());
		});
		errorCodeMap.put(WMSLOGGER_ENUM.getModuleCode(), wmsLoggerErrorCodeMap);
		errorMessageMap.put(WMSLOGGER_ENUM.getModuleCode(), wmsLoggerErrorMessageMap);

		final HashMap<Integer, String> cassandraDBErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> cassandraDBErrorMessageMap = new HashMap<>();
		// Fourteen iterations, fourteen keys. The stored names overlap with some under 105, but
		// they sit in separate inner maps.
		Arrays.stream(CASSANDRADB.values()).forEach(cassandraDB -> {
			cassandraDBErrorCodeMap.put(cassandraDB.getErrorCode(), cassandraDB.toString());
			cassandraDBErrorMessageMap.put(cassandraDB.getErrorCode(), cassandraDB.getErrorMessage());
		});
		errorCodeMap.put(CASSANDRADB.getModuleCode(), cassandraDBErrorCodeMap);
		errorMessageMap.put(CASSANDRADB.getModuleCode(), cassandraDBErrorMessageMap);

		final HashMap<Integer, String> ftsErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> ftsErrorMessageMap = new HashMap<>();
		// Forty-two iterations and forty-two keys, covering 1-10, 21-43 and 61-69.
		Arrays.stream(FTS.values()).forEach(fts -> {
			ftsErrorCodeMap.put(fts.getErrorCode(), fts.toString());
			ftsErrorMessageMap.put(fts.getErrorCode(), fts.getErrorMessage());
		});
		errorCodeMap.put(FTS.getModuleCode(), ftsErrorCodeMap);
		errorMessageMap.put(FTS.getModuleCode(), ftsErrorMessageMap);

		final HashMap<Integer, String> zvpDataErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpDataErrorMessageMap = new HashMap<>();
		// Nine entries. The gaps between 3, 51 and 101 are simply absent keys.
		Arrays.stream(ZVPDATA.values()).forEach(zvpdata -> {
			zvpDataErrorCodeMap.put(zvpdata.getErrorCode(), zvpdata.toString());
			zvpDataErrorMessageMap.put(zvpdata.getErrorCode(), zvpdata.getErrorMessage());
		});
		errorCodeMap.put(ZVPDATA.getModuleCode(), zvpDataErrorCodeMap);
		errorMessageMap.put(ZVPDATA.getModuleCode(), zvpDataErrorMessageMap);

		final HashMap<Integer, String> zvpInterCommErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpInterCommErrorMessageMap = new HashMap<>();
		// Seventeen entries, with 101 and 102 sitting next to 1-15 in the same inner map.
		Arrays.stream(ZVPINTERCOMM.values()).forEach(zvpInterComm -> {
			zvpInterCommErrorCodeMap.put(zvpInterComm.getErrorCode(), zvpInterComm.toString());
			zvpInterCommErrorMessageMap.put(zvpInterComm.getErrorCode(), zvpInterComm.getErrorMessage());
		});
		errorCodeMap.put(ZVPINTERCOMM.getModuleCode(), zvpInterCommErrorCodeMap);
		errorMessageMap.put(ZVPINTERCOMM.getModuleCode(), zvpInterCommErrorMessageMap);

		final HashMap<Integer, String> zvpConferenceErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpConferenceErrorMessageMap = new HashMap<>();
		// Eighty-one iterations on distinct codes, giving the largest inner maps in the registry.
		Arrays.stream(ZVPCONFERENCE.values()).forEach(zvpConference -> {
			zvpConferenceErrorCodeMap.put(zvpConference.getErrorCode(), zvpConference.toString());
			zvpConferenceErrorMessageMap.put(zvpConference.getErrorCode(), zvpConference.getErrorMessage());
		});
		errorCodeMap.put(ZVPCONFERENCE.getModuleCode(), zvpConferenceErrorCodeMap);
		errorMessageMap.put(ZVPCONFERENCE.getModuleCode(), zvpConferenceErrorMessageMap);

		final HashMap<Integer, String> zvpStreamingErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpStreamingErrorMessageMap = new HashMap<>();
		// Eleven entries. AMS_END_FAILURE lands under 201 here, as it does for 1001 and 1003, each
		// in its own inner map.
		Arrays.stream(ZVPSTREAMING.values()).forEach(zvpStreaming -> {
			zvpStreamingErrorCodeMap.put(zvpStreaming.getErrorCode(), zvpStreaming.toString());
			zvpStreamingErrorMessageMap.put(zvpStreaming.getErrorCode(), zvpStreaming.getErrorMessage());
		});
		errorCodeMap.put(ZVPSTREAMING.getModuleCode(), zvpStreamingErrorCodeMap);
		errorMessageMap.put(ZVPSTREAMING.getModuleCode(), zvpStreamingErrorMessageMap);

		final HashMap<Integer, String> zvpArchivingErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpArchivingErrorMessageMap = new HashMap<>();
		// Thirty-five entries, spread across four numeric runs.
		Arrays.stream(ZVPARCHIVING.values()).forEach(zvpArchiving -> {
			zvpArchivingErrorCodeMap.put(zvpArchiving.getErrorCode(), zvpArchiving.toString());
			zvpArchivingErrorMessageMap.put(zvpArchiving.getErrorCode(), zvpArchiving.getErrorMessage());
		});
		errorCodeMap.put(ZVPARCHIVING.getModuleCode(), zvpArchivingErrorCodeMap);
		errorMessageMap.put(ZVPARCHIVING.getModuleCode(), zvpArchivingErrorMessageMap);

		final HashMap<Integer, String> zvpNetworkErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpNetworkErrorMessageMap = new HashMap<>();
		// Five entries, keys 1 to 5.
		Arrays.stream(ZVPNETWORK.values()).forEach(zvpNetwork -> {
			zvpNetworkErrorCodeMap.put(zvpNetwork.getErrorCode(), zvpNetwork.toString());
			zvpNetworkErrorMessageMap.put(zvpNetwork.getErrorCode(), zvpNetwork.getErrorMessage());
		});
		errorCodeMap.put(ZVPNETWORK.getModuleCode(), zvpNetworkErrorCodeMap);
		errorMessageMap.put(ZVPNETWORK.getModuleCode(), zvpNetworkErrorMessageMap);

		final HashMap<Integer, String> stratusErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> stratusErrorMessageMap = new HashMap<>();
		// Six entries whose name and message values are equal strings.
		Arrays.stream(STRATUS.values()).forEach(stratus -> {
			stratusErrorCodeMap.put(stratus.getErrorCode(), stratus.toString());
			stratusErrorMessageMap.put(stratus.getErrorCode(), stratus.getErrorMessage());
		});
		errorCodeMap.put(STRATUS.getModuleCode(), stratusErrorCodeMap);
		errorMessageMap.put(STRATUS.getModuleCode(), stratusErrorMessageMap);

		final HashMap<Integer, String> zvpTurnErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpTurnErrorMessageMap = new HashMap<>();
		// Fifteen entries, keys 1 to 15.
		Arrays.stream(ZVPTURN.values()).forEach(zvpTurn -> {
			zvpTurnErrorCodeMap.put(zvpTurn.getErrorCode(), zvpTurn.toString());
			zvpTurnErrorMessageMap.put(zvpTurn.getErrorCode(), zvpTurn.getErrorMessage());
		});
		errorCodeMap.put(ZVPTURN.getModuleCode(), zvpTurnErrorCodeMap);
		errorMessageMap.put(ZVPTURN.getModuleCode(), zvpTurnErrorMessageMap);

		final HashMap<Integer, String> zvpTurnCErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpTurnCErrorMessageMap = new HashMap<>();
		// Three entries, keys 1 to 3.
		Arrays.stream(ZVPTURNC.values()).forEach(zvpTurnC -> {
			zvpTurnCErrorCodeMap.put(zvpTurnC.getErrorCode(), zvpTurnC.toString());
			zvpTurnCErrorMessageMap.put(zvpTurnC.getErrorCode(), zvpTurnC.getErrorMessage());
		});
		errorCodeMap.put(ZVPTURNC.getModuleCode(), zvpTurnCErrorCodeMap);
		errorMessageMap.put(ZVPTURNC.getModuleCode(), zvpTurnCErrorMessageMap);

		final HashMap<Integer, String> zvpNetworkCErrorCodeMap = new HashMap<>();
		final HashMap<Integer, String> zvpNetworkCErrorMessageMap = new HashMap<>();
		// Seven entries, keys 1 to 7.
		Arrays.stream(ZVPNETWORKC.values()).forEach(zvpNetworkC -> {
			zvpNetworkCErrorCodeMap.put(zvpNetworkC.getErrorCode(), zvpNetworkC.toString());
			zvpNetworkCErrorMessageMap.put(zvpNetworkC.getErrorCode(), zvpNetworkC.getErrorMessage());
		});
		// This last pair of puts completes both outer maps, each with eighteen module keys that
		// match MODULE_MAP's keys one for one.
		errorCodeMap.put(ZVPNETWORKC.getModuleCode(), zvpNetworkCErrorCodeMap);
		errorMessageMap.put(ZVPNETWORKC.getModuleCode(), zvpNetworkCErrorMessageMap);

		// These finals are assigned last in the static block, once every module's inner maps are
		// filled. Moving the assignments earlier would still compile, because the wrapped maps are
		// live views. Keeping them at the end makes the finished state obvious to a reader.
		ERROR_CODE_MAP = Collections.unmodifiableMap(errorCodeMap);
		// The static block ends after this assignment. Class initialization must finish before
		// other code can use these fields, so readers see both two-level maps complete.
		ERROR_MESSAGE_MAP = Collections.unmodifiableMap(errorMessageMap);
	}

	/**
	 * This returns the shared read-only map. It is the same instance on every call, not a copy.
	 */
	public static Map<Integer, String> getModuleCodeMap() {
		// A call here first triggers ComponentConstants' initialization if needed, so the static
		// block has finished and the map is complete by the time it is returned.
		return MODULE_MAP;
	}

	/**
	 * This returns the shared map from module code to error code to constant name. An unknown
	 * module code gives null from get.
	 */
	public static Map<Integer, HashMap<Integer, String>> getErrorCodeMap() {
		// Resolving a pair takes two gets, and the outer one can return null:
		// getErrorCodeMap().get(108) is null, so chaining .get(code) on it without a check throws
		// NullPointerException. The declared inner type is HashMap, which lets callers call put on
		// an inner map.
		return ERROR_CODE_MAP;
	}

	/**
	 * This returns the shared map from module code to error code to message. An unknown module or
	 * error code gives null from get.
	 */
	public static Map<Integer, HashMap<Integer, String>> getErrorMessageMap() {
		// Uses the same two-step lookup as getErrorCodeMap(). For example, get(1004).get(3) gives
		// "WMS Admin not reachable - null response received", while get(1004).get(9) gives null.
		return ERROR_MESSAGE_MAP;
	}
}
