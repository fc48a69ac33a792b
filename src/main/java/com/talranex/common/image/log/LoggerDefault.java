package com.talranex.common.image.log;

/**
 * The logger LogManager starts with.
 */
public class LoggerDefault implements Logger {
}
