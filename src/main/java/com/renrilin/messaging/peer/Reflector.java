/*
 * Runs a small TCP service that tells each connecting client the address and port it was seen
 * from, and gives callers a matching client routine that reads that reply. listen binds a
 * ServerSocket and starts one Runner thread, which accepts clients one at a time and writes each a
 * fixed 24-byte reply until stop clears shouldRun and closes the server. The static reflect method
 * connects from a chosen local address, decodes the reply into the public address, and retries
 * some socket failures until a time limit runs out.
 */
package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.utils.ByteArray;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * The Reflector is a simple listener that gives back the public IP address and port of the client connecting to it.
 *
 * The bytes sent back to the client have a fixed length. Fields are returned in this order:
 *
 * IPv4 address (4 bytes), port (4 bytes), IPv6 address (16 bytes)
 *
 * Only one of the IP addresses is filled in; the other one is zero-filled.
 */
class Reflector {

    private static Logger log = LoggerFactory.getLogger(Reflector.class);

    /**
     * Connect timeout in milliseconds for each attempt in reflect, separate from the 2000 ms read
     * timeout set on the same socket.
     */
    private static final int CONNECT_TIMEOUT = 1000;

    @VisibleForTesting
    static final int IP_V4_ADDRESS_SIZE = 4;
    static final int IP_V6_ADDRESS_SIZE = 16;
    static final int PORT_SIZE = 4;
    /**
     * 4 + 4 + 16 = 24 bytes, so every reply has the same length whichever address family the
     * client used.
     */
    static final int BUFFER_SIZE = (IP_V4_ADDRESS_SIZE + PORT_SIZE + IP_V6_ADDRESS_SIZE);

    /**
     * These all-zero arrays fill the unused address slot when writing, and reflect compares
     * against the IPv4 one to decide which slot holds the address.
     */
    static final byte[] IP_V4_FILLER = new byte[IP_V4_ADDRESS_SIZE];
    static final byte[] IP_V6_FILLER = new byte[IP_V6_ADDRESS_SIZE];

    /**
     * Set by listen before the Runner thread starts and cleared by stop, and the Runner loop
     * checks it before each accept.
     */
    private boolean shouldRun = false;
    private ServerSocket server = null;
    private InetSocketAddress bindAddress = null;
    /**
     * Defaults to the bind address in listen unless setExternalLocation was called first, so it
     * must be set before listen to take effect.
     */
    private Location externalLocation;
    private final String threadName;

    Reflector() {
        this("Reflector");
    }

    Reflector(String threadName) {
        this.threadName = threadName;
    }

    void setExternalLocation(Location externalLocation) {
        this.externalLocation = externalLocation;
    }

    Location getExternalLocation() {
        return this.externalLocation;
    }

    /**
     * The ServerSocket is created only on the first call and the thread is started only while
     * shouldRun is false, so a second listen does not start a second Runner.
     */
    void listen(InetSocketAddress bindAddress) throws IOException {
        this.bindAddress = bindAddress;
        if (this.externalLocation == null) {
            this.externalLocation = new Location(bindAddress);
        }

        if (this.server == null) {
            this.server = new ServerSocket();
        }

        this.server.bind(bindAddress);

        if (!shouldRun) {
            shouldRun = true;
            Thread t = new Thread(new Runner(), this.threadName);
            t.start();
        }
    }

