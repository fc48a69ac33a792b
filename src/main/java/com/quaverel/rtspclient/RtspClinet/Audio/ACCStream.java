/*
 * Concrete audio stream that adds nothing and inherits AudioStream's packet handling.
 */
package com.quaverel.rtspclient.RtspClinet.Audio;

public class ACCStream extends AudioStream {
}
