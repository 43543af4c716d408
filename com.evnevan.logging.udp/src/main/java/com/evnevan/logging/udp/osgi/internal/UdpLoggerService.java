/*
 * Declarative-services component that builds and starts a UdpLogger. On activation it looks up the
 * log reader and IS4Logger references by name and copies the three UdpLogger keys from the
 * framework properties into a map. A key that is not set maps to null, so UdpLogger uses its
 * default. On deactivation it delegates to the logger and drops the instance.
 */
package com.evnevan.logging.udp.osgi.internal;

import com.evnevan.logging.logger.IS4Logger;
import com.evnevan.logging.udp.internal.UdpLogger;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogReaderService;

/**
 * This class is responsible for creating and starting a {@link UdpLogger} instance.
 */
public class UdpLoggerService {

	private UdpLogger socketLogger;
	
	/**
	 * Create the {@link UdpLogger} instance.
	 * @return the new {@link UdpLogger}
	 */
	protected UdpLogger createUdpLogger() {
		return new UdpLogger();
	}
	
	protected void activate(ComponentContext context) {
		LogReaderService logReader = (LogReaderService) context.locateService("logReader");
		IS4Logger logger = (IS4Logger) context.locateService("s4Logger");
		Map properties = new HashMap();
		for(int i = 0; i < UdpLogger.ALL_KEYS.length; i++) {
			String key = UdpLogger.ALL_KEYS[i];
			properties.put(key, context.getBundleContext().getProperty(key));
		}
		this.socketLogger = this.createUdpLogger();
		this.socketLogger.activate(logReader, logger, properties);
	}
	
	protected void deactivate(ComponentContext context) {
		this.socketLogger.deactivate();
		this.socketLogger = null;
	}
}
