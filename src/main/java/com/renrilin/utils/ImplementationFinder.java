/*
 * Gathers the concrete classes assignable to a given type. It takes the subtypes found by the
 * inherited reflections field, adds the type itself, and then removes every interface and abstract
 * class. The constructor rejects a null type up front.
 */
package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImplementationFinder<T> extends ClassFinder<T> {
    protected Class<T> interfaceClass = null;

    public ImplementationFinder(Class<T> interfaceClass) {
        super();
        if (null == interfaceClass)
        {
            throw new DebugRuntimeException("Invalid parameter; interfaceClass is null");
        }

        this.interfaceClass = interfaceClass;
    }

    @Override
    public Set<Class<? extends T>> getClasses() {
        Set<Class<? extends T>> classes = new HashSet<Class<? extends T>>();
        
        classes.addAll(reflections.getSubTypesOf(interfaceClass));
        
        // The type itself is added so that a concrete class passed in is returned as well; if it
        // is an interface or abstract, the loop below drops it.
        classes.add(interfaceClass);

        // Ensure that none of the classes are interface or abstract classes.
        for (Iterator<?> it = classes.iterator(); it.hasNext();) {
            Class<?> clazz = (Class<?>) it.next();
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                it.remove();
            }
        }

        return classes;
    }
}
