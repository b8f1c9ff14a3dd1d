/*
 * Wraps a named java.util.logging Logger and sends each message it receives to
 * AsyncLogsProcessor.process together with that wrapped Logger, rather than publishing on the
 * calling thread. A static registry maps names to the wrapped Loggers so they can be found by name
 * through getLoggerInstance. Only the overloads declared here are rerouted; other Logger methods
 * keep the base class behaviour.
 */
package com.adventnet.wms.servercommon.logging.asynclogs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AsyncLogger extends Logger {

    private static final Logger LOGGER = Logger.getLogger(AsyncLogger.class.getName());

    private Logger logger = null;

    /**
     * Registry the workers use to find the target Logger by name. It is a concurrent map, so
     * construction and lookups may run on different threads.
     */
    private static Map<String, Logger> loggerInstances = new ConcurrentHashMap<>();

    public AsyncLogger(String name) throws Exception {
        super(name, null);
        // putIfAbsent makes the name check and registration one atomic step, so two threads
        // constructing the same name cannot both succeed; the loser gets the exception.
        if (loggerInstances.putIfAbsent(name, Logger.getLogger(name)) != null) {
            LOGGER.severe("NSERR--> AsyncLogger name already present. ");
            throw new Exception("Logger name already present");
        }
        this.logger = Logger.getLogger(name);
        LOGGER.severe("NS--> Async Logger created loggername=" + name);
    }

    public static Logger getLoggerInstance(String name) {
        return loggerInstances.get(name);
    }

    /**
     * This constructor registers the name if it is not yet present, so getLoggerInstance finds a
     * Logger for the messages dispatched by name.
     */
    public AsyncLogger(String name, String resourceBundleName) {
        super(name, resourceBundleName);
        // Unlike the other constructor, a name already registered is kept silently and not
        // replaced, and no exception is thrown.
        this.logger = Logger.getLogger(name, resourceBundleName);
        loggerInstances.putIfAbsent(name, this.logger);
    }

    /**
     * Each override passes the wrapped logger rather than this, so AsyncLogsProcessor receives the
     * Logger named at construction rather than this wrapper.
     */
    public void log(Level level, String msg) {
        AsyncLogsProcessor.process(logger, level, msg);
    }

    public void log(Level level, String msg, Object param) {
        AsyncLogsProcessor.process(logger, level, msg, param);
    }

    public void log(Level level, String msg, Object[] params) {
        AsyncLogsProcessor.process(logger, level, msg, params);
    }

    public void log(Level level, String msg, Throwable thrown) {
        AsyncLogsProcessor.process(logger, level, msg, thrown);
    }

    public void log(LogRecord record) {
        AsyncLogsProcessor.process(logger, record);
    }

    public void severe(String msg) {
        AsyncLogsProcessor.process(logger, Level.SEVERE, msg);
    }

    public void warning(String msg) {
        AsyncLogsProcessor.process(logger, Level.WARNING, msg);
    }

    public void info(String msg) {
        AsyncLogsProcessor.process(logger, Level.INFO, msg);
    }

    public void config(String msg) {
        AsyncLogsProcessor.process(logger, Level.CONFIG, msg);
    }

    public void fine(String msg) {
        AsyncLogsProcessor.process(logger, Level.FINE, msg);
    }

    public void finer(String msg) {
        AsyncLogsProcessor.process(logger, Level.FINER, msg);
    }

    public void finest(String msg) {
        AsyncLogsProcessor.process(logger, Level.FINEST, msg);
    }

    /**
     * Reports AsyncLogsProcessor's queue size through a static call with no logger argument, so it
     * is not a count for this logger alone.
     */
    public int getQueueSize() {
        return AsyncLogsProcessor.queueSize();
    }
}
