/*
 * Base for audio RTP streams, whose recombinePacket override has an empty body and does nothing
 * with packets.
 */
package com.quaverel.rtspclient.RtspClinet.Audio;

import com.quaverel.rtspclient.RtspClinet.Stream.RtpStream;

/**
 * Abstract class for audio stream
 */
public abstract class AudioStream extends RtpStream {
    private final static String tag  = "AudioStream";
    @Override
    protected void recombinePacket(StreamPacks streamPack) {

    }

}
