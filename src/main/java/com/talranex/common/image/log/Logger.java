package com.talranex.common.image.log;

/**
 * The logger LogManager hands out to the image code. No caller logs through it yet, so it
 * declares no operations.
 */
public interface Logger {
}
