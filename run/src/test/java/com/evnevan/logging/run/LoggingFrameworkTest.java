/*
 * Runs the logging bundles inside an embedded Felix framework and checks end to end that IS4Logger
 * calls become Log Service entries and, when the UDP switch is on, datagrams on a local socket.
 * Each test calls start with its own properties, which opens the receiver and installs the
 * bundles. The test then starts the UDP bundle at the point its scenario needs. Entries are read
 * back through LogReaderService and datagrams through receive, both bounded by TIMEOUT, and the
 * After method stops the framework and closes the socket.
 */
package com.evnevan.logging.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnevan.base.exception.ExceptionMessages;
import com.evnevan.logging.logger.IS4Logger;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts Felix with SCR, Felix Log and the two bundles from target/bundle, as the README's start does.
 * The system bundle exports the Log Service API and IS4Logger from the test's class path, so that this
 * test and the bundles see the same types.
 */
public class LoggingFrameworkTest {
	/**
	 * Milliseconds; the same bound is used for framework stop, socket reads, service waits and
	 * entry polling.
	 */
	private static final long TIMEOUT = 5000;

	private DatagramSocket receiver;
	private Framework framework;
	/**
	 * Left installed but not started, so each test chooses when UDP sending begins, for example
	 * after entries are already logged.
	 */
	private Bundle udpBundle;

