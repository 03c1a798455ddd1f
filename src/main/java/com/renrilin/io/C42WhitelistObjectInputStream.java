/*
 * Deserializes objects but refuses any class whose name is not on a fixed allow list. resolveClass
 * runs isOk on each class name the stream describes and throws InvalidClassException before the
 * superclass resolves a class that is not allowed. getWhitelist exposes the same nine entries for
 * inspection.
 */
package com.renrilin.io;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.List;

public class C42WhitelistObjectInputStream extends ObjectInputStream {

    /**
     * Array class names begin with a bracket, for example "[I" for an int array, so this prefix
     * lets every array class name through the check.
     */
    private static final String WHITELIST_ARRAY = "[";
    private static final String WHITELIST_PACKAGES_1 = "com.renrilin";
    private static final String WHITELIST_PACKAGES_2 = "com.ixlatra";
    private static final String WHITELIST_PACKAGES_3 = "java.lang";
    private static final String WHITELIST_PACKAGES_4 = "java.util";
    private static final String WHITELIST_PACKAGES_5 = "com.google.common.collect";
    private static final String WHITELIST_PACKAGES_6 = "com.google.inject.internal";

    /**
     * These two names must match exactly, unlike the package prefixes above, so nested classes or
     * subclasses of them are not admitted.
     */
    private static final String WHITELIST_CLASSES_1 = "java.io.File";
    private static final String WHITELIST_CLASSES_2 = "sun.util.calendar.ZoneInfo";

    public C42WhitelistObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected final Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

        // The check comes before super.resolveClass, so a rejected class is never looked up or
        // loaded.
        if (!isOk(desc.getName())) {
            throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
        }

        return super.resolveClass(desc);
    }

    private boolean isOk(String name) {
        return name.startsWith(WHITELIST_ARRAY) || 
               name.startsWith(WHITELIST_PACKAGES_1) ||
               name.startsWith(WHITELIST_PACKAGES_2) ||
               name.startsWith(WHITELIST_PACKAGES_3) ||
               name.startsWith(WHITELIST_PACKAGES_4) ||
               name.startsWith(WHITELIST_PACKAGES_5) ||
               name.startsWith(WHITELIST_PACKAGES_6) ||
               name.equals(WHITELIST_CLASSES_1) ||
               name.equals(WHITELIST_CLASSES_2);
    }

    @VisibleForTesting
    public static List<String> getWhitelist() {
        // This list is built separately from the constants that isOk checks, so an entry added to
        // isOk must also be added here to keep the two in step.
        return ImmutableList.of(
                WHITELIST_ARRAY,
                WHITELIST_PACKAGES_1,
                WHITELIST_PACKAGES_2,
                WHITELIST_PACKAGES_3,
                WHITELIST_PACKAGES_4,
                WHITELIST_PACKAGES_5,
                WHITELIST_PACKAGES_6,
                WHITELIST_CLASSES_1,
                WHITELIST_CLASSES_2);
    }
}
