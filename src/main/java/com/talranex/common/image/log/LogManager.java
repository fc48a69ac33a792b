/*
 * Holds one static Logger, a LoggerDefault until setLogger replaces it; getLogger returns the
 * latest one set.
 */
package com.talranex.common.image.log;

public final class LogManager {
	private static Logger logger = new LoggerDefault();
	
	public static void	setLogger(Logger logger) {
		LogManager.logger = logger;
	}
	
	public static Logger getLogger() {
		return LogManager.logger;
	}
	
}
