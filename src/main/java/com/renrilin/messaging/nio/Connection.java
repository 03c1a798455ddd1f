package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This class holds the state and operations for an open connection.
 */
public abstract class Connection implements IConnection {

    private static final Logger log = LoggerFactory.getLogger(Connection.class);

    private byte state = 0;

    /** holds the channel and other low level info */
    private Context context;

    /** The Queue to which all data to be sent is enqueued. */
    private final SendBufferQueue bufferQueue;

    /** The current DataBufferList we're trying to write */
    private DataBufferList dataBufferList;

    /** Flag to indicate whether the connection is closed. */
    private boolean closed;

    private long lastReadTime = System.currentTimeMillis();
    private long lastWriteTime = System.currentTimeMillis();

    /** The time at which we last logged the fact that we have nothing to write. */
    private long lastNothingToWrite;

    public Connection() {
        // Default outbound limit is 1310720 bytes (1.25 * 1024 * 1024);
        // setOutboundMessageBufferSize can replace it.
        this.bufferQueue = new SendBufferQueue(this, 1310720);
    }

    /**
     * Set the maximum size of outbound data that can sit in the message queue for this connection.
     */
    public final void setOutboundMessageBufferSize(int sizeInBytes) {
        bufferQueue.setMaxSize(sizeInBytes);
    }

    /**
     * Only applies to priority messages - Set the amount to overflow buffer size by for high priority
     * messages.
     */
    public final void setOutboundMessageBufferPriorityOverflow(int overflowInBytes) {
        bufferQueue.setPriorityOverflow(overflowInBytes);
    }

    /**
     * Set how long enqueueing a message may block.
     * 
     * @param durationInMs -
     *            blocks until open position in buffer, or until the time is reached.
     */
    public final void setOutboundMessageBufferEnqueueTimeout(long durationInMs) {
        bufferQueue.setEnqueueTimeout(durationInMs);
    }

    @Override
    public final byte getState() {
        return state;
    }

    @Override
    public final void setState(byte state) {
        this.state = state;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    private final boolean isChannelOpen() {
        if (context != null) {
            final SocketChannel channel = context.getChannel();
            if ((channel != null) && channel.isOpen()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getLastReadTime() {
        return lastReadTime;
    }

    @Override
    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    @Override
    public long getLastWriteTime() {
        return lastWriteTime;
    }

    @Override
    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    /**
     * @see com.renrilin.messaging.nio.IConnection#write(DataBufferList)
     */
    @Override
    public void write(DataBufferList buffer) throws SendBufferQueue.DiscardedException, IOException {
        // State 0 counts as not connected, so writes are refused both before setup and after the
        // channel is closed.
        if (state == 0 || !isChannelOpen()) {
            throw new DisconnectedException("The connection is closed! Ignoring outbound buffer request! " + this);
        }

        try {
            // May block up to the enqueue timeout when the queue is full, and may throw
            // DiscardedException instead of queuing.
            bufferQueue.enqueue(buffer);
        } catch (SendBufferQueue.ClosedException e) {
            // A closed queue is reported as a disconnect so callers handle one exception type for
            // both closed cases.
            throw new DisconnectedException("write(): Send buffer queue is closed - " + e);
        }
    }

    /**
     * @see com.renrilin.messaging.nio.IConnection#close()
     */
    @Override
    public void close() {
        // Set before the queue is closed so getDataBufferList returns null from now on and does
        // not pull from a closed queue.
        closed = true;
        bufferQueue.close();
        // Drops any partly written list; its unsent bytes are lost.
        dataBufferList = null;
        log.trace("Connection closed - {}", this);
    }

    protected boolean isClosed() {
        return closed;
    }

    public final IOCounter getIoCounter() {
        return context != null ? context.getIoCounter() : null;
    }

    /**
     * @see com.renrilin.messaging.nio.IConnection#getDataBufferList()
     */
    @Override
    public DataBufferList getDataBufferList() throws IOException {
        if (closed) {
            return null;
        }

        // A partly written list is kept and returned again until it has no remaining bytes, so one
        // list is never interleaved with the next.
        if (dataBufferList == null || !dataBufferList.hasRemaining()) {
            dataBufferList = bufferQueue.getNext();
            // Null means nothing is queued. The trace is throttled: it is logged only if more than
            // 10 ms have passed since the last such entry.
            if (dataBufferList == null && log.isTraceEnabled()) {
                long now = System.currentTimeMillis();
                long duration = now - lastNothingToWrite;
                if (duration > 10) {
                    lastNothingToWrite = now;
                    log.trace("---------------- Nothing to write dur={}, {}", duration, context);
                }
            }
        }

        return dataBufferList;
    }

    /**
     * Clears the current data buffer list so the next call to {@link #getDataBufferList()} will get
     * the next one in the queue.
     */
    @Override
    public void clearCurrentDataBufferList() {
        // Lets the writer abandon the current list even if bytes remain; the next call takes the
        // next queued list.
        dataBufferList = null;
    }

    @Override
    public final double getReadRateInBytesPerSec() {
        // Returns 0 when no context is set. This relies on a set context always returning a
        // non-null IOCounter.
        return context != null ? getIoCounter().getReadCounter().getRate() : 0;
    }

    @Override
    public final double getAverageReadRateInBytesPerSec() {
        return context != null ? getIoCounter().getReadCounter().getAverageRate() : 0;
    }

    @Override
    public final double getWriteRateInBytesPerSec() {
        return context != null ? getIoCounter().getWriteCounter().getRate() : 0;
    }

    @Override
    public final double getAverageWriteRateInBytesPerSec() {
        return context != null ? getIoCounter().getWriteCounter().getAverageRate() : 0;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Connection[");
        buffer.append(super.hashCode());
        buffer.append(", state=" + state);
        buffer.append(", context = ").append(context);
        buffer.append(", ").append(bufferQueue);
        buffer.append("]");
        return buffer.toString();
    }

}
