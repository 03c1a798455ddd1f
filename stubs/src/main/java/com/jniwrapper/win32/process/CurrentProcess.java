/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.process;

/**
 * This process, as Windows schedules it; changing that needs native code.
 */
public class CurrentProcess {

    public void setPriorityBoost(boolean boost) {
        throw new UnsatisfiedLinkError("Windows process calls are not available on this system");
    }

    public void setPriorityClass(long priorityClass) {
        throw new UnsatisfiedLinkError("Windows process calls are not available on this system");
    }
}
