/*
 * Serves one HTTP request through the internal message path. The constructor checks that the
 * request is an IHttpMessage tagged with @ResponseType, sets up a MessageCatcher for the listed
 * response classes, and runs the request handler named by @RequestMessageHandler. Replies reach
 * the catcher through sendMessage, the IMessageSender entry point. getResponse then blocks until
 * the catcher returns its messages, passes each one to the handler named by its
 * @ResponseMessageHandler, and returns the list, marking the sender closed whether it succeeds or
 * fails. The remaining IMessageSender members only report timestamps, IOCounter rates and the
 * closed flag.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.messageHandler.AResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.IRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.net.IOCounter;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

class HttpMessageSender implements IMessageSender {

    private final MessageCatcher messageCatcher;
    private final IOCounter ioCounter = new IOCounter();
    private boolean closed;
    /**
     * Both times start at construction and change only through the setters.
     */
    private long lastReadTime = System.currentTimeMillis();
    private long lastWriteTime = System.currentTimeMillis();
    private final IMessage request;
    private final CPService app;

    public HttpMessageSender(IMessage request, CPService app) {
        this.app = app;

        // Requests that are not IHttpMessage or lack @ResponseType fail here with
        // DebugRuntimeException, before any handler runs.
        if (!(request instanceof IHttpMessage)) {
            throw new DebugRuntimeException("Unable to handle message {}, it doesn't implement {}.", request.getClass().getSimpleName(),
                IHttpMessage.class.getSimpleName());
        } else {
            this.request = request;
        }

        final ResponseType annotation = this.request.getClass().getAnnotation(ResponseType.class);

        if (annotation != null) {
            @SuppressWarnings("unchecked")
            final Class<? extends IHttpMessage>[] expectedMsgClasses = annotation.value();

            // The catcher is built before handleRequest, so it already exists if sendMessage is
            // called while the request handler runs.
            messageCatcher = new MessageCatcher((IHttpMessage) request, Arrays.asList(expectedMsgClasses));

            handleRequest(this.request);

        } else {
            throw new DebugRuntimeException("Unable to handle message {}, it isn't tagged with a {} annotation.",
                this.request.getClass().getSimpleName(), ResponseType.class.getSimpleName());
        }
    }

    public List<IHttpMessage> getResponse() throws HttpHandlerException {
        try {
            try {
                final List<IHttpMessage> messages = messageCatcher.blockForMessages();
                for (IHttpMessage msg : messages) {
                    handleResponse(msg);
                }
                return messages;
            } catch (MessageCatcher.MessageCatcherTimeoutException mcte) {
                // A catcher timeout becomes a DebugRuntimeException, which AHttpHandler.service
                // catches as a general Throwable and answers with 500.
                throw new DebugRuntimeException("Timed out waiting for expected messages", mcte);
            }
        } finally {
            // closed is set even on failure, so isActive reports false once getResponse has been
            // called.
            closed = true;
        }
    }

    @Override
    public void sendMessage(IMessage response) throws MessagingClosed, MessageException {
        // Every outgoing message goes to the catcher instead of a connection, and nothing is
        // written here.
        this.messageCatcher.addMessage(response);
    }

    @SuppressWarnings("unchecked")
    private void handleRequest(IMessage request) {
        final RequestMessageHandler annotation = request.getClass().getAnnotation(RequestMessageHandler.class);

        // A request without @RequestMessageHandler is not dispatched at all, and the constructor
        // continues without error.
        if (annotation != null) {
            final Class<? extends IRequestMessageHandler> requestHandlerClass = annotation.value();
            try {
                // A new handler is created through its no-argument constructor each time. Any
                // failure, including one thrown inside handle, is wrapped in
                // DebugRuntimeException.
                final IRequestMessageHandler handler = requestHandlerClass.newInstance();
                handler.handle(this.request, app);
            } catch (Exception e) {
                throw new DebugRuntimeException("Unable to handle request message.", e);
            }

        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void handleResponse(IHttpMessage response) throws HttpHandlerException {
        final ResponseMessageHandler annotation = response.getClass().getAnnotation(ResponseMessageHandler.class);

        // Responses without @ResponseMessageHandler are still returned by getResponse, just not
        // handled.
        if (annotation != null) {
            final Class<? extends AResponseMessageHandler> value = annotation.value();
            try {
                // Handler classes need a constructor taking exactly one CPService.
                final Constructor constructor = value.getDeclaredConstructor(new Class[] { CPService.class });

                final AResponseMessageHandler handler = (AResponseMessageHandler) constructor.newInstance(new Object[] { app });

                handler.handle(this.request, response);
            } catch (final HttpHandlerException hhe) {
                throw hhe;
            } catch (final Exception e) {
                throw new DebugRuntimeException("Unable to handle response message.", e);
            }
        }
    }

    // IMessageSender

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

    @Override
    public IOCounter getIoCounter() {
        return ioCounter;
    }

    @Override
    public double getReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getRate();
    }

    @Override
    public double getAverageReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getAverageRate();
    }

    @Override
    public double getWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getRate();
    }

    @Override
    public double getAverageWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getAverageRate();
    }

    @Override
    public boolean isActive() {
        return !closed;
    }

    @Override
    public int getNumberPendingMessages() {
        // Messages are handed straight to the catcher, so none is ever counted as pending.
        return 0;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
