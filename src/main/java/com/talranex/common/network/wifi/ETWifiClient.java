/*
 * Adapts any INetClient to the ITg interface by passing every call on to the client given at
 * construction. The only change is in Write(byte[]), which has no length argument and sends the
 * whole array through the client's write.
 */
package com.talranex.common.network.wifi;

public final class ETWifiClient
        implements ITg
{
    private INetClient mClient = null;

    /**
     * The client is not checked, so a null one makes every later call throw NullPointerException.
     */
    public ETWifiClient(INetClient client)
    {
        this.mClient = client;
    }

    public int Read(byte[] buffer, int offset, int length)
            throws Exception
    {
        return this.mClient.Read(buffer, offset, length);
    }

    public int Write(byte[] buffer)
            throws Exception
    {
        return this.mClient.write(buffer, buffer.length);
    }

    public int Write(byte[] buffer, int offset, int length)
            throws Exception
    {
        return this.mClient.Write(buffer, offset, length);
    }

    public int close()
            throws Exception
    {
        return this.mClient.close();
    }

    public int ioctl(int command)
            throws Exception
    {
        return this.mClient.ioctl(command);
    }

    public boolean isClosed()
            throws Exception
    {
        return this.mClient.isClosed();
    }

    public int open()
            throws Exception
    {
        return this.mClient.open();
    }

    public int read(byte[] buffer, int length)
            throws Exception
    {
        return this.mClient.read(buffer, length);
    }

    public int write(byte[] buffer, int length)
            throws Exception
    {
        return this.mClient.write(buffer, length);
    }
}
