/*
 * Gives code in the UDP bundle a static handle for writing entries to the framework's LogService
 * while the bundle is active. start records the context and instance, and stop clears both.
 */
package com.evnevan.logging.udp.osgi.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's activator: it writes the bundle's own entries to the OSGi LogService.
 */
public class UdpLoggerActivator implements BundleActivator {
	/**
	 * Set only between start and stop, so getInstance returns null before start and after stop.
	 */
	private static UdpLoggerActivator instance;

	private BundleContext context;

	public static UdpLoggerActivator getInstance() {
		return instance;
	}

	public void start(BundleContext context) {
		this.context = context;
		instance = this;
	}

	public void stop(BundleContext context) {
		instance = null;
		this.context = null;
	}

	/**
	 * Looks up the LogService on each call and prefixes the message with the class name of source.
	 * The finally block releases the service obtained by getService even when logging throws.
	 */
	public void log(int level, Object source, String message, Throwable exception) {
		ServiceReference<LogService> reference = context.getServiceReference(LogService.class);
		LogService logService = context.getService(reference);
		try {
			logService.log(level, source.getClass().getName() + ": " + message, exception);
		} finally {
			context.ungetService(reference);
		}
	}
}
