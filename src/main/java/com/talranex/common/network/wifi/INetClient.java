package com.talranex.common.network.wifi;

/**
 * A connection that ETWifiClient drives: lower-case read/write take a whole buffer from offset
 * 0, the capitalised ones an offset; every call returns a count or status code.
 */
public interface INetClient {
    int read(byte[] buffer, int length) throws Exception;

    int Read(byte[] buffer, int offset, int length) throws Exception;

    int write(byte[] buffer, int length) throws Exception;

    int Write(byte[] buffer, int offset, int length) throws Exception;

    int close() throws Exception;

    int ioctl(int command) throws Exception;

    boolean isClosed() throws Exception;

    int open() throws Exception;
}
