/*
 * Response that carries the same MessageId enum as SimpleRequestMessage alongside the inherited
 * response base state. fromObject copies the base state first and then the id.
 */
package com.ixlatra.service.ui.message;

public class SimpleResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 3424419537009045112L;

    private SimpleRequestMessage.MessageId messageId;

    public SimpleResponseMessage() {
    }

    /**
     * Passing null is allowed and simply leaves the id unset.
     */
    public SimpleResponseMessage(SimpleRequestMessage.MessageId id) {
        this.messageId = id;
    }

    public SimpleRequestMessage.MessageId getMessageId() {
        return messageId;
    }

    @Override
    public void fromObject(Object o) {
        // The base response state is copied before the id; a non-SimpleResponseMessage argument
        // fails at the cast with ClassCastException.
        super.fromObject(o);

        SimpleResponseMessage msg = (SimpleResponseMessage) o;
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
