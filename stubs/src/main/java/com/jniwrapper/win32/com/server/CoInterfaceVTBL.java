/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The virtual table of a COM interface that Java code serves: one callback a slot, in order.
 */
public class CoInterfaceVTBL {

    private final List<VirtualMethodCallback> members = new ArrayList<VirtualMethodCallback>();

    public CoInterfaceVTBL(CoClassMetaInfo classMetaInfo) {
    }

    /**
     * Appends the callbacks after the slots already added.
     */
    protected void addMembers(VirtualMethodCallback[] callbacks) {
        members.addAll(Arrays.asList(callbacks));
    }

    /**
     * A slot that calls the Java method of that name with native arguments of the given types.
     */
    public static class VirtualMethodCallback {

        public VirtualMethodCallback(CoInterfaceVTBL vtbl, String methodName, Parameter returnValue, Parameter[] parameters) {
        }

        /**
         * The argument at returnValueIndex is an out pointer that receives the method's result.
         */
        public VirtualMethodCallback(CoInterfaceVTBL vtbl, String methodName, Parameter returnValue, Parameter[] parameters,
                int returnValueIndex) {
            this(vtbl, methodName, returnValue, parameters);
        }
    }
}
