/*
 * Result batch for a file version search; it adds a done flag to the secure file version data held
 * by ASecureFileVersionsResultMessage and is handled by SearchFileVersionsResultMessageHandler.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.SearchFileVersionsResultMessageHandler;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

@ResponseMessageHandler(SearchFileVersionsResultMessageHandler.class)
public class SearchFileVersionsResultMessage extends ASecureFileVersionsResultMessage implements IHttpMessage {
    private static final long serialVersionUID = -6923408905415575220L;

    /**
     * The flag is false on a default-constructed message until fromObject copies a value in.
     */
    private boolean done;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet secureFileVersionSet, boolean done) {
        // This constructor always passes null as the third base argument.
        super(backupQueryData, secureFileVersionSet, null);
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        SearchFileVersionsResultMessage msg= (SearchFileVersionsResultMessage) o;
        // super.fromObject copies the base data first.
        this.done=msg.done;
    }
}
