package com.renrilin.io;

/**
 * Ignores job changes and never interrupts a copy.
 */
public class NullFileCopierWatcher implements IFileCopierWatcher {

    @Override
    public void notify(CopyJob job) {
    }

    @Override
    public void save() {
    }

    @Override
    public boolean isInterrupted() {
        return false;
    }
}
