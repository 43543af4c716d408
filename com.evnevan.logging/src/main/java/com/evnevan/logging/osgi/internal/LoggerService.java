/*
 * Declarative Services component that, on activation, looks up the LogService, turns a framework
 * property into a severity level and hands both to a new Logger. Every log, getter and setter call
 * is passed to that Logger, so they need activate to have run first.
 */
package com.evnevan.logging.osgi.internal;

import com.evnevan.logging.logger.IS4Logger;
import com.evnevan.logging.logger.impl.Logger;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

public class LoggerService implements IS4Logger {
	private static final String LEVEL = "com.evnevan.logging.level";
	private static final String LEVEL_DEBUG = "debug";
	private static final String LEVEL_INFO = "info";
	private static final String LEVEL_ERROR = "error";
	
	private LogService logService = null;
	private Logger logger = null;
	
	protected final void activate(ComponentContext context) {
		// Looks up the service by the reference name "logService" from the component description.
		logService = (LogService)context.locateService("logService");
		// Null when neither a framework nor a system property sets this key.
		String level = context.getBundleContext().getProperty(LEVEL);
		// Kept when the value is missing or unknown, so "warn" stays LOG_ERROR. Matching ignores
		// case, so "Info" gives LOG_INFO.
		int logLevel = LogService.LOG_ERROR;
		if(level != null) {
			if(level.equalsIgnoreCase(LEVEL_DEBUG)){
				logLevel = LogService.LOG_DEBUG;
			} else if(level.equalsIgnoreCase(LEVEL_INFO)) {
				logLevel = LogService.LOG_INFO;
			} else if(level.equalsIgnoreCase(LEVEL_ERROR)) {
				logLevel = LogService.LOG_ERROR;
			}
		}

		logger = new Logger();
		logger.activate(logService, logLevel);
	}
	
	protected final void deactivate(ComponentContext context) {
		logger.deactivate();
		logService = null;
	}

	@Override
	public final void debug(String bundleName, String className, String logEntry) {
		logger.debug(bundleName, className, logEntry);
	}

	@Override
	public final void error(String bundleName, String className, String logEntry) {
		logger.error(bundleName, className, logEntry);
	}

	@Override
	public final void info(String bundleName, String className, String logEntry) {
		logger.info(bundleName, className, logEntry);
	}
	
	@Override
	public final int getLogLevel() {
		return logger.getLogLevel();
	}

	@Override
	public final void setLogLevel(int level) {
		logger.setLogLevel(level);
	}

}
