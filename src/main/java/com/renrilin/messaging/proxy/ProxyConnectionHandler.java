/*
 * Opens a tunnel through an HTTP proxy before handing the connection to the real handler. When the
 * proxy connection is ready it writes a CONNECT request for the real destination's full address.
 * The delegate is told connected and then ready only when proxyReady is called, while disconnect
 * events go straight to it.
 */
package com.renrilin.messaging.proxy;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.nio.IConnection;
import com.renrilin.messaging.nio.IConnectionHandler;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ProxyConnectionHandler implements IConnectionHandler {

    private static final Logger log = LoggerFactory.getLogger(ProxyConnectionHandler.class);
    private final ILocation realLocation;
    private final IConnectionHandler delegate;
    /**
     * An HTTP CONNECT request line followed by the blank line that ends the request headers.
     */
    final String proxyMsg = "CONNECT %s HTTP/1.1\r\n\r\n";

    public ProxyConnectionHandler(ILocation realLocation, IConnectionHandler delegate) {
        this.realLocation = realLocation;
        this.delegate = delegate;
    }

    /**
     * Kept empty so the delegate is not told it is connected until the tunnel is up in proxyReady.
     */
    @Override
    public void connected(IConnection connection) {
        // do nothing
    }

    @Override
    public void ready(IConnection connection) {
        // The request is UTF-8 encoded and written as a single buffer, and an IOException from
        // that is logged and rethrown as an unchecked exception.
        String connect = String.format(proxyMsg, realLocation.getFullAddress());
        try {
            ByteBuffer byteBuf = ByteBuffer.wrap(connect.getBytes("UTF-8"));
            DataBuffer dataBuf = new DataBuffer(byteBuf);
            DataBufferList bufferList = new DataBufferList(new DataBuffer[] {
                dataBuf
            }, false, false);
            connection.write(bufferList);
        } catch (IOException e) {
            log.error("PROXY:: Failed to create proxy tunnel [" + connect + "]", e);
            throw new DebugRuntimeException("PROXY:: Failed to create proxy tunnel [" + connect + "]", e);
        }
    }

    @Override
    public void disconnected(IConnection connection) {
        delegate.disconnected(connection);
    }

    /**
     * Calls connected before ready, the same order the delegate would get on a direct connection.
     */
    public void proxyReady(IConnection connection) {
        delegate.connected(connection);
        delegate.ready(connection);
    }

}
