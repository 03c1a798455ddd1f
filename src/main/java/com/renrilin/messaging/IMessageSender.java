package com.renrilin.messaging;

/**
 * Provides messaging capability through a simple interface.
 */
public interface IMessageSender extends IMessageIO {

    /**
     * Declares MessagingClosed apart from MessageException so callers can catch a closed sender
     * separately.
     */
    public void sendMessage(IMessage message) throws MessagingClosed, MessageException;

    public void close();

    public boolean isClosed();
}
