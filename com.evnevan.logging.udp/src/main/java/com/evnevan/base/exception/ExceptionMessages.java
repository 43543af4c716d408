/*
 * Holds the fixed message texts that the UDP logger bundle's errors are reported with.
 */
package com.evnevan.base.exception;

public final class ExceptionMessages {
	public static final String LOGGER_3 = "UDP logger: the remote host is unknown";
	public static final String LOGGER_4 = "UDP logger: the remote port is not a number";
	public static final String LOGGER_5 = "UDP logger: the UDP socket could not be opened";

	private ExceptionMessages() {
	}
}
