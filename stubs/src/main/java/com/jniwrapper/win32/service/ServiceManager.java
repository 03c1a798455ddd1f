/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.service;

/**
 * The Windows service control manager, which needs native code.
 */
public class ServiceManager {

    public Service open(String serviceName) {
        throw new UnsatisfiedLinkError("Windows service calls are not available on this system");
    }
}
