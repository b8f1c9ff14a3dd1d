package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Collections;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Runtime "loglevel": reads and sets java.util.logging levels.
 * <ul>
 * <li>{@code logger} and {@code level}: sets that logger's level (a level name such as FINE, or
 * "null" to inherit from the parent again); answers logger, level and previous;</li>
 * <li>{@code logger} alone: answers its own and its effective level;</li>
 * <li>nothing: every logger that has a level of its own, name to level.</li>
 * </ul>
 */
public class LogLevelRuntime extends WmsRuntime {

	private static final Logger LOGGER = Logger.getLogger(LogLevelRuntime.class.getName());
	/** java.util.logging keeps loggers weakly: a logger whose level was set is held here so the level stays. */
	private static final Hashtable<String, Logger> ADJUSTED = new Hashtable<String, Logger>();

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		String name = params == null ? null : (String) params.get("logger");
		String level = params == null ? null : (String) params.get("level");
		if (name == null) {
			LogManager manager = LogManager.getLogManager();
			for (String loggerName : Collections.list(manager.getLoggerNames())) {
				Logger logger = manager.getLogger(loggerName);
				if (logger != null && logger.getLevel() != null) {
					result.put(loggerName.isEmpty() ? "root" : loggerName, logger.getLevel().getName());
				}
			}
			return result;
		}
		Logger logger = "root".equals(name) ? Logger.getLogger("") : Logger.getLogger(name);
		result.put("logger", name);
		if (level == null) {
			result.put("level", String.valueOf(logger.getLevel()));
			result.put("effectivelevel", getEffectiveLevel(logger).getName());
			return result;
		}
		Level newLevel;
		try {
			newLevel = "null".equalsIgnoreCase(level) ? null : Level.parse(level.toUpperCase());
		} catch (IllegalArgumentException e) {
			result.put("error", "invalid level " + level);
			return result;
		}
		Level previous = logger.getLevel();
		logger.setLevel(newLevel);
		ADJUSTED.put(name, logger);
		LOGGER.info("NS--> log level of " + name + " changed from " + previous + " to " + newLevel + " by " + params.get("_zuid"));
		result.put("level", String.valueOf(newLevel));
		result.put("previous", String.valueOf(previous));
		return result;
	}

	private static Level getEffectiveLevel(Logger logger) {
		for (Logger l = logger; l != null; l = l.getParent()) {
			if (l.getLevel() != null) {
				return l.getLevel();
			}
		}
		return Level.INFO;
	}
}
