/*
 * Holds one server endpoint: the protocol, host and port as given, the resolved socket address,
 * and the server channel attached to it later. The address fields are fixed at construction, and
 * only the channel can change afterwards.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;

import java.net.InetSocketAddress;

class ClusterNode
{
    private final IASessionProtocol mProtocol;
    private final String mHost;
    private final int mPort;
    private final InetSocketAddress mSocketAddress;

    private IAServerChannel mServerChannel;

    public ClusterNode(IASessionProtocol protocol, @NotNull String host, int port, @NotNull InetSocketAddress socketAddress)
    {
        // Host and socket address are required; protocol and port are stored without checks.
        if (null == host)
            throw new NullPointerException("host is a null reference.");

        if (null == socketAddress)
            throw new NullPointerException("socketAddress is a null reference.");

        mProtocol = protocol;
        mHost = host;
        mPort = port;
        mSocketAddress = socketAddress;

        // There is no channel until setServerChannel is called, so getServerChannel returns null
        // before then.
        mServerChannel = null;
    }

    public IASessionProtocol getProtocol()
    {
        return mProtocol;
    }

    @NotNull
    public String getHost()
    {
        return mHost;
    }

    public int getPort()
    {
        return mPort;
    }

    @NotNull
    public InetSocketAddress getSocketAddress()
    {
        return mSocketAddress;
    }

    public IAServerChannel getServerChannel()
    {
        return mServerChannel;
    }

    public void setServerChannel(IAServerChannel value)
    {
        mServerChannel = value;
    }

    @Override
    public String toString()
    {
        // Prints the socket address's IP text and its port, not mHost or mPort, so this text may
        // differ from the host and port the node was given.
        return mSocketAddress.getAddress().getHostAddress() + ":" + Integer.toString(mSocketAddress.getPort());
    }
}