	@After
	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(TIMEOUT);
		receiver.close();
	}

	/** Starts every bundle but the UDP one; properties are name, value pairs. */
	private BundleContext start(String... properties) throws Exception {
		// Port 0 lets the system pick a free port, and its number is passed to the bundle as
		// com.evnevan.logging.udp.port.
		receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// A receive with no datagram then throws SocketTimeoutException, which receive turns into
		// null.
		receiver.setSoTimeout((int) TIMEOUT);
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache");
		// Cleaning the cache on first init keeps bundles installed by an earlier run from being
		// reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"org.osgi.service.log;version=1.5.0,com.evnevan.logging.logger;version=1.0.0");
		config.put("org.osgi.service.log.admin.loglevel", "DEBUG");
		config.put("com.evnevan.logging.udp.host", "127.0.0.1");
		config.put("com.evnevan.logging.udp.port", String.valueOf(receiver.getLocalPort()));
		// Pairs are applied after the defaults so they can override them, as the last test does
		// with the port "no"; an odd number of arguments throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			config.put(properties[i], properties[i + 1]);
		}
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// Requires the built bundles in target/bundle, because listFiles returns null for a
		// missing directory.
		for (File jar : new File("target/bundle").listFiles()) {
			if (!jar.getName().contains("gogo")) {
				context.installBundle(jar.toURI().toString());
			}
		}
		// All bundles are installed before any is started, so imports between them can resolve.
		for (Bundle bundle : context.getBundles()) {
			if ("com.evnevan.logging.udp".equals(bundle.getSymbolicName())) {
				udpBundle = bundle;
			} else {
				bundle.start();
			}
		}
		return context;
	}

	private static <T> T service(BundleContext context, Class<T> type) throws Exception {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
		tracker.open();
		T service = tracker.waitForService(TIMEOUT);
		assertNotNull(type.getName(), service);
		return service;
	}

	/** Waits for an entry of the Log Service whose message holds the text. */
	private static LogEntry entry(BundleContext context, String text) throws Exception {
		LogReaderService reader = service(context, LogReaderService.class);
		// Polls every 20 ms and re-reads the whole log on each pass, because entries may be
		// recorded after the logging call returns.
		for (long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (LogEntry entry : Collections.list(reader.getLog())) {
				if (entry.getMessage().contains(text)) {
					return entry;
				}
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** The next datagram that holds the text, skipping others; null when none comes in time. */
	private String receive(String text) throws Exception {
		// The buffer is larger than the 1024-byte datagrams the tests expect, so those are never
		// truncated.
		byte[] buffer = new byte[4096];
		// Datagrams that lack the text are dropped; every read may wait up to TIMEOUT again, and
		// receive("") returns the next datagram of any content.
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				receiver.receive(packet);
			} catch (SocketTimeoutException e) {
				return null;
			}
			String data = new String(buffer, 0, packet.getLength());
			if (data.contains(text)) {
				return data;
			}
		}
	}

	@Test
	public void entriesLevelsAndNothingSentWhenSwitchAbsent() throws Exception {
		BundleContext context = start("com.evnevan.logging.level", "DEBUG");
		udpBundle.start();
		IS4Logger logger = service(context, IS4Logger.class);
		assertEquals(LogService.LOG_DEBUG, logger.getLogLevel());
		logger.info("app", "Main", "started");
		logger.error("app", "Main", "failed");
		assertEquals(LogService.LOG_INFO, entry(context, "app - Main: started").getLevel());
		assertEquals(LogService.LOG_ERROR, entry(context, "app - Main: failed").getLevel());
		logger.setLogLevel(LogService.LOG_INFO);
		assertEquals(LogService.LOG_INFO, logger.getLogLevel());
		// With no udp switch nothing must arrive, so this waits the full TIMEOUT and expects null.
		assertNull(receive(""));
	}

	@Test
	public void sendsEntriesAtLevelInChunksUntilStopped() throws Exception {
		// Lower-case "info" here, against "DEBUG" above, expects level names to be read regardless
		// of case.
		BundleContext context = start("com.evnevan.logging.level", "info", "com.evnevan.logging.udp", "on");
		udpBundle.start();
		IS4Logger logger = service(context, IS4Logger.class);
		logger.info("app", "Main", "started");
		// The expected datagram is the timestamp digits, "|||", the level name, " - ", the logging
		// bundle's symbolic name, ": " and then the IS4Logger text.
		assertTrue(receive("app - Main: started").matches("\\d+\\|\\|\\|INFO - com.evnevan.logging: app - Main: started"));

		logger.debug("app", "Main", "below");
		logger.info("app", "Main", "marker");
		String data;
		// Reads datagrams up to the marker and fails if the DEBUG entry, below the INFO level, was
		// sent; a timeout gives null and fails the test.
		while (!(data = receive("app - Main")).contains("marker")) {
			assertTrue(data, !data.contains("below"));
		}

		// Logged through the system bundle's context, so the bundle name is
		// org.apache.felix.framework and the exception's message follows " caused by: ".
		service(context, LogService.class).log(LogService.LOG_ERROR, "broken", new IllegalStateException("cause"));
		assertTrue(receive("broken").endsWith("|||ERROR - org.apache.felix.framework: broken caused by: cause"));

		// With a 13-digit timestamp the prefix is 56 characters, so 2556 in all split into 1024,
		// 1024 and 508.
		String longEntry = "x".repeat(2500);
		logger.info("app", "Main", longEntry);
		assertEquals(1024, receive("app - Main: xxx").length());
		assertEquals(1024, receive("").length());
		String last = receive("");
		assertTrue(last.length() < 1024 && last.endsWith("xxx"));

		// 2048 bytes in all: two full datagrams and no empty one after them.
		logger.info("app", "Main", "y".repeat(2048 - (System.currentTimeMillis() + "|||INFO - com.evnevan.logging: app - Main: ").length()));
		logger.info("app", "Main", "end");
		// The y count subtracts a prefix built from a timestamp taken before logging, e.g. 2048 -
		// 56 = 1992, and assumes the logged timestamp has the same digit count.
		assertEquals(1024, receive("app - Main: yyy").length());
		assertEquals(1024, receive("").length());
		// The "end" entry arrives straight after the two full chunks, which shows no empty third
		// datagram came between them.
		assertTrue(receive("").endsWith("app - Main: end"));

		udpBundle.stop();
		logger.error("app", "Main", "after stop");
		assertNull(receive("after stop"));
	}

	@Test
	public void sendsBacklogOldestFirstThenLiveEntries() throws Exception {
		// ERROR entries are used because no level is set and the default is ERROR, as the last
		// test checks.
		BundleContext context = start("com.evnevan.logging.udp", "on");
		IS4Logger logger = service(context, IS4Logger.class);
		logger.error("app", "Main", "first");
		logger.error("app", "Main", "second");
		udpBundle.start();
		logger.error("app", "Main", "live");
		assertTrue(receive("app - Main").endsWith("first"));
		assertTrue(receive("app - Main").endsWith("second"));
		assertTrue(receive("app - Main").endsWith("live"));
	}

	@Test
	public void portThatIsNotANumberIsLoggedAndLevelDefaultsToError() throws Exception {
		// The "no" overrides the receiver's port, so the bundle must log LOGGER_4 with a
		// NumberFormatException at ERROR.
		BundleContext context = start("com.evnevan.logging.udp", "on", "com.evnevan.logging.udp.port", "no");
		udpBundle.start();
		LogEntry entry = entry(context, ExceptionMessages.LOGGER_4);
		assertEquals(LogService.LOG_ERROR, entry.getLevel());
		assertTrue(entry.getException() instanceof NumberFormatException);
		assertEquals(LogService.LOG_ERROR, service(context, IS4Logger.class).getLogLevel());
	}
}
