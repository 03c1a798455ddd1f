/*
 * Background work tied to one session. It counts as valid only while that session is open, is
 * identified by the session id, and always reports priority zero.
 */
package com.renrilin.messaging;

import com.renrilin.queue.ABackgroundWork;

public abstract class ASessionWork extends ABackgroundWork {

    protected final Session session;

    public ASessionWork(String workName, Session session) {
        super(workName);
        this.session = session;
    }

    @Override
    public boolean isValid() {
        boolean closed = session.isClosed();
        return !closed;
    }

    @Override
    public String getId() {
        // use session id so we can identify
        return String.valueOf(session.getSessionId());
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
