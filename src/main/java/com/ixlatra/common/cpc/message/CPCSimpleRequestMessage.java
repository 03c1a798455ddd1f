/*
 * Request identified only by a MessageId constant, instead of by a dedicated class for each
 * action.
 */
package com.ixlatra.common.cpc.message;

public class CPCSimpleRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -1924990586141774384L;

    /**
     * Holds one constant. The response class reuses this enum, so a request and its response name
     * the same id.
     */
    public static enum MessageId {
        TWITTER_NOTIFY_FOLLOWERS;
    }

    private MessageId messageId;

    public CPCSimpleRequestMessage() {
    }

    public CPCSimpleRequestMessage(MessageId id) {
        this.messageId = id;
    }

    /**
     * @return the messageId
     */
    public MessageId getMessageId() {
        return this.messageId;
    }

    @Override
    public void fromObject(Object o) {
        // Copies only messageId; a source of another type throws ClassCastException.
        CPCSimpleRequestMessage msg = (CPCSimpleRequestMessage) o;
        this.messageId = msg.messageId;
    }

    @Override
    public long getRemoteId() {
        return CPCSimpleRequestMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[");
        // A default-built instance prints "[null]" after the class name and hash.
        builder.append(this.messageId);
        builder.append("]");
        return builder.toString();
    }

}
