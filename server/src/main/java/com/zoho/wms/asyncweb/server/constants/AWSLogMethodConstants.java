/*
 * Holds fixed method-name strings, which its own comment calls logging constants, grouped under
 * section comments by area. The class has only public static final String fields and no methods,
 * so there is no shared mutable state and no required call order.
 */
package com.zoho.wms.asyncweb.server.constants;

/**
 * Every field is a compile-time constant String, so javac copies each value into the classes that
 * read it. Changing a value here reaches those classes only after they are recompiled as well.
 */
public class AWSLogMethodConstants {

	//Logging  Constants
	
	public final static String DOINIT = "doinit";
	public final static String LOAD_TPE_FOR_INVALID_REQUEST = "loadTpeForInvalidRequest";
	public final static String INIT_WS_MSG_THREADPOOL = "initWSMsgThreadPool";
	public final static String MANAGE_THREADPOOL_EXECUTOR = "manageThreadPoolExecutor";
	public final static String LOAD_APPCONF = "loadAppConf";
	public final static String REINIT_BASE_SERVLET = "reinitBaseServlet";
	public final static String LOAD_SERVLETS = "loadServlets";
	/**
	 * The field name is plural but the value is "dispatchRequest" with no trailing s. Code or
	 * searches that match text must use the value as written.
	 */
	public final static String DISPATCH_REQUESTS = "dispatchRequest";
	public final static String HANDLE = "handle";
	public final static String HANDLE_SERVLET_DISPATHER = "handleServletDispatcher";
	public final static String DISPATCH_WS_DATA = "dispatchWSData";
	public final static String MSG_TRACE_PRINT = "msgTracePrint";
	public final static String INIT = "init";
	public final static String HANDLE_ANOMALY = "handleAnomaly";
	/**
	 * ProtocolDataProcessor has a method named handleProcess but does not read this constant.
	 * Renaming that method does not change this string.
	 */
	public final static String HANDLE_PROCESS = "handleProcess";
	public final static String RUN = "run";
	public final static String READ_ANOMALY_DATA = "readAnomalyData";
	public final static String SEND_ALERT = "sendAlert";
	public final static String READ_BEHAVIOUR = "readBehaviour";
	public final static String DETECT_ANOMALY = "detectAnomaly";
	public final static String INITIALIZE = "initialize";
	public final static String REINIT = "reinit";
	public final static String PROCESS = "process";
	public final static String PROCESS_WS_WRITE_ACK = "processWSWriteAck";
	public final static String HANDLE_HTTP_DOMAIN_DISPATCHER = "handleHttpDomainDispatcher";
	public final static String HANDLE_WS_WRITE_ACK_DISPATCHER = "handleWSWriteAckDispatcher";
	public final static String HANDLE_WS_DISPATCHER = "handleWSDispatcher";
	/**
	 * Unlike most entries here, this value starts with a capital letter, in the form of a type
	 * name rather than a method name.
	 */
	public final static String ASYNCWEBCLIENT = "AsyncWebClient";
	public final static String RESET_REQUEST_DATA = "resetRequestData";
	public final static String READ_DATA = "readData";
	public final static String SEND_PONG_FRAME = "sendPongFrame";
	public final static String PREPARE_TO_DISPATCH = "prepareToDispatch";
	public final static String READ_STREAM_DATA = "readStreamData";
	public final static String SET_INPUT_DATA_SIZE = "setInputDataSize";
	public final static String INVOKE_WRITE_IF_NEEDED = "invokeWriteIfNeeded";
	public final static String SET_WEBSOCKET = "setWebSocket";
	public final static String WRITE_DATA = "writeData";
	public final static String HANDLE_WRITE = "handleWrite";
	/**
	 * The value begins with an uppercase N, while NOTIFYPROCESSOR below is entirely lowercase. A
	 * String.equals check is case-sensitive, so each value must be matched exactly as stored.
	 */
	public final static String NOTIFY_WS_WRITE_ACK = "NotifyWSWriteAck";
	public final static String NOTIFYPROCESSOR = "notifyprocessor";
	public final static String GET_ACCESS_LOG = "getAccessLog";
	public final static String PRINT_DEFAULT_ACCESS_LOG = "printDefaultAccessLog";
	public final static String PRINT_END_AWS_ACCESS_LOG = "printEndAWSAccessLog";
	public final static String IS_REQUEST_COMPLETE = "isRequestComplete";
	public final static String PRINT_ACCESS_LOG = "printAccessLog";
	public final static String IS_HEADER_COMPLETE = "isHeaderComplete";
	public final static String PROCESS_COMPLETED_HEADER = "processCompletedHeader";
	public final static String GET_SERVLET_URI = "getServletURI";
	public final static String UPDATE_HEADERS = "updateHeaders";
	public final static String UPDATE_PARAM_MAP = "updateParamMap";
	public final static String GET_PARAM_STRING = "getParamString";
	public final static String CLOSE = "close";
	public final static String SEND_ERROR = "sendError";
	public final static String REMOVE_INDEX = "removeIndex";
	public final static String PING_WEBSOCKET = "pingWebSocket";
	public final static String SEND_CLOSE_FRAME = "sendCloseFrame";
	public final static String GET_UNCONSUMED = "getUnconsumed";
	public final static String ADD = "add";
	public final static String PROCESS_V1 = "processV1";
	public final static String PROCESS_V2 = "processV2";
	public final static String ACCEPT_CLIENT = "acceptClient";
	public final static String CLOSE_CLIENT = "closeClient";
	public final static String GET_SERVER_SOCKET_CHANNEL = "getServerSocketChannel";
	public final static String LISTEN = "listen";
	public final static String HANDLE_KEY = "handleKey";
	public final static String REINITIALIZE_CONFS = "reinitializeConfs";
	public final static String STARTSSLSERVERS = "startSSLServers";
	
