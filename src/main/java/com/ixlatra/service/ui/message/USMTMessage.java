/*
 * A service response that carries one text and is also sent as a web-socket event. fromObject
 * copies only that text and does not call super.fromObject, so no base response fields are copied,
 * unlike UpdateConfigResponseMessage. toString prints the text inside brackets.
 */
package com.ixlatra.service.ui.message;

public class USMTMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = 1086473261286923971L;
    private String message;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public USMTMessage() {
        super();
    }

    public USMTMessage(String message) {
        super();
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fromObject(Object o) {
        USMTMessage msg = (USMTMessage) o;
        this.message = msg.message;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("USMTMessage").append("[");
        sb.append("message=").append(message);
        sb.append("]");
        return sb.toString();
    }

}
