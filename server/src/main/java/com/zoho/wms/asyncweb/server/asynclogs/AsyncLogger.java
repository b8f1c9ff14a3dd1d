package com.zoho.wms.asyncweb.server.asynclogs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the web server. Every record carries the class and method it names, so the log shows
 * where a line came from even when it is written from a worker thread. Records go to the
 * java.util.logging logger of the given name, and message parameters are formatted only when the
 * level is enabled.
 */
public class AsyncLogger {

	private final Logger logger;

	public AsyncLogger(String name) {
		this.logger = Logger.getLogger(name);
	}

	/**
	 * Without a class and method given, the record names the caller of this logger.
	 */
	private void logCaller(Level level, String msg, Throwable thrown, Object[] params) {
		if (!logger.isLoggable(level)) {
			return;
		}
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(frames -> frames
				.filter(frame -> !frame.getClassName().equals(AsyncLogger.class.getName())).findFirst().orElse(null));
		String className = caller != null ? caller.getClassName() : logger.getName();
		String methodName = caller != null ? caller.getMethodName() : null;
		if (thrown != null) {
			logger.logp(level, className, methodName, msg, thrown);
		} else {
			logger.logp(level, className, methodName, msg, params);
		}
	}

	public void log(Level level, String msg) {
		logCaller(level, msg, null, null);
	}

	public void log(Level level, String msg, Throwable thrown) {
		logCaller(level, msg, thrown, null);
	}

	public void log(Level level, String msg, Object[] params) {
		logCaller(level, msg, null, params);
	}

	public void log(Level level, String msg, String className, String methodName) {
		logger.logp(level, className, methodName, msg);
	}

	public void log(Level level, String msg, String className, String methodName, Throwable thrown) {
		logger.logp(level, className, methodName, msg, thrown);
	}

	public void log(Level level, String msg, String className, String methodName, Object[] params) {
		logger.logp(level, className, methodName, msg, params);
	}

	/**
	 * Debug lines are the busiest ones (one per frame), so nothing is built for them unless the
	 * level is on.
	 */
	public void addDebugLog(Level level, String msg, String className, String methodName) {
		if (logger.isLoggable(level)) {
			logger.logp(level, className, methodName, msg);
		}
	}

	public void addDebugLog(Level level, String msg, String className, String methodName, Object[] params) {
		if (logger.isLoggable(level)) {
			logger.logp(level, className, methodName, msg, params);
		}
	}

	public void addExceptionLog(Level level, String msg, String className, String methodName, Throwable thrown) {
		logger.logp(level, className, methodName, msg, thrown);
	}

	public void info(String msg) {
		logCaller(Level.INFO, msg, null, null);
	}
}
