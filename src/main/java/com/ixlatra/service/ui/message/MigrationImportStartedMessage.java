package com.ixlatra.service.ui.message;

/**
 * Tells the UIs that the import of migrated user settings has started.
 */
public class MigrationImportStartedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -2731690717930437106L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
