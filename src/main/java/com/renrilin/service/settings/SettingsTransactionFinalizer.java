package com.renrilin.service.settings;

/**
 * An interface type that gets used in the end call of a transactional block.
 */
public interface SettingsTransactionFinalizer {
    /**
     * Called by the transaction when the block is exiting.
     */
    public void endTransaction();

}
