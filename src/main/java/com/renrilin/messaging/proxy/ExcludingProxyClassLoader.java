package com.renrilin.messaging.proxy;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This is class loader that will allow you to intentionally exclude the loading of a class(or classes).
 * Useful when you need a class to do something that you have a lib for but there are some
 * classes that just break or act strangely.
 */
public class ExcludingProxyClassLoader extends ClassLoader {

    private static final Logger log = LoggerFactory.getLogger(ExcludingProxyClassLoader.class);

    private List<String> excludedClassNames = new ArrayList<String>();

    public ExcludingProxyClassLoader(ClassLoader loader) {
        super(loader);
    }

    /**
     * Adds a fully qualified class name to exclude from loading.
     * 
     * @param fqClassName the fully qualified name of the class to exclude
     */
    public void addExcludedClassName(String fqClassName) {
        excludedClassNames.add(fqClassName);
    }

    /**
     * Both overloads check the exclusion list, so exclusions apply whichever entry point a caller
     * uses. Names must match exactly as fully qualified names.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (excludedClassNames.contains(name)) {
            log.warn("Attempted to load excluded class:" + name);
            throw new ClassNotFoundException(name + " has been intentionlly excluded from this classloader");
        }
        return super.loadClass(name, resolve);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        if (excludedClassNames.contains(name)) {
            log.warn("Attempted to load excluded class:" + name);
            throw new ClassNotFoundException(name + " has been intentionlly excluded from this classloader");
        }
        return super.loadClass(name);
    }

}
