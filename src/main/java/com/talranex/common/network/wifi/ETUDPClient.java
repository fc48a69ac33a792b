/*
 * Sends and receives UDP datagrams to one fixed host and port through a single DatagramSocket,
 * created in the constructor and replaced by open. The socket timeout is shared state: read sets
 * it to 2 seconds and Write sets it to no timeout. Read sets none, so it waits as long as the last
 * of those calls chose.
 */
package com.talranex.common.network.wifi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class ETUDPClient implements INetClient
{
    private String m_host;
    private int m_port;
    private DatagramSocket m_socket = null;

    /**
     * If the socket cannot be created, the error is only printed; m_socket stays null and isClosed
     * reports true.
     */
    public ETUDPClient(String host, int port)
    {
        this.m_host = host;
        this.m_port = port;
        try {
            this.m_socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int read(byte[] bytes, int i) throws Exception {
        DatagramPacket rpacket = new DatagramPacket(bytes, i);
        m_socket.setSoTimeout(2000);
        m_socket.receive(rpacket);
        // Returns the number of bytes received, e.g. 20 when a 20-byte datagram arrives
        // into a 1500-byte array.
        return rpacket.getLength();
    }

    @Override
    public int Read(byte[] buffer, int offset, int len)
            throws Exception
    {
        DatagramPacket rpacket = new DatagramPacket(buffer, offset, len);
        m_socket.receive(rpacket);
        return rpacket.getLength();
    }

    @Override
    public int write(byte[] bytes, int i) throws Exception {
        return Write(bytes, 0, i);
    }

    public int Write(byte[] buffer, int offset, int len)
            throws Exception
    {
        // Resolves the host name on every send; the method returns 0, not the number of bytes
        // sent.
        DatagramPacket spacket = new DatagramPacket(buffer, offset, len, InetAddress.getByName(this.m_host), this.m_port);

        this.m_socket.setSoTimeout(0);
        this.m_socket.send(spacket);
        return 0;
    }

    public int close()
            throws Exception
    {
        this.m_socket.close();
        return 0;
    }

    public int ioctl(int command)
            throws Exception
    {
        return 0;
    }

    public boolean isClosed()
            throws Exception
    {
        if ((this.m_socket != null) && (!this.m_socket.isClosed()))
        {
            return false;
        }

        return true;
    }

    public int open()
            throws Exception
    {
        if (this.m_socket != null) {
            this.m_socket.close();
        }
        this.m_socket = new DatagramSocket();

        return 0;
    }
}
