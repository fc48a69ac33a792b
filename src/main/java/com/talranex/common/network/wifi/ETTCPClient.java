/*
 * Implements INetClient without any I/O: every method ignores its arguments and returns 0, or
 * false for isClosed.
 */
package com.talranex.common.network.wifi;

public class ETTCPClient implements INetClient
{
    public int close() throws Exception
    {
        return 0;
    }

    public int ioctl(int command)
            throws Exception
    {
        return 0;
    }

    /**
     * Reports the client as open on every call, so a caller waiting for isClosed to become true
     * never sees it.
     */
    public boolean isClosed()
            throws Exception
    {
        return false;
    }

    public int open()
            throws Exception
    {
        return 0;
    }

    public int read(byte[] buffer, int length)
            throws Exception
    {
        return 0;
    }

    public int Read(byte[] buffer, int offset, int length)
            throws Exception
    {
        return 0;
    }

    public int write(byte[] buffer, int length)
            throws Exception
    {
        return 0;
    }

    public int Write(byte[] buffer, int offset, int length)
            throws Exception
    {
        return 0;
    }
}
