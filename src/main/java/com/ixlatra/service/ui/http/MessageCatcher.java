/*
 * Gathers the responses to one request. addMessage accepts each IHttpMessage whose exact class is
 * still on the expected list, removing that class and calling notify. blockForMessages waits on
 * the same monitor until that list is empty or the timeout is spent, so the two must run on
 * different threads. Both methods synchronize on the instance. Once blockForMessages returns or
 * throws, the finished flag makes addMessage ignore every later message.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class MessageCatcher {
    private static final Logger log = LoggerFactory.getLogger(MessageCatcher.class, "MessageCatcher:: ");

    private final long timeoutInMs;
    /**
     * Set when blockForMessages ends; from then on addMessage accepts nothing, so the list handed
     * back to the caller stops changing.
     */
    private volatile boolean finished = false;
    private final IHttpMessage request;
    /**
     * Holds one entry per response still awaited, so a class listed twice needs two messages of
     * that class before the wait ends.
     */
    private final List<Class<? extends IHttpMessage>> expectedMessages = new ArrayList<Class<? extends IHttpMessage>>();
    private final List<IHttpMessage> resultantMessages = new ArrayList<IHttpMessage>();
    private final long uniqueId = UniqueId.generateId();

    public MessageCatcher(IHttpMessage request, Collection<Class<? extends IHttpMessage>> expectedMessages) {
        // Default timeout of 180000 ms, which is three minutes.
        this(request, expectedMessages, 180000L);
    }

    MessageCatcher(IHttpMessage request, Collection<Class<? extends IHttpMessage>> expectedMessages, long timeoutInMs) {
        log.trace("Created with Id: {}, Timeout: {}, RequestMessage: {}, ExpectedMessages: {}", uniqueId, timeoutInMs, request.getClass().getSimpleName(), expectedMessages);

        this.request = request;
        this.expectedMessages.addAll(expectedMessages);
        this.timeoutInMs = timeoutInMs;
    }

    public synchronized boolean addMessage(IMessage response) {
        boolean added = false;
        if (!finished) {
            if (response instanceof IHttpMessage) {
                IHttpMessage message = (IHttpMessage) response;

                // Matching uses the message's exact runtime class through equals, so a subclass of
                // an expected type is ignored, and each match consumes only one entry.
                if (!expectedMessages.isEmpty() && expectedMessages.remove(message.getClass())) {
                    log.trace("Received response message, message={}", message);
                    added = resultantMessages.add(message);
                    notify();
                } else {
                    log.trace("Ignoring message. Was not expected, message={}", message);
                }
            } else {
                log.trace("Response message was not of type IHttpMessage, ignoring: message={}", response);
            }
        }
        return added;
    }

    public synchronized List<IHttpMessage> blockForMessages() throws MessageCatcherTimeoutException {
        boolean timedOut = false;
        // Remaining time is recomputed from the stopwatch after every wakeup, so an early wakeup
        // does not restart the full timeout: with 180000 ms and a wakeup at 60000 ms elapsed, the
        // next wait is 120000 ms.
        long waitTime = timeoutInMs;
        Stopwatch sw = new Stopwatch();
        // With an empty expected list the loop is skipped and the empty result list is returned at
        // once.
        while (!expectedMessages.isEmpty()) {
            // Allow this thread to fall through and return the messages found (if any),
            // after a time out. Otherwise, call wait() again and keep blocked.
            log.trace("Wait for {}ms for response messages={}", waitTime, expectedMessages); //$NON-NLS-1$
            try {
                wait(waitTime);

                if (expectedMessages.isEmpty()) {
                    break;
                }

                waitTime = timeoutInMs - sw.getElapsed();
                if (waitTime <= 0) {
                    timedOut = true;
                    break;
                }
            } catch (InterruptedException ie) {
                log.warn("Interrupted while waiting for messages", ie);
            }
        }

        // Set before both the throw and the return, so a message arriving afterwards cannot be
        // added to the list the caller now holds.
        finished = true;
        if (timedOut) {
            throw new MessageCatcherTimeoutException(request, expectedMessages, uniqueId);
        }

        return resultantMessages;
    }

    static class MessageCatcherTimeoutException extends DebugException {
        private static final long serialVersionUID = 5017844210706600600L;

        public MessageCatcherTimeoutException(IHttpMessage request, List<Class<? extends IHttpMessage>> expectedMessages, long uniqueId) {
            super("Id: {}, Request message: {}, Expecting message(s): {}", uniqueId, request, expectedMessages);
        }
    }
}
