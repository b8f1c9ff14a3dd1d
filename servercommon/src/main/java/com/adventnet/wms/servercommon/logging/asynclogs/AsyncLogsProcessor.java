/*
 * Moves java.util.logging calls off the caller's thread. Each process overload wraps its arguments
 * in a small serializable task and submits it to a pool whose work queue is a BufferedQueue. Later
 * a pool thread hands the item to the AysncLogger handler, which calls the item's handle method,
 * which writes through one of the private log helpers. Setup runs once in the static initializer,
 * which reads pool and queue sizes from a properties file. Every process call checks the shared
 * isInitialized flag before queuing, and shutdown stops the pool and then closes the queue.
 */
package com.adventnet.wms.servercommon.logging.asynclogs;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Shared queue and thread pool behind every AsyncLogger. It is set up once when the class loads.
 */
class AsyncLogsProcessor {

    private static final Logger LOGGER = Logger.getLogger(AsyncLogsProcessor.class.getName());
    /**
     * These defaults stay in force unless initialize reads corepoolsize, maxpoolsize or queuesize
     * from the properties file.
     */
    private static int maxPoolSize = 1;
    private static int corePoolSize = 1;
    private static int queueSize = 1000;
    /**
     * Built in initialize before the pool. If building it throws, the pool is never created and
     * queueSize() returns -1.
     */
    private static BufferedQueue bq = null;
    private static String propsFile = null;
    private static String loggerHome = null;
    /**
     * Set only after both the queue and the pool exist, and it gates every process overload.
     */
    private static boolean isInitialized = false;
    private static ThreadPoolExecutor executor = null;
    /**
     * The pool every process overload submits to. It is null until initialize gets past queue
     * construction.
     */
    private static WMSThreadPoolExecutor wmsTPE = null;

    static {
        // Read before initialize(); without the server.home property the props path starts with
        // "null" and the defaults are used.
        loggerHome = System.getProperty("server.home");
        // The boolean result is ignored here, so callers learn the outcome through
        // isInitialized().
        initialize();
    }

