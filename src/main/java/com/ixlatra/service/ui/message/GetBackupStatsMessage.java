/*
 * Requests backup statistics for one target and declares BackupStatsMessage as the reply type. The
 * target id travels as the string value and is parsed back in fromBytes.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.utils.LangUtils;

@ResponseType(BackupStatsMessage.class)
public class GetBackupStatsMessage extends JsonStringMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    static private final long serialVersionUID = -8946484441340146571L;

    private long targetId;

    public GetBackupStatsMessage() {
    }

    public GetBackupStatsMessage(long targetId) {
        // The id is sent as decimal text; for example, 42 becomes "42".
        super("" + targetId);
        this.targetId = targetId;
    }

    public long getTargetId() {
        return targetId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        // An empty value leaves targetId at its current value, which is 0 on a fresh instance.
        if (LangUtils.hasValue(getValue())) {
            // Text that is not a decimal long throws NumberFormatException; "42" parses back to
            // 42.
            targetId = new Long(getValue()).longValue();
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
