/*
 * Sends one request to a remote peer and blocks the calling thread until one of four things
 * happens: a response arrives, that peer disconnects, stop is called, or the wait time ends. Which
 * of these happened is recorded in a Result. sendAndBlock registers a disconnect listener on the
 * recipient's parent, takes the WaitLock, sends the request with itself as the receiver and then
 * waits. receiveMessage, handleEvent and stop run on other threads, and each sets the result and
 * signals the lock. The response and result fields are never reset, so each instance serves a
 * single request.
 */
package com.ixlatra.common.peer;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.event.Listener;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.Formatter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * NOTE: This class instance is NOT safe to use for a second blocking request.  If you need to make
 * another request use a new instance.
 */
public class BlockingRequester<Request extends RequestMessage, Response extends ResponseMessage> implements IMessageReceiverProxyTarget, Runnable {

    private static final Logger log = LoggerFactory.getLogger(BlockingRequester.class, "BLOCKING REQUEST:: ");

    /**
     * 1 * 60 * 1000 = 60000 milliseconds, or one minute.
     */
    private static final long DEFAULT_WAIT_TIME = 1 * 60 * 1000;

    public static enum Result {
        /**
         * NONE holds until an outcome is recorded; sendAndBlock, handleEvent, stop and
         * receiveMessage set the others.
         */
        SUCCESS, NONE, FAILED_TO_SEND, STOPPED, TIMEOUT, DISCONNECT;
    }

    protected final RemotePeer recipient;

    protected final Request requestMessage;

    private Response responseMessage;

    protected long waitTime = DEFAULT_WAIT_TIME;
    /**
     * Registered for DisconnectedEvent only while sendAndBlock runs, so handleEvent only takes
     * effect during a wait.
     */
    private final Listener listener = new Listener(this);
    private Result result = Result.NONE;
    protected final WaitLock lock = new WaitLock();

    public BlockingRequester(RemotePeer recipient, Request request) {
        this.recipient = recipient;
        this.requestMessage = request;
    }

    public Result getResult() {
        return this.result;
    }

    /**
     * The boxed argument is unboxed on assignment, so null throws NullPointerException; await
     * reads the value as milliseconds.
     */
    public BlockingRequester setWaitTime(Long delay) {
        this.waitTime = delay;
        return this;
    }

    @Override
    public void run() {
        Response response = sendAndBlock();
        // finishRun is an empty hook that subclasses can override to consume the response, which
        // stays null unless receiveMessage ran.
        finishRun(response);
    }

    public void finishRun(Response response) {
    }

    public void handleEvent(DisconnectedEvent event) {
        // Events for other peers are ignored; only a disconnect of this recipient ends the wait
        // early.
        if (event.getTargetPeer().getGuid() == recipient.getGuid()) {
            result = Result.DISCONNECT;
            log.debug("Recipient disconnected, returning a null response", this);
            wakeLock();
        }
    }

    /**
     * This call will block the caller thread until either the requester gets a response or the
     * message times out.
     * 
     * @return A recipient's response to the Request, otherwise null if something went wrong.
     */
    public Response sendAndBlock() {
        // Checked only when assertions are enabled; otherwise a zero or negative wait goes
        // straight to await.
        assert (this.waitTime > 0);

        Stopwatch sw = Stopwatch.createStarted();
        boolean signaled = false;

        try {
            recipient.getParent().addEventListener(listener, DisconnectedEvent.class);
            // Taken before the request goes out and released in the finally block on every path,
            // including the early return after a failed send.
            lock.lock();

            log.trace("SEND & WAIT", this);

            boolean sent = false;

            try {
                recipient.sendRequest(requestMessage, this);
                sent = true;
            } catch (PeerUnavailableException e) {
                log.debug("Peer unavailable while sending message", this);
            } catch (PeerException e) {
                log.warn("Unable to send message to recipient", this);
            }
            // Both send exceptions end up here; the early return skips the TIMEOUT check below, so
            // the result stays FAILED_TO_SEND.
            if (!sent) {
                result = Result.FAILED_TO_SEND;
                log.debug("Unable to send, probably not connected to recipient", this);
                return null; // RETURN NULL
            }

            // try to wait on the request
            signaled = await();

        } catch (InterruptedException e) {
            // treated like a timeout below
        } finally {
            lock.unlock();
            // cleanup is an empty hook for subclasses; it runs after the unlock and before the
            // listener is removed.
            cleanup();
            recipient.getParent().removeEventListener(listener);
        }

        // When await returns false or is interrupted, TIMEOUT overwrites whatever result was
        // recorded, including a STOPPED or DISCONNECT set just before.
        if (!signaled) {
            this.result = Result.TIMEOUT;
        }

        log.debug("{} after {}", getResult(), sw, this);
        // Null unless receiveMessage stored a response, whatever the result is.
        return responseMessage;
    }

    /**
     * This call will wake the sendAndBlock and cause it to exit early setting the Result returned to STOPPED
     */
    public void stop() {
        log.debug("STOP CALLED", this);
        result = Result.STOPPED;
        wakeLock();
    }

    protected boolean await() throws InterruptedException {
        return lock.await(waitTime, TimeUnit.MILLISECONDS);
    }

    protected void cleanup() {

    }

    /**
     * Reached as the receiver passed to sendRequest; the response and SUCCESS are stored before
     * the signal, so the woken thread sees them.
     */
    public void receiveMessage(Response responseMessage) {
        this.responseMessage = responseMessage;

        this.result = Result.SUCCESS;

        log.trace("RECEIVE {}", responseMessage, this);

        wakeLock();
    }

    public Response getResponseMessage() {
        return responseMessage;
    }

    public RemotePeer getRecipient() {
        return recipient;
    }

    public Request getRequestMessage() {
        return requestMessage;
    }

    @VisibleForTesting
    public void wakeLock() {
        WaitLock.signalAll(lock);
    }

    @Override
    public String toString() {
        return String.format("%s(request=%s, recipient=%s, waitTime=%s, result=%s)",
                             getClass().getSimpleName(),
                             requestMessage.getClass().getSimpleName(),
                             ComputerGuid.of(recipient.getGuid()),
                             Formatter.getDurationString(waitTime),
                             result);
    }
}
