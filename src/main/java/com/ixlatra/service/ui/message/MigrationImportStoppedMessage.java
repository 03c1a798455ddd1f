package com.ixlatra.service.ui.message;

/**
 * Tells the UIs that the import of migrated user settings has ended; an error marks a failure.
 */
public class MigrationImportStoppedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6318207429658451871L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
