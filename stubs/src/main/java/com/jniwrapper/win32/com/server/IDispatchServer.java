/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.IID;

/**
 * A Java object served to native callers through IDispatch, by the names of its methods.
 */
public class IDispatchServer implements IDispatch {

    private Class<?> methodsInterface;

    public IDispatchServer(CoClassMetaInfo classMetaInfo) {
    }

    /**
     * Names the interface whose methods callers may call.
     */
    protected void registerMethods(Class<?> methodsInterface) {
        this.methodsInterface = methodsInterface;
    }

    public void queryInterface(IID iid, IUnknown result) throws ComException {
        throw new UnsatisfiedLinkError("COM is not available on this system");
    }
}
