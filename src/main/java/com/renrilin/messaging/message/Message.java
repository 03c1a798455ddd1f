/*
 * Abstract base for messages. It holds the Session the message belongs to in a transient field and
 * gives default serialization through TinySerializer, which many subclasses replace with their own
 * byte formats. reply sends another message back over that session after checking that it exists
 * and is open. Serialization failures are logged, not thrown, so callers may get null bytes or a
 * partly filled message.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.TinySerializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.net.InvalidPortException;

public abstract class Message implements IMessage {
    private static final long serialVersionUID = 3413645989100861846L;

    private static final Logger log = LoggerFactory.getLogger(Message.class);

    // ################################################################################
    // Variables
    // ################################################################################

    private transient Session session;

    // ################################################################################
    // Constructor
    // ################################################################################

    public Message() {
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Sends through the session set by setSession; throws MessageException when none was set or it
     * is closed.
     */
    public void reply(IMessage reply) throws MessageException {
        Session s = getSession();
        if (s == null) {
            throw new MessageException("Session is null"); //$NON-NLS-1$
        }
        if (s.isClosed()) {
            throw new MessageException("Session closed"); //$NON-NLS-1$
        }
        s.sendMessage(reply);
    }

    @Override
    public byte[] toBytes() {
        try {
            // On any exception this logs at info level and returns null, so callers must handle a
            // null result.
            return TinySerializer.toByteArray(this);
        } catch (Exception e) {
            log.info("Exception in toBytes() in {}, {}", this, e.getMessage(), e); //$NON-NLS-1$
            return null;
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            // Fills this instance in place; failures are logged and swallowed, leaving fields
            // unchanged or only partly set.
            TinySerializer.fromByteArray(this, bytes);
        } catch (InvalidPortException e) {
            // InvalidPortException is caught first so it is logged with its message only, without
            // the stack trace the general handler prints.
            log.warn("Invalid port error while deserializing, see PL-31028. err={}", e.getMessage());  //$NON-NLS-1$
        } catch (Exception e) {
            log.warn("Exception in fromBytes() in {}, {}", this, e.getMessage(), e); //$NON-NLS-1$
        }
    }

    @Override
    public int length() {
        // 0 indicates use the default
        return 0;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("["); //$NON-NLS-1$
        // The session id appears only when a session is set, giving e.g. "Foo[] " for a message
        // without one.
        if (this.session != null) {
            buffer.append(session.getSessionId());
        }
        buffer.append("] "); //$NON-NLS-1$
        return buffer.toString();
    }

    /**
     * Default implementation is just the class of this instance, but other implementations may return a different class than
     * 'this'.
     */
    @Override
    public Class<?> getActualMessageClass() {
        return this.getClass();
    }
}
