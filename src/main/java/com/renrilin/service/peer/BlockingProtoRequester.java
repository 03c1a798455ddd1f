/*
 * Sends one request to a RemotePeer with itself as the reply target, then blocks the caller until
 * a response is stored, waitTime passes, or the peer disconnects. sendAndBlock does the work and
 * can be called directly or through run(), which passes the result to the finishRun hook. The
 * cleanup hook runs after every attempt, and receiveMessage stores the reply and wakes the blocked
 * thread.
 */
package com.renrilin.service.peer;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.Stopwatch;
import com.google.protobuf.Message;

import java.util.concurrent.TimeUnit;

public class BlockingProtoRequester<Response extends Message> implements IMessageReceiverProxyTarget, Runnable {
    private static final Logger log = LoggerFactory.getLogger(BlockingProtoRequester.class.getName());

    /**
     * Default wait of 60000 ms (60 s); DefaultMessenger replaces it through setWaitTime.
     */
    private static final long DEFAULT_WAIT_TIME = 60000L;

    protected final RemotePeer recipient;

    protected final RequestProtoWrapper requestMessage;

    private ResponseProtoWrapper response;

    protected long waitTime = DEFAULT_WAIT_TIME;

    protected final WaitLock lock = new WaitLock();

    public BlockingProtoRequester(final RemotePeer recipient, final RequestProtoWrapper request) {
        this.recipient = recipient;
        this.requestMessage = request;
    }

    public BlockingProtoRequester setWaitTime(final long delay) {
        waitTime = delay;
        return this;
    }

    @Override
    public void run() {
        ResponseProtoWrapper response = sendAndBlock();
        finishRun(response);
    }

    public void finishRun(final ResponseProtoWrapper response) {
        // NO-OP for now...
    }

    /**
     * Returns null if sending fails, the wait ends with no response, or the thread is interrupted;
     * otherwise returns the stored response.
     */
    public ResponseProtoWrapper sendAndBlock() {
        assert waitTime > 0;

        final Stopwatch stopwatch = new Stopwatch();

        try {
            lock.lock();

            if (log.isTraceEnabled()) {
                log.trace("BLOCKING REQUEST:: SEND & WAIT " + requestMessage + " to " + recipient + ", waitTime=" + waitTime);
            }

            boolean sent = false;
            try {
                recipient.sendRequest(requestMessage, this);
                sent = true;
            } catch (final PeerUnavailableException e) {
                log.debug("BLOCKING REQUEST:: Peer unavailable while sending message to peer=" + recipient + ", message=" + requestMessage.getClass().getName());
            } catch (final PeerException e) {
                log.warn("BLOCKING REQUEST:: Unable to send message to peer=" + recipient + ", message=" + requestMessage.getClass().getName() + " : " + e, e);
            }
            if (!sent) {
                log.debug("BLOCKING REQUEST:: Unable to send, probably not connected to recipient=" + recipient);
                return null;
            }

            // Waits in one-second steps, rechecking the response, elapsed time and connection each
            // time, so a reply or disconnect is noticed within about a second. Example: waitTime
            // 5000 with no reply ends after about five waits.
            while (response == null && stopwatch.getElapsed() < waitTime && recipient.isConnected()) {
                lock.await(1, TimeUnit.SECONDS);
            }
        } catch (final InterruptedException e) {
            // NO-OP
        } finally {
            // Runs on every path, including the early return after a failed send, so cleanup in
            // subclasses always happens.
            lock.unlock();
            cleanup();
        }

        if (response == null) {
            log.debug("BLOCKING REQUEST:: No response, stopped. duration(ms)=" + stopwatch.getElapsed() + ", " + this + ", peer=" + recipient + ", connected=" + recipient.isConnected());
            return null;
        } else {
            return response;
        }
    }

    protected void cleanup() {
        // NO-OP, sub-classes can do some cleanup
    }

    @SuppressWarnings("unchecked")
    public void receiveMessage(final ProtoWrapper wrapper, final Response responseMessage) {
        this.response = (ResponseProtoWrapper) wrapper;
        if (log.isTraceEnabled()) {
            log.trace("BLOCKING REQUEST:: RECEIVE " + responseMessage + " for " + this.requestMessage + " to " + this.recipient);
        }
        WaitLock.signalAll(lock);
    }

    public ResponseProtoWrapper getResponseMessage() {
        return response;
    }

}
