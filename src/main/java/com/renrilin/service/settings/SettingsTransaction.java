package com.renrilin.service.settings;

/**
 * A class to be accepted by the try-with-resources block. Its close method throws no checked exception.
 */
public class SettingsTransaction implements AutoCloseable {
    private final SettingsTransactionFinalizer finalizer;

    public SettingsTransaction(SettingsTransactionFinalizer storage) {
        this.finalizer = storage;
    }

    /**
     * Release the transactional lock on the settings modifications.
     */
    @Override
    public void close() {
        // Each transaction must be closed exactly once; closing twice unlocks twice and throws
        // once the lock is no longer held.
        this.finalizer.endTransaction();
    }

}
