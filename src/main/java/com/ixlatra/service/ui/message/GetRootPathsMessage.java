/*
 * Request for the root paths of a backup set under the given PathSelectionRules, answered with
 * GetRootPathsResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.io.path.PathSelectionRules;

@ResponseType(GetRootPathsResponseMessage.class)
public class GetRootPathsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 8010978701546506625L;

    /**
     * The id is a boxed Long, so it may be null, and the no-arg constructor leaves both fields
     * null.
     */
    private Long backupSetId;
    private PathSelectionRules rules;

    public GetRootPathsMessage() {
    }

    public GetRootPathsMessage(final Long backupSetId, final PathSelectionRules rules) {
        this.backupSetId = backupSetId;
        this.rules = rules;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    @Override
    public void fromObject(final Object o) {
        // Copies both references from o, and this cast throws ClassCastException if o is another
        // type.
        GetRootPathsMessage msg = (GetRootPathsMessage) o;
        backupSetId = msg.backupSetId;
        rules = msg.rules;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
