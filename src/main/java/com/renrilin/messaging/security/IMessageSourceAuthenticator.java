package com.renrilin.messaging.security;

import com.renrilin.messaging.Session;

import java.lang.reflect.Method;

/**
 * Provides functionality around allowing/disallowing demuxed messages based on the remote entity and the receiving
 * method.
 *
 */
public interface IMessageSourceAuthenticator {

    /**
     * An exception raised if a message reaches a receiver via an unauthorized {@link Session}
     */
    static class MessageSourceException extends Exception {
        private static final long serialVersionUID = 1L;

        public MessageSourceException(String msg) {
            super(msg);
        }
    }

    /**
     * Checks whether or not the message source is valid for the specified message receiver. The message source is
     * implicitly determined by the session's identity. If no message source has been specified (via the
     * {@link MessageSources} annotation), then any source is allowed.
     *
     * @param session - The session over which the message to pass off to the desired receiver
     * @param receiver - The receiving function
     * @throws MessageSourceException - if the message source is invalid
     */
    void checkMessageSource(Session session, Method receiver) throws MessageSourceException;

    /**
     * Loads in allowed message sources for the specified receiver
     *
     * @param receiver - The receiver 
     */
    void loadSourcesForReceiver(Method receiver);
}
