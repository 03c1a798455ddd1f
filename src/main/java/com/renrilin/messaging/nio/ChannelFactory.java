package com.renrilin.messaging.nio;

import com.renrilin.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * This class is designed to create correctly initialized channels for different uses.
 */
public class ChannelFactory extends SocketFactory {

    /** all sockets created by this factory are in this mode */
    private final boolean blocking = false;

    /**
     * Creates a new, unbound, non-blocking SocketChannel instance and initializes the underlying
     * Socket.
     * 
     * @param remoteAddress
     *            The remote address passed on to the socket initialization.
     * @return A new SocketChannel with an initialized underlying Socket
     */
    public SocketChannel socketChannel(InetAddress remoteAddress) throws IOException {
        // The channel is opened unconnected, so non-blocking mode and socket options are applied
        // before any connect happens.
        SocketChannel sc = SocketChannel.open();
        init(sc, remoteAddress);
        return sc;
    }

    /**
     * Create an empty ServerSocketChannel instance
     * 
     * @return An empty, unbound ServerSocketChannel
     * @throws IOException
     */
    public ServerSocketChannel serverSocketChannel() throws IOException {
        ServerSocketChannel ssc = ServerSocketChannel.open();
        init(ssc);
        return ssc;
    }

    /**
     * Initialize the ServerSocketChannel and underlying ServerSocket.
     * 
     * @throws IOException
     */
    public void init(ServerSocketChannel channel) throws IOException {
        // Non-blocking mode is required before the channel can be registered with a selector;
        // registering a blocking channel fails.
        channel.configureBlocking(blocking);
        super.init(channel.socket());
    }

    /**
     * Configure the socket channel and underlying socket.
     * 
     * @param remoteAddress
     *            The remote address passed on to the socket initialization.
     * @throws IOException
     */
    public void init(SocketChannel channel, InetAddress remoteAddress) throws IOException {
        // Must run before connect: in non-blocking mode connect returns at once and completion is
        // finished later with finishConnect.
        channel.configureBlocking(blocking);
        super.init(channel.socket(), remoteAddress);
    }

}