	//restart constants
	
	public final static String RESTART_AWS_ADAPTER = "restartAWSAdapter";
	public final static String START_PORT = "startPort";
	public final static String CLOSE_SOCKETS = "closeSockets";
	public final static String START_GRID_PORT = "startGridPort";
	public final static String UPDATE_THREAD_POOL_EXECUTOR_CONFS = "updateThreadPoolExecutorConfs";
	public final static String SET_CLOSE_AFTER_WRITE = "setCloseAfterWrite";

	public final static String DO_HANDSHAKE = "doHandShake";
	public final static String READ = "read";
	public final static String SET_LOGGING_PROPERTIES = "setLoggingProperties";
	public final static String SET_ACCESS_LOGGING_PROPERTIES = "setAccessLoggingProperties";
	public final static String CLEAR = "clear";
	public final static String CONNECT_FAILED = "connectFailed";
	/**
	 * The value is the all-lowercase "switchproxy", not "switchProxy". Matching is by exact
	 * characters.
	 */
	public final static String SWITCH_PROXY = "switchproxy";
	public final static String INIT_SECURITY_FILTER = "initSecurityFilter";
	public final static String VERIFY_REQUEST = "verifyRequest";
	public final static String INITIALIZE_ADAPTER_MODE = "initializeAdapterMode";

	//Runtime Properties methods names
	public final static String REGISTER_WMS_RUNTIME_PROPS = "registerWMSRuntimeProps";
	public final static String REGISTER_AWS_RUNTIME_PROPS = "registerAWSRuntimeProps";
	public final static String RESTART_MI = "restartMI";
	public final static String INITIALIZE_REST_PROPERTIES = "initializeRestProperties";
	public final static String INIT_IAM_SECURITY_PRIVATE_KEY = "initIAMSecurityPrivateKey";
	public final static String LOAD_SSL_PORT_MAP = "loadSSLPortMap";
	public final static String ADD_SSL_PORTS= "addSSLPorts";
	
	//GRID METHODS
	
	public final static String GET_PROPERTIES = "getProperties";
	public final static String SET_VALID_DOMAINS = "setValidDomains";
	public final static String GET_IP_ADDRESS = "getIPAddress";
	public final static String SET_WMS_SERVER = "setWMSServer";
	public final static String IS_RUNNING = "isRunning";
	public final static String SET_CLIENT_AUTH_MODE = "setClientAuthMode";
	