    /**
     * An early return on a second call keeps the existing pool and queue rather than building new
     * ones.
     */
    private static boolean initialize() {

        if (isInitialized) {
            LOGGER.log(Level.INFO, "AsyncLogProcessor already Initialized.");
            return true;
        }

        // For example, with server.home set to /srv on Unix, the file read is
        // /srv/conf/asynclogs.properties.
        propsFile = loggerHome + File.separator + "conf" + File.separator + "asynclogs.properties";

        try {
            Properties props = new Properties();
            // A missing or unreadable file, or a non-numeric value, keeps the defaults of 1 core
            // thread, 1 max thread and a queue of 1000.
            try {
                try (FileInputStream in = new FileInputStream(propsFile)) {
                    props.load(in);
                }

                LOGGER.info("HB--> propsPath=" + propsFile);
                LOGGER.info("HB--> props=" + props.toString());
                if (props != null) {
                    // Each key falls back to its current value, so a missing key keeps its
                    // default. A parse failure stops at that key with earlier keys already
                    // applied: corepoolsize=2, maxpoolsize=3 and queuesize=abc give 2, 3 and 1000.
                    corePoolSize = Integer.parseInt(props.getProperty("corepoolsize", corePoolSize + ""));
                    maxPoolSize = Integer.parseInt(props.getProperty("maxpoolsize", maxPoolSize + ""));
                    queueSize = Integer.parseInt(props.getProperty("queuesize", queueSize + ""));
                }
            } catch (Exception ee) {
                // the default pool and queue sizes are kept
            }
            // Queued tasks are held in a BufferedQueue under the data home, so the task classes
            // below implement Serializable.
            bq = new BufferedQueue(ServerUtil.dataHome + File.separator + "asynclogs", "logs", queueSize, false, "AsyncLogs", "AsyncLogs");
            LOGGER.log(Level.INFO, "HB_INFO--> BQFileName=" + bq.getFileName() + " BQFilePath=" + bq.getFilePath());
            // AysncLogger is the task handler that runs each dequeued item.
            wmsTPE = new WMSThreadPoolExecutor("WCP/AsyncLogProcessor", corePoolSize, maxPoolSize, 100L, TimeUnit.MILLISECONDS, bq, new AysncLogger());
            // Setting the flag after both objects are built means process never sees it true while
            // wmsTPE is still null.
            isInitialized = true;
            LOGGER.log(Level.INFO, "HB--> AsyncLogProcessor Initialized. corePoolSize=" + corePoolSize + " maxlogprocessorcount=" + maxPoolSize + " queueSize=" + queueSize);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "HB_ERR--> Unable to Initialize AsyncLogProcessor", ex);
        }
        // If setup fails, isInitialized stays false and every process call silently drops its
        // message.
        return isInitialized;
    }

    /**
     * Returns true when no pool was built. Otherwise it returns what the pool's shutdown reported,
     * or false if that call throws. The queue is closed only after the pool's shutdown, and an
     * exception from either step is logged rather than rethrown.
     */
    public static boolean shutdown() {
        boolean status = false;
        try {
            if (wmsTPE == null) {
                return true;
            }
            status = wmsTPE.shutdown();
            bq.close();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in eventdispatcher shutdown ", e);
        }
        return status;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Only the logger's name is queued. The worker looks the Logger up again via
     * AsyncLogger.getLoggerInstance.
     */
    static void process(Logger logger, Level level, String message) {
        // The logger name is read here on the caller's thread. A null logger or any failure while
        // queuing throws inside the try, is logged at SEVERE, and the message is lost without
        // reaching the caller.
        if (isInitialized) {
            try {
                wmsTPE.execute(new LogDispatcher(logger.getName(), level, message));
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception in log dispatch ", exp);
            }
        }
    }

    static void process(Logger logger, Level level, String message, Object param) {
        if (isInitialized) {
            try {
                wmsTPE.execute(new TmpA(logger.getName(), level, message, param));
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception in log dispatch ", exp);
            }
        }
    }

    static void process(Logger logger, Level level, String message, Object[] params) {
        if (isInitialized) {
            try {
                wmsTPE.execute(new TmpB(logger.getName(), level, message, params));
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception in log dispatch ", exp);
            }
        }
    }

    static void process(Logger logger, Level level, String message, Throwable thrown) {
        if (isInitialized) {
            try {
                wmsTPE.execute(new TmpC(logger.getName(), level, message, thrown));
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception in log dispatch ", exp);
            }
        }
    }

    static void process(Logger logger, LogRecord record) {
        if (isInitialized) {
            try {
                // Unlike the other overloads, this one queues the Logger object itself rather than
                // its name.
                wmsTPE.execute(new LogRecordDispatcher(logger, record));
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception in log dispatch ", exp);
            }
        }
    }

    /**
     * These helpers run on the worker thread and write through the real Logger.
     */
    private static void log(Logger logger, Level level, String message) {
        logger.log(level, message);
    }

    private static void log(Logger logger, Level level, String message, Object param) {
        logger.log(level, message, param);
    }

    private static void log(Logger logger, Level level, String message, Object[] params) {
        logger.log(level, message, params);
    }

    private static void log(Logger logger, Level level, String message, Throwable thrown) {
        logger.log(level, message, thrown);
    }

    private static void log(Logger logger, LogRecord record) {
        logger.log(record);
    }

    /**
     * Queued work item for a plain message. Fields are protected so subclasses reuse them in their
     * handle().
     */
    static class LogDispatcher implements AsyncLoggerObject, Serializable {

        protected String loggerName;
        protected Level level;
        protected String message;

        LogDispatcher(String loggerName, Level level, String message) {
            this.loggerName = loggerName;
            this.level = level;
            this.message = message;
        }

        @Override
        public void handle() {
            try {
                // Exceptions from the logger lookup or from logging are caught and logged at INFO
                // through this class's own logger, so one bad item does not propagate into the
                // pool thread.
                log(AsyncLogger.getLoggerInstance(loggerName), level, message);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]", ex);
            }
        }
    }

    /**
     * Same as LogDispatcher plus one format parameter.
     */
    static class TmpA extends LogDispatcher implements AsyncLoggerObject, Serializable {

        /**
         * A single argument for the message's {0} placeholder, filled in by formatters that apply
         * message formatting.
         */
        private Object param = null;

        TmpA(String loggerName, Level level, String message, Object param) {
            super(loggerName, level, message);
            this.param = param;
        }

        @Override
        public void handle() {
            try {
                log(AsyncLogger.getLoggerInstance(loggerName), level, message, param);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]", ex);
            }

        }

    }

    /**
     * Same as LogDispatcher plus a parameter array.
     */
    static class TmpB extends LogDispatcher implements AsyncLoggerObject, Serializable {

        /**
         * Fills placeholders in array order. For example, "a={0} b={1}" with {3, 4} becomes "a=3
         * b=4" once a formatter formats the message.
         */
        private Object[] params = null;

        TmpB(String loggerName, Level level, String message, Object[] params) {
            super(loggerName, level, message);
            this.params = params;
        }

        @Override
        public void handle() {
            try {
                log(AsyncLogger.getLoggerInstance(loggerName), level, message, params);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]", ex);
            }
        }
    }

    /**
     * Same as LogDispatcher plus a Throwable.
     */
    static class TmpC extends LogDispatcher implements AsyncLoggerObject, Serializable {

        /**
         * Attached to the resulting record so handlers can print its stack trace.
         */
        private Throwable thrown = null;

        TmpC(String loggerName, Level level, String message, Throwable thrown) {
            super(loggerName, level, message);
            this.thrown = thrown;
        }

        @Override
        public void handle() {
            try {
                log(AsyncLogger.getLoggerInstance(loggerName), level, message, thrown);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]", ex);
            }
        }
    }

    /**
     * Queue item for a LogRecord the caller already built. It keeps that record's level, time and
     * other fields, and logs through the Logger object it was given instead of one looked up by
     * name.
     */
    static class LogRecordDispatcher implements AsyncLoggerObject, Serializable {

        private Logger logger;
        private LogRecord record;

        LogRecordDispatcher(Logger logger, LogRecord record) {
            this.logger = logger;
            this.record = record;
        }

        @Override
        public void handle() {
            try {
                // Logger.log(LogRecord) checks the Logger's level and filter again here, on the
                // worker thread, against the record's level.
                log(logger, record);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[Exception][AsyncLogsProcessor - Run]", ex);
            }
        }
    }

    /**
     * Every queued object must implement AsyncLoggerObject, or the cast throws.
     */
    static class AysncLogger implements WmsTask {

        @Override
        public void handle(Object obj) {
            // Each item's own handle catches its exceptions, so only a failed cast or a null item
            // raises an exception out of this method.
            AsyncLoggerObject async = (AsyncLoggerObject) obj;
            async.handle();
        }
    }

    /**
     * Returns the live number of waiting items, not the configured capacity held in the field of
     * the same name, and -1 when the queue was never built.
     */
    public static int queueSize() {
        if (bq != null) {
            return bq.size();
        }
        return -1;
    }

    /**
     * The contract for every queued item: handle does the actual logging on a pool thread and
     * takes no arguments, so the item must carry everything it needs.
     */
    public interface AsyncLoggerObject {

        void handle();
    }
}
