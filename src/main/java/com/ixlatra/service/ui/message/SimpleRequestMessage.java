/*
 * Request that carries one enum value naming the wanted action, so a single message class covers
 * several operations. fromObject copies that value from another instance of this class. toString
 * prints the class name, the hash code and the value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class SimpleRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 6288646613145714361L;

    /**
     * Closed set of action kinds. Adding a constant extends what this request can express without
     * adding a new message class.
     */
    public enum MessageId {
        TWITTER_NOTIFY_FOLLOWERS, CHANGE_ARCHIVE_PASSWORD, CREATE_ARCHIVE_PASSWORD, CHANGE_ARCHIVE_QUESTION, RESET_ARCHIVE_PASSWORD
    };

    private MessageId messageId;

    /**
     * The no-arg constructor leaves messageId null; getMessageId then returns null and toString
     * prints "null".
     */
    public SimpleRequestMessage() {
    }

    public SimpleRequestMessage(MessageId id) {
        this.messageId = id;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    @Override
    public void fromObject(Object o) {
        SimpleRequestMessage msg = (SimpleRequestMessage) o;
        messageId = msg.messageId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@").append(hashCode()).append("[");
        builder.append(messageId);
        builder.append("]");
        return builder.toString();
    }
}
