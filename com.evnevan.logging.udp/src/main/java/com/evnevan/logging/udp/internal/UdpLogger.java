/*
 * Forwards OSGi log entries as UDP datagrams to a remote host. activate reads the on/off switch,
 * host and port from a property map, opens a socket, and replays the existing log oldest first
 * through logged. It then registers itself as a listener so later entries also go through logged,
 * while deactivate unregisters it and closes the socket. logged filters by the level of the
 * IS4Logger, formats one line and splits its bytes into datagrams of at most CHUNK_SIZE bytes. The
 * socket, address and port set in activate are used by every later logged call, so activate must
 * run first.
 */
package com.evnevan.logging.udp.internal;

import com.evnevan.base.exception.ExceptionMessages;
import com.evnevan.logging.logger.IS4Logger;
import com.evnevan.logging.udp.osgi.internal.UdpLoggerActivator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

/**
 * This {@link LogListener} listens on a {@link LogReaderService} and sends log events up to the configured
 * log level to a remote host. The remote host and port can be configured through framework properties.
 */
public class UdpLogger implements LogListener {
	/**
	 * Any value other than "off" turns sending on; a missing value counts as off.
	 */
	public static final String KEY_ON_OFF = "com.evnevan.logging.udp";
	public static final String VALUE_ON = "on";
	public static final String VALUE_OFF = "off";
	
	public static final String KEY_HOST = "com.evnevan.logging.udp.host";
	
	public static final String KEY_PORT = "com.evnevan.logging.udp.port";
	
	public static final String[] ALL_KEYS = { KEY_ON_OFF, KEY_HOST, KEY_PORT }; 
	
	/**
	 * Maximum payload bytes per datagram; longer messages are sent as several datagrams.
	 */
	public static final int CHUNK_SIZE = 1024;
	
	private LogReaderService logReader;
	
	private IS4Logger s4Logger;
	
	private InetAddress remoteAddress;
	
	private int remotePort;
	
	private DatagramSocket socket;
	
	/**
	 * Falls back only when the key is absent or mapped to null; an empty string is returned
	 * unchanged.
	 */
	private String getProperty(Map properties, String key, String defaultValue) {
		String value = (String) properties.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}
	
	public void activate(LogReaderService logReader, IS4Logger s4Logger, Map properties) {
		this.logReader = logReader;
		this.s4Logger = s4Logger;
		
		if(VALUE_OFF.equals(getProperty(properties, KEY_ON_OFF, VALUE_OFF))) {
			return;
		}
		try {
			// Host and port fall back to built-in defaults when unset. If any caught failure
			// occurs, the listener is never registered and nothing is sent.
			this.remoteAddress = InetAddress.getByName(getProperty(properties, KEY_HOST, "169.254.2.2"));
			
			this.remotePort = Integer.parseInt(getProperty(properties, KEY_PORT, "4123"));
			this.socket = new DatagramSocket();
			
			// getLog lists entries newest first; adding each at the front reverses that order, so
			// the replay sends them oldest first.
			LinkedList originalOrder = new LinkedList(); 
			Enumeration logEntries = logReader.getLog();
			while(logEntries.hasMoreElements()) {
				originalOrder.addFirst(logEntries.nextElement());
			}
			Iterator entriesIt = originalOrder.iterator();
			while(entriesIt.hasNext()) {
				LogEntry entry = (LogEntry) entriesIt.next();
				logged(entry);
			}
			
			logReader.addLogListener(this);
		} catch (UnknownHostException e) {
			UdpLoggerActivator.getInstance().log(LogService.LOG_ERROR, this, ExceptionMessages.LOGGER_3, e);
		} catch (SocketException e) {
			UdpLoggerActivator.getInstance().log(LogService.LOG_ERROR, this, ExceptionMessages.LOGGER_5, e);
		}catch (NumberFormatException e) {
			UdpLoggerActivator.getInstance().log(LogService.LOG_ERROR, this, ExceptionMessages.LOGGER_4, e);
		}
	}
	
	public void deactivate() {
		this.logReader.removeLogListener(this);
		if(this.socket != null) {
			this.socket.close();
		}
	}

	private String getLevelString(int logLevel) {
		switch(logLevel) {
		case LogService.LOG_ERROR:
			return "ERROR";
		case LogService.LOG_WARNING:
			return "WARN";
		case LogService.LOG_INFO:
			return "INFO";
		case LogService.LOG_DEBUG:
			return "DEBUG";
		default:
			return "UNKNOWN";
		}
	}
	/* (non-Javadoc)
	 * @see org.osgi.service.log.LogListener#logged(org.osgi.service.log.LogEntry)
	 */
	public void logged(LogEntry logEntry) {
		// OSGi levels grow less severe as the number rises (ERROR 1 to DEBUG 4), so an entry
		// passes when it is at least as severe as the configured level; with WARNING (2), ERROR
		// and WARNING pass and INFO is dropped.
		if(logEntry.getLevel() <= this.s4Logger.getLogLevel())  {
			String message = new StringBuffer()
			.append(logEntry.getTime()).append("|||")
			.append(getLevelString(logEntry.getLevel())).append(" - ")
			.append(logEntry.getBundle().getSymbolicName())
			.append(": ").append(logEntry.getMessage()).toString();
			if(logEntry.getException() != null) {
				message = new StringBuffer(message).append(" caused by: ")
				.append(logEntry.getException().getMessage()).toString();
			}
			
			try {
				// split message into chunks of 1024 byte size.
				// last chunk might be less that 1024 bytes long.
				byte[] dataToSend = message.getBytes();
				// Ceiling division: a 2500-byte message gives (2500+1023)/1024 = 3 chunks of 1024,
				// 1024 and 452 bytes. The formatted text always contains "|||", so there is at
				// least one chunk.
				int nrOfChunks =  (dataToSend.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
				
				for(int i = 0; i < nrOfChunks; i++) {
					
					int chunkOffset = i * CHUNK_SIZE;
					int chunkLength = i < nrOfChunks - 1 ? CHUNK_SIZE : dataToSend.length - chunkOffset;
					DatagramPacket packet = new DatagramPacket(dataToSend,
							chunkOffset, chunkLength, this.remoteAddress,
							this.remotePort);
					// A failed send leaves the loop, so the remaining chunks of this message are
					// silently dropped.
					this.socket.send(packet);
				}
			} catch (IOException e) {
				// nothing to do, message could not be sent.
			}
		}
	}


}
