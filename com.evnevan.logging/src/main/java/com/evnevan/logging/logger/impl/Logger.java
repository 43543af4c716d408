/*
 * Formats entries as "bundle - class: text" and sends them to an OSGi LogService at a fixed
 * severity per method, holding a settable level number alongside. The service comes in through
 * activate and is dropped by deactivate, so the log methods need activate to have run first.
 */
package com.evnevan.logging.logger.impl;

import com.evnevan.logging.logger.IS4Logger;

import org.osgi.service.log.LogService;

public class Logger implements IS4Logger {
	private LogService logService = null;
	private int logLevel;
	
	/**
	 * Starts at LOG_DEBUG until activate or setLogLevel replaces it.
	 */
	public Logger() {
		logLevel = LogService.LOG_DEBUG;
	}
	
	public final void activate(LogService logService, int logLevel) {
		this.logService = logService;
		this.logLevel = logLevel;
	}
	
	public final void deactivate() {
		this.logService = null;
	}
	
	@Override
	public final int getLogLevel() {
		return logLevel;
	}

	@Override
	public final void setLogLevel(int level) {
		logLevel = level;
	}

	@Override
	public final void debug(String bundleName, String className, String logEntry) {
		// For "core", "Main", "started" the message is "core - Main: started".
		logService.log(LogService.LOG_DEBUG,
				bundleName + " - " + className + ": "+ logEntry);
	}

	@Override
	public final void error(String bundleName, String className, String logEntry) {
		logService.log(LogService.LOG_ERROR,
				bundleName + " - " + className + ": "+ logEntry);
	}

	@Override
	public final void info(String bundleName, String className, String logEntry) {
		logService.log(LogService.LOG_INFO,
				bundleName + " - " + className + ": "+ logEntry);
	}
}
