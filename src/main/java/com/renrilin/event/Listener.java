package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The design is a standard visitor pattern, except that instead of an interface
 * and an implementation of the interface for each event, a single class
 * listener is used to handle any events, and it uses reflection to perform the
 * method invocation.
 * 
 * Reflection call overhead is reduced by caching method definitions as they are
 * found for each event type. Access to the cache is synchronized.
 */
public class Listener implements IListener {

    /**
     * Sends an event to the matching handle method on the target object.
     */
    private static final Logger log = LoggerFactory.getLogger(Listener.class);

    /**
     * An instance field, not static; it prefixes the simple event class name, e.g. a FooEvent
     * looks for handleFooEvent.
     */
    public final String METHOD_PREFIX = "handle";

    private final Object target;
    private final HashMap<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

    public Listener(Object target) {
        this.target = target;
    }

    /**
     * An exception thrown by the handler comes back wrapped in a RuntimeException; an event with
     * no matching method is only logged.
     */
    public void handleEvent(IEvent event) {
        Method method = findMethod(event.getClass());

        if (method != null) {
            try {
                method.invoke(target, event);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            log.debug("No handle found for event {} on target {}", event, target);
        }
    }

    /**
     * The cache lock is not held during the reflective lookup, so two threads may both look up the
     * same type; both reach the same result.
     */
    private final Method findMethod(Class<?> paramType) {
        Method targetMethod = null;
        synchronized (this) {
            targetMethod = methodCache.get(paramType);
        }

        if (targetMethod == null) {
            Class<?> currentEvent = paramType;
            // Walks up the event's class chain, trying handleEvent(type) first and then
            // handle<SimpleName>(type) at each level; the first match wins.
            while (targetMethod == null && !currentEvent.equals(Object.class)) {
                String methodName = "handleEvent";

                // first try default method name for all events
                try {
                    // getMethod finds public methods only, inherited ones included.
                    targetMethod = target.getClass().getMethod(methodName, currentEvent);
                    continue;
                } catch (NoSuchMethodException e) {
                    // no default method set
                }

                try {
                    // now try a method name specific to the event

                    // first get simple name of event
                    String eventName = currentEvent.getName();
                    
                    // remove any outer class pieces since event may be a inner class
                    int pos = eventName.lastIndexOf('$');
                    // Keeps only the part after the last '$', so Outer$Inner becomes Inner; pos >
                    // 0 leaves a name that starts with '$' unchanged.
                    if (pos > 0){
                        eventName = eventName.substring(pos+1);
                    }
                            
                    methodName = METHOD_PREFIX + eventName.substring(eventName.lastIndexOf('.') + 1);
                    targetMethod = target.getClass().getMethod(methodName, currentEvent);
                    continue;
                } catch (NoSuchMethodException e) {
                    // no method for the current event class
                }

                // if currentEvent is not found search up the inheritance chain
                currentEvent = currentEvent.getSuperclass();

            } // end of loop

            // cache the targetMethod for paramType. This targetMethod could be
            // null
            synchronized (this) {
                // A null result is cached too, but get() cannot tell it from an absent entry, so a
                // type with no handler is looked up again on each event.
                methodCache.put(paramType, targetMethod);
            }
        }

        return targetMethod;
    }

    @Override
    public String toString() {
        return super.toString() + ": target=" + target;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the target, so two Listeners wrapping the same object count as
        // one; a null target is never equal, not even to itself.
        if (o instanceof Listener) {
            Listener l = (Listener) o;

            if (target != null && l.target != null) {
                return target.equals(l.target);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (target == null) ? super.hashCode() : target.hashCode();
    }

}
