/*
 * Request for one source's backup stats that holds the source id twice: as decimal text in the
 * StringMessage value and as a long field.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;
import com.renrilin.utils.LangUtils;

public class GetSourceBackupStatsMessage extends StringMessage implements IServiceMessage {

    private static final long serialVersionUID = -5964835281393275793L;

    private long sourceId;

    public GetSourceBackupStatsMessage() {
    }

    public GetSourceBackupStatsMessage(long sourceId) {
        super("" + sourceId);
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // Rebuilds the long from the text, so the text 42 set from sourceId 42 parses back to 42;
        // with no value the field keeps what it held before, and non-numeric text throws
        // NumberFormatException.
        if (LangUtils.hasValue(getValue())) {
            sourceId = new Long(getValue());
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
