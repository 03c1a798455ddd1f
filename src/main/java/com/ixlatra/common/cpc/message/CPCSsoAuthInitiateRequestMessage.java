/*
 * A CPC request carrying a single register flag, which is set through the constructor or setter
 * and copied by fromObject.
 */
package com.ixlatra.common.cpc.message;

public class CPCSsoAuthInitiateRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -6042209703932735420L;

    private boolean register;

    public CPCSsoAuthInitiateRequestMessage() {
        super();
    }

    public CPCSsoAuthInitiateRequestMessage(boolean register) {
        // Runs the no-argument constructor first, so the superclass setup happens before the flag
        // is set.
        this();
        this.register = register;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    @Override
    public long getRemoteId() {
        return -6042209703932735420L;
    }

    @Override
    public void fromObject(Object o) {
        // Copies only the register flag; an argument of another type throws ClassCastException.
        CPCSsoAuthInitiateRequestMessage msg = (CPCSsoAuthInitiateRequestMessage) o;
        this.register = msg.register;
    }

}
