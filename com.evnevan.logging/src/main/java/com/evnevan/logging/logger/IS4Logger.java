/*
 * Defines the logging service: three level methods that each take a bundle name, a class name and
 * the entry text, plus a readable and settable current log level.
 */
package com.evnevan.logging.logger;

/**
 * The logging service: each call becomes a Log Service entry "bundle - class: entry".
 * The level is an org.osgi.service.log.LogService LOG_* value.
 */
public interface IS4Logger {
	void debug(String bundleName, String className, String logEntry);

	void info(String bundleName, String className, String logEntry);

	void error(String bundleName, String className, String logEntry);

	int getLogLevel();

	void setLogLevel(int level);
}
