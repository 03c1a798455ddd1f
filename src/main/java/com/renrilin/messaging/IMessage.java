package com.renrilin.messaging;

import java.io.Serializable;

/**
 * Super simple interface any message must support to be used in a Session.
 */
public interface IMessage extends Serializable {

    /**
     * Interface fields are implicitly static final, so this is not the serialVersionUID of
     * implementing classes.
     */
    public long serialVersionUID = -3222601530960049725L;

    public long getRemoteId();

    public Session getSession();

    public void setSession(Session s);

    public byte[] toBytes();

    public void fromBytes(byte[] b);

    public int length();

    /**
     * Returns the actual messages class. Helpful if you have unwrapped the message from a proxy message (for e.g.
     * PeerMessage) and want to see the actual messages class.
     */
    public Class<?> getActualMessageClass();
}
