/*
 * Adds a file or directory to the system class loader's search path at runtime and logs that
 * loader's URLs. addFile reaches URLClassLoader's protected addURL reflectively on the system
 * loader. logURLs prints the loader's URLs when it is a URLClassLoader and otherwise the
 * java.class.path property.
 */
package com.renrilin.lang;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.logging.log4j.Level;

/**
 * Helps ugly class path hacking.
 */
public class ClassPathHacker {

    private static final Logger log = LoggerFactory.getLogger(ClassPathHacker.class);

    /**
     * Parameter types used to look up addURL(URL) by reflection.
     */
    private static final Class<?>[] parameters = new Class[] {URL.class};

    public static void addFile(final File f) {
        try {
            final URL url = f.toURI().toURL();
            // A system loader that is not a URLClassLoader throws ClassCastException here, which
            // the catch below wraps.
            final URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
            // addURL is protected, so open it reflectively
            final Method method = URLClassLoader.class.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader, new Object[] {url});
            // Logs the loader's full URL list at info level after each addition.
            log.info(Arrays.toString(sysloader.getURLs()));
        } catch (Throwable t) {
            // Every failure, checked or not, comes back as a RuntimeException naming the file,
            // with the cause kept.
            throw new RuntimeException("Exception adding file to classpath! file=" + f + ", " + t, t);
        }
    }

    /**
     * Logs at the caller's chosen level; nothing is changed.
     */
    public static void logURLs(final Level lvl) {
        // On Java 9 and later the system loader is not a URLClassLoader; its URLs are the class path.
        final ClassLoader loader = ClassLoader.getSystemClassLoader();
        final String urls = loader instanceof URLClassLoader
                ? Arrays.toString(((URLClassLoader) loader).getURLs()) : System.getProperty("java.class.path");
        log.log(lvl, "SystemClassLoader URLs: " + urls);
    }
}
