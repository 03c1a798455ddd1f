/*
 * Requests one page of the child paths under a parent path within a backup set, filtered by path
 * selection rules, and declares GetChildrenPathsResultMessage as the reply type. The page is set
 * by a start index and a batch size. The constructor and fromObject set the same five fields, and
 * toString reports the paging values for logs.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;

@ResponseType(GetChildrenPathsResultMessage.class)
public class GetChildrenPathsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    static private final long serialVersionUID = -1781139041709602860L;

    private long backupSetId;
    private PathSelectionRules rules;
    /**
     * Position of the first child in the requested page.
     */
    private int startIndex;
    /**
     * Largest number of children requested in one page.
     */
    private int batchSize;
    private Path parentPath;

    public GetChildrenPathsMessage() {

    }

    /**
     * The constructor takes its parameters in a different order from the fields (parentPath before
     * startIndex), so arguments must be matched by name.
     */
    public GetChildrenPathsMessage(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize) {
        this.backupSetId = backupSetId;
        this.rules = rules;
        this.startIndex = startIndex;
        this.parentPath = parentPath;
        this.batchSize = batchSize;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    public Path getParentPath() {
        return parentPath;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public void fromObject(Object object) {
        // The cast throws ClassCastException for other types; all five fields are copied by
        // reference.
        GetChildrenPathsMessage msg = (GetChildrenPathsMessage) object;
        this.backupSetId = msg.backupSetId;
        this.rules = msg.rules;
        this.startIndex = msg.startIndex;
        this.parentPath = msg.parentPath;
        this.batchSize = msg.batchSize;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // No separator is added before parentPath. With startIndex 0, batchSize 50 and backupSetId
        // 7 the tail reads ", startIndex=0, batchSize=50, backupSetId=7 ]".
        return super.toString() + parentPath + ", startIndex=" + startIndex + ", batchSize=" + batchSize + ", backupSetId=" + backupSetId
                + " ]";
    }
}
