/*
 * Carries one batch of file versions for a backup query in encrypted form and decrypts it on
 * demand. The constructor stores the secure set as its serialized parts, getSecureFileVersionSet
 * rebuilds a secure set from those parts, and decrypt turns it into a plain FileVersionSet with
 * the data key's backup ciphers. setHiddenFileIds reads the decrypted set, so decrypt must run
 * first. toJson leaves the encrypted parts out.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.OsPatternList;
import com.google.common.collect.Sets;

import java.util.Set;

public abstract class ASecureFileVersionsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -8721604573992870313L;
    /**
     * Decrypted versions; null until decrypt runs or fromObject copies a set from another message.
     */
    private FileVersionSet set;
    private Object[] secureSet;
    /**
     * Set only by the constructor or fromObject; it is returned unchanged by getBatchNextFileId.
     */
    private FileId batchNextFileId;
    private Set<FileId> hiddenFileIds;

    public ASecureFileVersionsResultMessage() {
        super();
    }

    public ASecureFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet set,
            FileId batchNextFileId) {
        super(backupQueryData);
        this.secureSet = set.toBytes(true);
        this.batchNextFileId = batchNextFileId;
    }

    public void decrypt(DataKey key) throws CryptoException {
        this.set = getSecureFileVersionSet().toFileVersionSet(key.getBackupCiphers());
    }

    public FileVersionSet getFileVersionSet() {
        return this.set;
    }

    public void setHiddenFileIds(OsPatternList hiddenPatternList) {
        // A new set on each call, so the result reflects only the latest pattern list.
        this.hiddenFileIds = Sets.newHashSet();
        FileVersionSet fileVersionSet = this.set;
        for (FileVersion fv : fileVersionSet.getFileVersions()) {
            BackupFile backupFile = fv.getBackupFile();
            String path = backupFile.getSourcePath();
            // A match on the source path marks the file as hidden, and its FileId is collected.
            boolean included = hiddenPatternList.match(path);
            if (included) {
                this.hiddenFileIds.add(backupFile.getFileId());
            }
        }
    }

    public SecureFileVersionSet getSecureFileVersionSet() {
        // A new object on each call, built from the stored parts.
        return new SecureFileVersionSet(this.secureSet);
    }

    public FileId getBatchNextFileId() {
        return this.batchNextFileId;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        ASecureFileVersionsResultMessage msg = (ASecureFileVersionsResultMessage) o;
        this.secureSet = msg.secureSet;
        this.set = msg.set;
        this.batchNextFileId = msg.batchNextFileId;
    }

    @Override
    public String toJson() {
        // Only the secureSet field is left out of the JSON built from this object.
        return new RestJsonBuilder().excludeFields("secureSet").create().toJson(this);
    }
}
