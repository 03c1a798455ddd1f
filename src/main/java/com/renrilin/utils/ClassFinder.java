package com.renrilin.utils;

import java.util.Set;

import org.reflections.Reflections;

/**
 * Finds classes of the application by scanning its packages on the class path; subclasses choose
 * which classes through the reflections index.
 */
public abstract class ClassFinder<T> {

    private static final String[] PACKAGES = { "com.renrilin", "com.ixlatra" };

    protected final Reflections reflections;

    public ClassFinder() {
        this.reflections = new Reflections((Object[]) PACKAGES);
    }

    public abstract Set<Class<? extends T>> getClasses();
}
