/*
 * Base for service responses that collect errors as a set of CPErrors.Error values, where an empty
 * set means success. The add methods return this so calls can be chained. It is also an event
 * whose source the caller sets; the source is transient, so it is not serialized. fromObject
 * copies only the errors.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.event.IEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractServiceResponseMessage extends JsonResponseMessage implements IServiceMessage, IEvent, IServiceResponseMessage {

    private static final long serialVersionUID = 795107899307545395L;

    /**
     * A HashSet, so adding an error equal to one already held keeps a single entry.
     */
    private Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
    private transient Object source;

    @Override
    public boolean isSuccess() {
        // Null is treated like an empty set, so a message whose copied errors are null still
        // counts as successful.
        return errors == null || errors.size() == 0;
    }

    public IServiceResponseMessage addErrors(Enum... errors) {
        for (Enum e : errors) {
            this.errors.add(new CPErrors.Error(e));
        }
        return this;
    }

    @Override
    public IServiceResponseMessage addError(Enum error, String... params) {
        CPErrors.Error errorObj = new CPErrors.Error(error, params);
        this.errors.add(errorObj);
        return this;
    }

    @Override
    public IServiceResponseMessage addError(CPErrors.Error error) {
        this.errors.add(error);
        return this;
    }

    public void clearErrors() {
        this.errors.clear();
    }

    @Override
    public boolean isError(Enum e) {
        // Builds an Error from the enum alone, so the match depends on how Error defines equality;
        // getError compares ids instead.
        return this.errors.contains(new CPErrors.Error(e));
    }

    public CPErrors.Error getError(Enum e) {
        for (CPErrors.Error error : this.errors) {
            if (error.getId().equals(e)) {
                return error;
            }
        }
        return null;
    }

    public List<CPErrors.Error> getErrors() {
        // Returns a copy in set iteration order, so changes to the list do not touch this message.
        return new ArrayList<CPErrors.Error>(this.errors);
    }

    public CPErrors.Error getFirstError() {
        return this.errors.iterator().next();
    }

    public void setSource(Object source) {
        this.source = source;
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        AbstractServiceResponseMessage msg = (AbstractServiceResponseMessage) o;
        // Shares the other message's set rather than copying it.
        errors = msg.errors;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // Records whether a part has been written, so a comma goes only between parts.
        boolean var = false;
        if (getSession() != null) {
            var = true;
            buffer.append("session=").append(getSession().getSessionId());
        }
        if (!isSuccess()) {
            if (var) {
                buffer.append(", ");
            }
            var = true;
            buffer.append("errors=").append(errors);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
