/*
 * Holds the shared constants for the file transfer service (FTS): the chunk size, key names,
 * servlet and URI paths, directories under the server data home and a port. Nested classes group
 * related values: stream modes with a mode-to-name lookup, response codes and messages, request
 * types, status and error labels, communication types, header-style security names, and status
 * codes. FTSUtil reads CHUNK_SIZE, TEMP_FILE_PATH, STREAM_MODE and COMMUNICATION_TYPE from here.
 * The file holds no logic beyond STREAM_MODE.getName, so changing a value changes it for every
 * caller that reads the constant.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.servercommon.ServerUtil;

public class FTSConstants {
    /**
     * 32768 bytes, i.e. 32 KB: FTSUtil uses it as the write buffer size in createTempFile and as
     * the default read chunk in getMD5Sum.
     */
    public static final int CHUNK_SIZE = 32768;
    /**
     * Short lowercase key names that other FTS code reads and writes, so a changed value must
     * match whatever produces or parses that key.
     */
    public static final String FTS = "fts";
    public static final String DC_NAME = "dcname";
    public static final String CLUSTER = "cluster";
    public static final String SOURCE_DC_NAME = "source_dcname";
    public static final String SOURCE_CLUSTER = "source_cluster";
    public static final String RKEY = "rkey";
    public static final String IP = "ip";
    public static final String OVERRIDE = "override";
    public static final String SIZE = "size";
    public static final String CHSUM = "chsum";
    public static final String LM_TIME = "lmtime";
    public static final String FILE_PATH = "filepath";
    public static final String REMOTE_FILE = "remotefile";
    public static final String FILE_INFO = "fileinfo";
    public static final String STREAM_ID = "streamid";
    public static final String MODE = "mode";
    public static final String PROCESS_CHANNEL = "processchannel";
    public static final String OTP = "otp";
    
    public static final String SERVLET_NAME = "/fts";
    /**
     * Holds a fully qualified class name as plain text, so the compiler does not check it; moving
     * or renaming that class needs this string changed by hand.
     */
    public static final String SERVLET_PATH = "com.adventnet.wms.servercommon.components.fts.FTSWCPServlet";
    /**
     * Public put and get paths; the internal pair below are the same paths with an "/internal"
     * prefix.
     */
    public static final String PUT_URI = "/ftsput";
    public static final String GET_URI = "/ftsget";
    
    public static final String PUT_URI_INTERNAL = "/internal/ftsput";
    public static final String GET_URI_INTERNAL = "/internal/ftsget";
    
    /**
     * Built once, when the class is first loaded, from ServerUtil.dataHome. The trailing slash
     * matters because createTempFile appends streamId + ".txt" straight onto this string.
     */
    public static final String TEMP_FILE_PATH = ServerUtil.dataHome + "/fts/tempfiles/";
    public static final String LOADTEST_FILE_PATH = ServerUtil.dataHome + "/fts/loadtest/";
    
    public static final int PORT = 7070;
    
    /**
     * Integer stream modes; FTSUtil passes them through getName to label its error records.
     */
    public static class STREAM_MODE{
        public static final int GET = 1;
        public static final int PUT = 2;
        public static final String NA = "NA";
        /**
         * Maps a mode to its label: 1 gives "GET", 2 gives "PUT", and any other value, including
         * the -1 default in FTSInfo, gives null.
         */
        public static String getName(int mode) {
            switch (mode) {
                
                case 1:
                    return "GET";
                case 2:
                    return "PUT";
                    
                default:
                    return null;
            }
        }
    }
    /**
     * The numbers are the HTTP status codes for OK, Not Found and Request Timeout; RESPONSE_MSG
     * below has a matching message for each field name.
     */
    public static class RESPONSE_CODE{
        public static final int SUCCESS = 200;
        public static final int LISTENER_NOT_FOUND = 404;
        public static final int TIMEOUT = 408;
    }
    public static class RESPONSE_MSG{
        public static final String SUCCESS = "OK";
        public static final String LISTENER_NOT_FOUND = "Listener not found";
        public static final String TIMEOUT = "timeout";
    }
    /**
     * Request type names. ON_REQUEST holds "on_response", so compare against the constant and not
     * against its field name.
     */
    public static class REQUEST_TYPE{
        public static final String ON_REQUEST_INTERNAL = "on_request_internal";
        public static final String ON_REQUEST = "on_response";
        public static final String ON_COMPLETE = "on_complete";
        public static final String ON_ERROR = "on_error";
        public static final String OTP = "otp";
    }
    /**
     * Status labels. Each value is the field name written out, except WCP_ON_COMPLETE, whose value
     * ends in "COMPLETION".
     */
    public static class STATUS{
        
        public static final String REQUEST_FAILED = "REQUEST_FAILED";
        public static final String WCP_ON_COMPLETE = "WCP_ON_COMPLETION";
        public static final String REQUEST_COMPLETED = "REQUEST_COMPLETED";
        public static final String REQUEST_INITIATED = "REQUEST_INITIATED";
        public static final String TEMP_FILE_CREATED = "TEMP_FILE_CREATED";
        public static final String FILE_MOVED = "FILE_MOVED";
        public static final String WCP_ON_REQUEST_SENT = "WCP_ON_REQUEST_SENT";
        public static final String WCP_CONNPOOL_CREATED = "WCP_CONNPOOL_CREATED";
        public static final String MAKING_URL_CONNECTION = "MAKING_URL_CONNECTION";
        public static final String STREAMING_COMPETED = "STREAMING_COMPETED";
        public static final String ON_REQUEST_INTERNAL = "ON_REQUEST_INTERNAL";
        public static final String FTREQUEST_RECEIVED_IN_WCP = "FTREQUEST_RECEIVED_IN_WCP";
        public static final String FTSWCPSERVLET_ON_REQUEST = "FTSWCPSERVLET_ON_REQUEST";
        public static final String FTSWCPSERVLET_ON_REQUEST_INTERNAL = "FTSWCPSERVLET_ON_REQUEST_INTERNAL";
        public static final String FTSWCPSERVLET_ON_COMPLETE = "FTSWCPSERVLET_ON_COMPLETE";
        public static final String FTSWCPSERVLET_ON_ERROR = "FTSWCPSERVLET_ON_ERROR";
        public static final String FTSTREAM_PUT_SERVLET_ON_DATA = "FTSTREAM_PUT_SERVLET_ON_DATA";
        public static final String FTSTREAM_PUT_SERVLET_STREAM_ENDED = "FTSTREAM_PUT_SERVLET_STREAM_ENDED";
        public static final String FTSTREAM_PUT_SERVLET_ON_HEADER_COMPLETION = "FTSTREAM_PUT_SERVLET_ON_HEADER_COMPLETION";
        public static final String FTSTREAM_GET_SERVLET_ON_DATA = "FTSTREAM_GET_SERVLET_ON_DATA";
        public static final String FTSTREAM_GET_SERVLET_STREAM_ENDED = "FTSTREAM_GET_SERVLET_STREAM_ENDED";
        public static final String FTSTREAM_GET_SERVLET_ON_HEADER_COMPLETION = "FTSTREAM_GET_SERVLET_ON_HEADER_COMPLETION";
        public static final String FTSTREAM_GET_SERVLET_ON_HEADER_COMPLETION_END = "FTSTREAM_GET_SERVLET_ON_HEADER_COMPLETION_END";
    }
    
    /**
     * Error labels whose values are their field names. FTSUtil passes the same text as string
     * literals to FTStats.addFTSError, so renaming a value here does not change what FTSUtil
     * records.
     */
    public static class ERROR_MSG{
        
        public static final String FTS_INIT_FAILED_WCP_NOT_INITIALISED = "FTS_INIT_FAILED_WCP_NOT_INITIALISED";
        public static final String FTS_INIT_FAILED_EXCEPTION_IN_REGISTER_FTS_SERVLET = "FTS_INIT_FAILED_EXCEPTION_IN_REGISTER_FTS_SERVLET";
        public static final String FTS_INIT_FAILED_EXCEPTION_IN_NIO_INIT = "FTS_INIT_FAILED_EXCEPTION_IN_NIO_INIT";
        public static final String FTS_NOT_INITIALIZED = "FTS_NOT_INITIALIZED";
        public static final String WCP_NOT_INITIALIZED = "WCP_NOT_INITIALIZED";
        public static final String LOCAL_FILEPATH_IS_EMPYTY = "LOCAL_FILEPATH_IS_EMPYTY";
        public static final String LOCAL_FILE_NOT_EXIST = "LOCAL_FILE_NOT_EXIST";
        public static final String EXCEPION_IN_CREATE_CONNECTION_POOL = "EXCEPION_IN_CREATE_CONNECTION_POOL";
        public static final String EXCEPION_IN_SEND_WCP_REQUEST = "EXCEPION_IN_SEND_WCP_REQUEST";
        public static final String FTS_RESPONSE_FAILED = "FTS_RESPONSE_FAILED";
        public static final String FTS_RESPONSE_NULL = "FTS_RESPONSE_NULL";
        public static final String EXCEPTION_IN_STREAMING = "EXCEPTION_IN_STREAMING";
        public static final String IOEXCEPTION_IN_CLOSING_RAF = "IOEXCEPTION_IN_CLOSING_RAF";
        public static final String EXCEPTION_IN_CLOSING_URL_CONNECTION = "EXCEPTION_IN_CLOSING_URL_CONNECTION";
        public static final String WMSEXCEPTION_IN_FTURL_CONNECTION = "WMSEXCEPTION_IN_FTURL_CONNECTION";
        public static final String IOEXCEPTION_IN_FTURL_CONNECTION = "IOEXCEPTION_IN_FTURL_CONNECTION";
        public static final String EXCEPTION_IN_FTURL_CONNECTION_ON_CONNECT = "EXCEPTION_IN_FTURL_CONNECTION_ON_CONNECT";
        public static final String FTS_STREAMING_FAILED = "FTS_STREAMING_FAILED";
        public static final String EXCEPTION_IN_CREATE_TEMP_FILE = "EXCEPTION_IN_CREATE_TEMP_FILE";
        public static final String EXCEPTION_IN_MOVING_FILE = "EXCEPTION_IN_MOVING_FILE";
        public static final String FAILED_TO_MOVE_THE_FILE = "FAILED_TO_MOVE_THE_FILE";
        public static final String EXCEPTION_IN_FTS_WCP_SERVLET = "EXCEPTION_IN_FTS_WCP_SERVLET";
        public static final String FTS_NOT_INITIALIZED_AT_SERVER = "FTS_NOT_INITIALIZED_AT_SERVER";
        public static final String FTS_GET_LISTENER_NOT_FOUND = "FTS_GET_LISTENER_NOT_FOUND";
        public static final String FTS_PUT_LISTENER_NOT_FOUND = "FTS_PUT_LISTENER_NOT_FOUND";
        public static final String NO_READ_PERMISSION = "NO_READ_PERMISSION";
        public static final String NO_WRITE_PERMISSION = "NO_WRITE_PERMISSION";
        public static final String EXCEPTION_IN_FTS_GET_LISTENER = "EXCEPTION_IN_FTS_GET_LISTENER";
        public static final String EXCEPTION_IN_FTS_PUT_LISTENER = "EXCEPTION_IN_FTS_PUT_LISTENER";
        public static final String INVALID_STREAM_MODE = "INVALID_STREAM_MODE";
        public static final String FILE_NOT_EXIST_GET = "FILE_NOT_EXIST_GET";
        public static final String DISK_IS_FULL = "DISK_IS_FULL";
        public static final String VERIFY_CHECKSUM_FAILED = "VERIFY_CHECKSUM_FAILED";
        public static final String INVALID_WCP_REQUEST_TYPE = "INVALID_WCP_REQUEST_TYPE";
        public static final String WCP_REQUEST_TYPE_IS_NULL = "WCP_REQUEST_TYPE_IS_NULL";
        public static final String EXCEPTION_IN_IDB_FTS_PUT_SERVLET_ON_DATA = "EXCEPTION_IN_IDB_FTS_PUT_SERVLET_ON_DATA";
        public static final String EXCEPTION_IN_IDB_FTS_GET_SERVLET_ON_DATA = "EXCEPTION_IN_IDB_FTS_GET_SERVLET_ON_DATA";
        public static final String EXCEPTION_IN_REGISTER_SERVLET_INFO = "EXCEPTION_IN_REGISTER_SERVLET_INFO";
        public static final String EXCEPTION_IN_IDB_FTS_GET_SERVLET_ON_HEADER_COMPLETION = "EXCEPTION_IN_IDB_FTS_GET_SERVLET_ON_HEADER_COMPLETION";
        public static final String EXCEPTION_IN_IDB_FTS_GET_SERVLET_SAME_DC_FTURL_CONNECTION = "EXCEPTION_IN_IDB_FTS_GET_SERVLET_SAME_DC_FTURL_CONNECTION";
        public static final String EXCEPTION_IN_IDB_FTS_GET_SERVLET_INER_DC_FTURL_CONNECTION = "EXCEPTION_IN_IDB_FTS_GET_SERVLET_INER_DC_FTURL_CONNECTION";
    }
    
    /**
     * Tags for which side of a transfer logged an error; every error FTSUtil records uses CLIENT.
     */
    public static class COMMUNICATION_TYPE{
        public static final String CLIENT = "Client";
        public static final String SERVER = "Server";
        public static final String IDB_TO_IDB = "IDB_to_IDB";
        public static final String IDB_TO_SERVER = "IDB_to_Server";
    }
    
    /**
     * Lowercase names with an "x-" prefix, in the form of custom HTTP header names, for the data
     * centre name, access token and failed status.
     */
    public static class Security{
        public static final String DC_NAME = "x-dcname";
        public static final String ACCESS_TOKEN = "x-fts-accesstoken";
        public static final String FAILED_STATUS = "x-fts-failed-status";
        public static final String SERVER_TO_SERVER_KEY = "server2server";
    }
    /**
     * SUCCES and TIMEOUT hold the same numbers as RESPONSE_CODE; DISKFULL uses 500, the HTTP
     * internal server error code.
     */
    public static class FTStatusCode{
        public static final int SUCCES = 200;
        public static final int TIMEOUT = 408;
        public static final int DISKFULL = 500;
    }
}
