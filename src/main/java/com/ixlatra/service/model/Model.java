/*
 * Base class that gives subclasses observer registration and change notification. The observer
 * list is transient, so serialization drops it; it is recreated empty on first access.
 * notifyObservers calls each observer on the caller's thread, passing the model.
 */
package com.ixlatra.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class Model implements Serializable {

    private static final long serialVersionUID = 4777416727604151872L;

    private transient Collection<IModelObserver> observers;

    public void addObserver(final IModelObserver observer) {
        getObservers().add(observer);
    }

    public void removeObserver(final IModelObserver observer) {
        getObservers().remove(observer);
    }

    public void notifyObservers() {
        for (IModelObserver observer : getObservers()) {
            observer.modelChanged(this);
        }
    }

    private Collection<IModelObserver> getObservers() {
        if (this.observers == null) { // can get serialized down so need to check
            this.observers = Collections.synchronizedList(new ArrayList<IModelObserver>());
        }
        return this.observers;
    }
}
