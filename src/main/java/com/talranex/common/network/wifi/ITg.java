package com.talranex.common.network.wifi;

/**
 * The client side that callers use (ETWifiClient): the INetClient calls plus Write of a whole
 * buffer.
 */
public interface ITg {
    int read(byte[] buffer, int length) throws Exception;

    int Read(byte[] buffer, int offset, int length) throws Exception;

    int write(byte[] buffer, int length) throws Exception;

    int Write(byte[] buffer) throws Exception;

    int Write(byte[] buffer, int offset, int length) throws Exception;

    int close() throws Exception;

    int ioctl(int command) throws Exception;

    boolean isClosed() throws Exception;

    int open() throws Exception;
}
