/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.service;

import com.jniwrapper.util.EnumItem;

/**
 * A Windows service opened through ServiceManager, which cannot be done here.
 */
public class Service {

    private Service() {
    }

    public CurrentState getCurrentState() {
        throw new UnsatisfiedLinkError("Windows service calls are not available on this system");
    }

    public void start() {
        throw new UnsatisfiedLinkError("Windows service calls are not available on this system");
    }

    public void stop() {
        throw new UnsatisfiedLinkError("Windows service calls are not available on this system");
    }

    public void waitState(CurrentState state) {
        throw new UnsatisfiedLinkError("Windows service calls are not available on this system");
    }

    public boolean close() {
        throw new UnsatisfiedLinkError("Windows service calls are not available on this system");
    }

    /**
     * The state a service is in.
     */
    public static class CurrentState extends EnumItem {
        public static final CurrentState STOPPED = new CurrentState(1, "STOPPED");
        public static final CurrentState RUNNING = new CurrentState(4, "RUNNING");

        private CurrentState(int value, String name) {
            super(value, name);
        }
    }
}