	//DOSMonitor methods
	public final static String DOS_MONITOR = "DOSMonitor";
	public final static String INIT_DOS_CONFIGURATIONS = "initDosConfigurations";
	public final static String IS_SUSPECTED_IP = "isSuspectedIP";
	public final static String URLHIT = "urlHit";
	public final static String ISBLOCKED = "isBlocked";
	public final static String IS_SUSPECTED_URL = "isSuspectedURL";	
	public final static String REMOVE = "remove";	
	public final static String CLEAR_STATS = "clearStats";	
	public final static String PRINT_STATS = "printStats";
	public final static String HANDLE_EXPIRED = "handleExpired";
	
	//HttpResponse methords
	public final static String SET_COOKIE = "setCookie";
	public final static String ADD_COOKIE = "addCookie";
	public final static String GET_REMOTE_ADDR = "getRemoteAddr";
	public final static String GET_CHARACTER_ENCODING = "getCharacterEncoding";
	public final static String ADD_RESPONSE_HEADER = "addResponseHeader";
	
	
	/**
	 * This group has no section heading. It covers shutdown, port start-up, reads, socket
	 * registration and client closing.
	 */
	public final static String SHUTDOWN = "shutdown";
	public final static String SHUTDOWN_PORT = "shutdownPort";
	public final static String INIT_PORT = "initPort";
	public final static String INIT_READ = "initRead";
	public final static String REGISTER_SOCKET_CHANNELS = "registerSocketChannels";
	public final static String CLOSE_CLIENTS = "closeClients";
	public final static String GET_PORT_STATUS = "getPortStatus";	
	public final static String HANDLE_PORT_FAILURE = "handlePortFailure";	
	
	/**
	 * The names through ADD_IP_MAP form an unheaded group about engine, domain and port maps.
	 */
	public final static String TOUCH = "touch";
	public final static String UPDATE = "update";
	public final static String LOAD_GRID_ENGINE = "loadGridEngine";
	public final static String LOAD_DEFAULT_ENGINE = "loadDefaultEngine";
	public final static String LOAD_ENGINE_MAP = "loadEngineMap";
	public final static String LOAD_DOMAIN_MAP = "loadDomainMap";
	public final static String LOAD_PORT_ENGINE_MAP = "loadPortEngineMap";
	public final static String GET_ENGINE_BY_DOMAINNAME = "getEngineByDomainName";
	public final static String REBUILD = "rebuild";
	public final static String GET_ALL_ENGINE_NAME = "getAllEngineName";
	public final static String ADD_IP_MAP = "addIPMap";
	
	//load balancer methods 
	
	public final static String GET_SERVER = "getServer";
	public final static String GET_NEXT_WNET = "getNextWnet";
	public final static String REMOVE_PRD = "removePrd";
	public final static String CHECK_CLIENT_TRUSTED = "checkClientTrusted";
	public final static String CHECK_SERVER_TRUSTED = "checkServerTrusted";
	public final static String ENABLE_BLOCKING = "enableBlocking";
	public final static String DISABLE_BLOCKING = "disableBlocking";
	public final static String ENABLE_MONITORING = "enableMonitoring";
	public final static String DISABLE_MONITORING = "disableMonitoring";
	public final static String CHECK_SUSPECT_STATUS = "checkSuspectStatus";
	/**
	 * The value is "chechBlockStatus", which is not a lowercase copy of the field name. Text
	 * lookups must use the value.
	 */
	public final static String CHECK_BLOCK_STATUS = "chechBlockStatus";
	public final static String BLOCK_IP = "blockIP";
	public final static String UNBLOCK_IP = "unblockIP";
	public final static String BLOCK_URL = "blockURL";
	public final static String UNBLOCK_URL = "unblockURL";
	public final static String GET_SERVER_NAME = "getServerName";
	
	//LOGGING METHODS
	
	public final static String LOG = "log";
	public final static String SEVERE = "severe";
	public final static String INFO = "info";
	public final static String CONFIG = "config";
	public final static String FINE = "fine";
	public final static String FINER = "finer";
	public final static String FINEST = "finest";
	public final static String WARNING = "warning";
	public final static String SERVICE = "service";
	
