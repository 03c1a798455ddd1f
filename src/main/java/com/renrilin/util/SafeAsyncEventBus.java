package com.renrilin.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import java.util.concurrent.Executor;

/**
 * An asynchronous event bus whose subscriber exceptions go to our log, and on which unregistering
 * an object that is not registered is harmless, so shutdown paths may unregister freely.
 */
public class SafeAsyncEventBus extends AsyncEventBus {
    private static final Logger log = LoggerFactory.getLogger(SafeAsyncEventBus.class);

    public SafeAsyncEventBus(Executor executor) {
        super(executor, new SubscriberExceptionHandler() {
            @Override
            public void handleException(Throwable exception, SubscriberExceptionContext context) {
                log.warn("Exception dispatching event={} to subscriber={}, method={}", context.getEvent(),
                        context.getSubscriber(), context.getSubscriberMethod(), exception);
            }
        });
    }

    @Override
    public void unregister(Object object) {
        try {
            super.unregister(object);
        } catch (IllegalArgumentException e) {
            log.debug("Not registered, object={}", object);
        }
    }
}
