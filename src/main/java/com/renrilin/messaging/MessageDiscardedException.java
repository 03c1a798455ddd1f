package com.renrilin.messaging;

/**
 * Thrown by messaging code to indicate that a message is being discarded either on the sending or receiving end.
 */
public class MessageDiscardedException extends MessageException {

    private static final long serialVersionUID = -6106702385946168861L;

    /**
     * Carries only the discarded length; the exception is built with MessageException's
     * no-argument constructor.
     */
    private final int length;

    public MessageDiscardedException(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

}
