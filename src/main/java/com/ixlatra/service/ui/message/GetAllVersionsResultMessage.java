/*
 * Carries a version set back for a backup query. It travels in flattened form and is rebuilt only
 * when it is first read. The constructor and fromObject set only the flattened array.
 * getVersionSet builds and caches the VersionSet on first use, and toJson calls it so the JSON
 * holds the rebuilt set instead of the array.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class GetAllVersionsResultMessage extends ABackupQueryMessage implements IHttpMessage {

    static private final long serialVersionUID = 1370432116537671044L;

    private VersionSet versionSet = null;
    /**
     * Wire form of the version set, produced by VersionSet.toBytes.
     */
    private Object[] flattened;

    public GetAllVersionsResultMessage() {

    }

    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
        super(backupQueryData);
        // Only the flattened form is kept, so even the sender reads its versions back through
        // getVersionSet.
        this.flattened = versionSet.toBytes();
    }

    public VersionSet getVersionSet() {
        // Built once and cached; later calls return the same object even if flattened is replaced
        // by fromObject.
        if (this.versionSet == null) {
            this.versionSet = new VersionSet(this.flattened);
            this.versionSet.getVersions();
        }
        return this.versionSet;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object object) {
        super.fromObject(object);
        final GetAllVersionsResultMessage msg = (GetAllVersionsResultMessage) object;
        // Only the flattened array is copied; the version set is rebuilt from it on the first
        // getVersionSet call.
        this.flattened = msg.flattened;
    }

    @Override
    public String toJson() {
        getVersionSet(); // convert flattened back to version set before converting to json output
        // The flattened array and the query data are left out of the JSON, so only the rebuilt
        // version set and the remaining fields appear.
        return new RestJsonBuilder().excludeFields("flattened", "backupQueryData").create().toJson(this);
    }

}