	//WS METHODS
	public final static String REFRESH_ALL_ENGINE_FILE_LIST = "refreshAllEngineFileList";
	public final static String SET_BODY = "setBody";
	public final static String GET_HEADER_PARAMETER = "getHeaderParameter";
	public final static String GET_COOKIE = "getCookie";
	public final static String HANDLE_WEBSOCKET = "handleWebSocket";
	
	//HttpRequest methods
	public final static String IS_USER_IN_ROLE = "isUserInRole";
	public final static String GET_REMOTE_USER = "getRemoteUser";
	public final static String GET_CHUNKED_DATA = "getChunkedData";
	public final static String GET_WEBSOCKET_WRITE_FRAME = "getWebSocketWriteFrame";
	public final static String ENSURE_VALIDITY = "ensureValidity";	
	public final static String START_INSTRUMENTATION = "startInstrumentation";
	public final static String FINISH_INSTRUMENTATION = "finishInstrumentation";
	
	//HttpAccessLog methods
	
	public final static String PREPARE_END_AWS_ACCESS_LOG = "prepareEndAWSAccessLog";
	
	//HttpStream methods 
	
	public final static String HTTP_STREAM = "HttpStream";
	public final static String SET_HEADER_THREAD_START_TIME = "setHeaderThreadStartTime";
	public final static String SET_DATA_THREAD_START_TIME = "setDataThreadStartTime";
	public final static String PROCESS_MULTIPART = "processMultipart";
	public final static String SET_NAME_HEADERS = "setNameHeaders";
	public final static String SET_PARAMETER = "setParameter";
	public final static String SET_VALUE = "setValue";
	public final static String FRAME_MULTIPART = "frameMultipart";
	public final static String WRITE = "write";
	
	
	//HttpWSFrameParser
	public final static String DO_PING = "doPing";
	public final static String DO_PONG = "doPong";
	//RuntimeMXInfo
	
	public final static String GET_INFO = "getinfo";
	public final static String PERIODIC_COLLECTOR = "periodicCollector";
	public final static String RUNTIME_INIT = "runtimeinitialize";
	public final static String REGISTER_RUNTIME = "registerRuntime";
	
	//StatsCleaner method
	public final static String RESET_AND_GET_INFO = "resetAndGetInfo";
	
	//WSHandshake
	public final static String RESET_SSL_SESSION_TIMEOUT = "resetSSLSessionTimeout";
	
	//Server
	public final static String GET_KEY_MANAGER_FACTORY = "getKeyManagerFactory";
	/**
	 * The validation and membership names in this Server group cover tickets, users, OAuth, groups
	 * and organizations.
	 */
	public final static String VALIDATE_TOKEN_PAIR_TICKET = "validateTokenPairTicket";
	public final static String VALIDATE_USER = "validateUser";
	public final static String VALIDATE_OAUTH = "validateOAuth";
	public final static String IS_MEMBER_OF_GROUP = "isMemberOfGroup";
	public final static String IS_MEMBER_OF_ORG = "isMemberOfOrg";
	/**
	 * The field name ends in LBLSSLP, while the value is "isLBLSSLIP". Only the value is seen at
	 * run time.
	 */
	public final static String IS_LBLSSLP = "isLBLSSLIP";
	
	
	/**
	 * This unheaded group covers record, mail, dispatch, debug and exception log entries and the
	 * filter step.
	 */
	public final static String ADD_RECORD = "addRecord";
	public final static String SEND_MAIL = "sendMail";
	public final static String DISPATCH = "dispatch";
	public final static String ADD_DEBUG_LOG = "addDebugLog";
	public final static String ADD_EXCEPTION_LOG = "addExceptionLog";
	public final static String DO_FILTER = "doFilter";
	
	//AsyncHttpClient
	public final static String SET_SERVER_CHECK_STATUS = "setServerCheckStatus";
	
	//AsyncSSLServerSocket
	public final static String SET_UP_SEED = "setupSeed";
	
	/**
	 * The modifier order differs from the other fields, but the declaration means the same thing:
	 * a public static final String constant.
	 */
	public static final String ON_ERROR = "onError";

	
	
}
