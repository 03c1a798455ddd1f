/*
 * Wraps a RestoreStats snapshot and writes it to JSON through RestJsonBuilder with three per-file
 * progress fields excluded; fromObject takes the snapshot reference from another message.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.messaging.message.SerializerMessage;
import com.google.common.annotations.VisibleForTesting;

public class RestoreStatsMessage extends SerializerMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = -4114037447115641241L;

    /**
     * These are the names the JSON builder is told to leave out, so they must match the serialized
     * field names for the exclusion to work.
     */
    @VisibleForTesting
    public static final String CURRENT_FILE_FIELD = "currentFile";
    public static final String CURRENT_NUM_BYTES_TO_RESTORE_FIELD = "currentNumBytesToRestore";
    public static final String CURRENT_NUM_BYTES_RESTORED_FIELD = "currentNumBytesRestored";

    private RestoreStats restoreStats;

    public RestoreStatsMessage() {
    }

    public RestoreStatsMessage(RestoreStats rs) {
        this.restoreStats = rs;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        // A new builder is made on every call and asked to exclude the current file and its two
        // byte counts before it serializes this message.
        return new RestJsonBuilder().excludeFields(CURRENT_FILE_FIELD, CURRENT_NUM_BYTES_RESTORED_FIELD, CURRENT_NUM_BYTES_TO_RESTORE_FIELD).create().toJson(this);
    }

    @Override
    public void fromObject(Object o) {
        RestoreStatsMessage msg = (RestoreStatsMessage) o;
        this.restoreStats = msg.restoreStats;
    }
}
