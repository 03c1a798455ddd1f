/*
 * Response counterpart of the simple request, holding a MessageId from the request's enum.
 */
package com.ixlatra.common.cpc.message;

public class CPCSimpleResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 6769301358128146310L;

    private CPCSimpleRequestMessage.MessageId messageId;

    /**
     * Leaves messageId null until set by fromObject.
     */
    public CPCSimpleResponseMessage() {
    }

    public CPCSimpleResponseMessage(CPCSimpleRequestMessage.MessageId id) {
        this.messageId = id;
    }

    /**
     * @return the messageId
     */
    public CPCSimpleRequestMessage.MessageId getMessageId() {
        return this.messageId;
    }

    @Override
    public void fromObject(Object o) {
        // Inherited response state is copied before messageId; a source of another type throws
        // ClassCastException.
        super.fromObject(o);
        CPCSimpleResponseMessage msg = (CPCSimpleResponseMessage) o;
        this.messageId = msg.messageId;
    }

    @Override
    public long getRemoteId() {
        return CPCSimpleResponseMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        // Overrides the base toString, so only messageId appears, not the session or errors.
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[messageId=");
        builder.append(this.messageId);
        builder.append("]");
        return builder.toString();
    }

}
