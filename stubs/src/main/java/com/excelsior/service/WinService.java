/*
 * Stand-in for the Windows service host's base class, which no registry serves. The host program
 * starts a subclass as a Windows service and calls these methods; there is no such host here, so
 * nothing starts it, and the event log is stood in for by the standard streams.
 */
package com.excelsior.service;

public abstract class WinService {

    private String[] args = new String[0];

    protected abstract boolean init();

    protected abstract void run();

    protected abstract void stop();

    protected abstract void shutdown();

    /**
     * The arguments the service was started with.
     */
    protected String[] getArgs() {
        return args;
    }

    protected void logInfoEvent(String message) {
        System.out.println(message);
    }

    protected void logErrorEvent(String message) {
        System.err.println(message);
    }
}