    /**
     * Closing the server makes a blocked accept throw a SocketException, which lets the Runner
     * loop see shouldRun as false and end.
     */
    void stop() {
        shouldRun = false;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Returns two addresses: the public address the reflector saw, then the local address actually
     * used, whose port is the real one when bindAddress asked for port 0. With retryDuration of
     * zero or less, the first failure is thrown.
     */
    static InetSocketAddress[] reflect(final InetSocketAddress address, InetSocketAddress bindAddress, long retryDuration)
        throws Exception {

        long start = System.currentTimeMillis();
        long duration = 0;

        int bindExceptionCount = 0;
        int socketTimeoutExceptionCount = 0;
        int socketExceptionCount = 0;

        do {
            Socket s = new Socket();
            try {

                s.setReuseAddress(true);
                s.setTcpNoDelay(true);

                // Setup a read timeout.
                s.setSoTimeout(2000);

                s.bind(bindAddress);
                log.trace("Reflector: BEFORE connect - duration={}, retryDuration={}, address={}, bindAddress={}",
                    duration, retryDuration, address, bindAddress);
                // After connect the local address is read back, so a later retry binds to that
                // same concrete port, which setReuseAddress allows.
                s.connect(address, CONNECT_TIMEOUT);
                // if the bind succeeded we need to get the new ephemeral port
                bindAddress = new InetSocketAddress(s.getLocalAddress(), s.getLocalPort());
                log.trace("Reflector: AFTER connect - duration={}, retryDuration={}, address={}, bindAddress={}",
                    duration, retryDuration, address, bindAddress);

                InputStream is = s.getInputStream();

                byte[] addr4Bytes = new byte[IP_V4_ADDRESS_SIZE];
                if (is.read(addr4Bytes) == -1) {
                    throw new IOException("Reflector: End of the stream has been reached reading IPv4 address."
                        + " duration=" + duration
                        + ", retryDuration=" + retryDuration
                        + ", address=" + address
                        + ", bindAddress=" + bindAddress);
                }

                byte[] portBytes = new byte[PORT_SIZE];
                if (is.read(portBytes) == -1) {
                    throw new IOException("Reflector: End of the stream has been reached reading port."
                        + " duration=" + duration
                        + ", retryDuration=" + retryDuration
                        + ", address=" + address
                        + ", bindAddress=" + bindAddress);
                }

                byte[] addr6Bytes = new byte[IP_V6_ADDRESS_SIZE];
                if (is.read(addr6Bytes) == -1) {
                    throw new IOException("Reflector: End of the stream has been reached reading IPv6 address."
                        + " duration=" + duration
                        + ", retryDuration=" + retryDuration
                        + ", address=" + address
                        + ", bindAddress=" + bindAddress);
                }

                InetAddress addr;
                // A non-zero IPv4 slot means the server filled it; otherwise the 16-byte IPv6 slot
                // is used.
                if (!ByteArray.equals(IP_V4_FILLER, addr4Bytes)) {
                    addr = InetAddress.getByAddress(addr4Bytes);
                } else {
                    addr = InetAddress.getByAddress(addr6Bytes);
                }
                int port = getInt(portBytes);

                InetSocketAddress publicAddress = new InetSocketAddress(addr, port);
                return new InetSocketAddress[] {
                    publicAddress, bindAddress
                };
            } catch (Exception e) {
                // Only socket-level failures are retried; any other exception, such as the
                // IOException for a stream that ended early, is thrown at once.
                if (retryDuration > 0) {
                    // BindException is a subclass of SocketException, so it has to be tested first
                    // to be counted separately.
                    if (e instanceof BindException) {
                        bindExceptionCount++;
                        Thread.sleep(1000);
                    } else if (e instanceof SocketTimeoutException) {
                        // No sleep here, because the 2000 ms read timeout has already used up
                        // time. With a 1 s sleep after bind or socket errors, a retryDuration of
                        // 5000 allows about five such attempts.
                        socketTimeoutExceptionCount++;
                    } else if (e instanceof SocketException) {
                        socketExceptionCount++;
                        Thread.sleep(1000);
                    } else {
                        throw e;
                    }

                    log.trace(e.getClass().getName()
                        + ": duration=" + duration
                        + ", retryDuration=" + retryDuration
                        + ", address=" + address
                        + ", bindAddress=" + bindAddress
                        + ", bindExceptionCount=" + bindExceptionCount
                        + ", socketTimeoutExceptionCount=" + socketTimeoutExceptionCount
                        + ", socketExceptionCount=" + socketExceptionCount
                        + ", "
                        + e);
                } else {
                    throw e;
                }
            } finally {
                try {
                    // A zero linger timeout makes close reset the connection instead of shutting
                    // it down normally, so the bound local port is not held in TIME_WAIT before
                    // the next attempt.
                    s.setSoLinger(true, 0);
                } catch (Exception ignored) {}

                Reflector.shutdownSocket(s);
            }

        } while (retryDuration > 0 && (duration = (System.currentTimeMillis() - start)) < retryDuration);

        // Reached only when every attempt failed with a retried exception and the time since start
        // reached retryDuration.
        throw new IOException("Failed to reflect after duration=" + duration
            + ", retryDuration=" + retryDuration
            + ", address=" + address
            + ", bindAddress=" + bindAddress
            + ", bindExceptionCount=" + bindExceptionCount
            + ", socketTimeoutExceptionCount=" + socketTimeoutExceptionCount
            + ", socketExceptionCount=" + socketExceptionCount);

    }

    /**
     * Reads the four bytes as a big-endian int, matching ByteBuffer.putInt on the server, so {0,
     * 0, 0x1F, 0x90} gives 8080.
     */
    static int getInt(byte[] b) {
        return (((b[3] & 0xff) << 0) + ((b[2] & 0xff) << 8) + ((b[1] & 0xff) << 16) + ((b[0] & 0xff) << 24));
    }

    private static void shutdownSocket(Socket s) {
        try {
            s.close();
        } catch (Exception e1) {
            log.debug("Error closing socket in Reflector", e1);
        }
    }

    private final class Runner implements Runnable {

        @Override
        public void run() {
            log.info("Reflector STARTED on {}, externalLocation={}", bindAddress, externalLocation);

            try {
                ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                // Errors from a single client are caught inside the loop so one bad connection
                // does not stop the service; only a Throwable thrown outside that inner block ends
                // the thread.
                while (shouldRun) {
                    Socket client = null;
                    try {
                        client = server.accept();
                        client.setTcpNoDelay(true);

                        // One buffer is reused for every client, so clear resets its position
                        // before the 24 bytes are written again.
                        buffer.clear();
                        InetAddress addr = client.getInetAddress();
                        int port = client.getPort();
                        boolean ipv6 = (addr instanceof Inet6Address);

                        buffer.put((ipv6) ? IP_V4_FILLER : addr.getAddress());
                        buffer.putInt(port);
                        buffer.put((ipv6) ? addr.getAddress() : IP_V6_FILLER);
                        buffer.flip();

                        // The whole backing array is sent, and it is exactly full after the three
                        // puts.
                        client.getOutputStream().write(buffer.array());
                        client.getOutputStream().flush();

                        log.debug("Reflector served request for {}:{}", addr, port);
                    } catch (SocketException e) {
                        log.debug("SocketException in Reflector", e);
                    } catch (Exception e) {
                        log.debug("Exception in Reflector!!", e);
                    } finally {
                        if (client != null) {
                            try {
                                client.setSoLinger(true, 0);
                            } catch (Exception ignored) {}

                            shutdownSocket(client);
                        }
                    }
                }
            } catch (Throwable t) {
                log.warn(Reflector.this.threadName + " Exception", t);
            } finally {
                // The server is closed whether the loop ended through stop or through an
                // exception.
                try {
                    server.close();
                } catch (Exception ignored) {}
            }

            log.info("Reflector STOPPED");
        }

    }

}
