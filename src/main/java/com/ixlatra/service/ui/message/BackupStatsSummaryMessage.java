/*
 * Carries a BackupStatsSummary as a token message. The summary constructor flattens sixteen values
 * into tokens in a fixed order. fromBytes parses them back into a new summary in that same order.
 * toJson leaves out the raw token string, so the JSON shows the stats object instead.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public class BackupStatsSummaryMessage extends TokenMessage implements ITrayMessage, IServiceMessage, IHttpMessage,
IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 2981667630809415775L;

    /**
     * Null after the no-arg or string constructor until fromBytes finds tokens.
     */
    private BackupStatsSummary stats;

    public BackupStatsSummaryMessage() {
    }

    public BackupStatsSummaryMessage(String value) {
        super(value);
    }

    public BackupStatsSummaryMessage(BackupStatsSummary bs) {
        // Each value's boxed type must match the reader used at the same position in fromBytes:
        // Integer pairs with getInt, Long with getLong, and Boolean with getBoolean. Adding a
        // value here means inserting a read at the same index there.
        super(new Object[] { new Integer(bs.getActivities()), new Integer(bs.getSendingNumRemainingFilesToBackup()),
            new Integer(bs.getNumFilesBackedUp()), new Long(bs.getResumeSystemTime()),
            new Integer(bs.getBackupStatus().ordinal()), new Long(bs.getReceivingComputer()),
            new Long(bs.getSendingComputer()), new Long(bs.getRestoringFromComputer()),
            new Long(bs.getSendingSendRateInBytesPerSec()), new Long(bs.getSendingNumRemainingBytesToSend()),
            new Long(bs.getSendingTotalNumBytes()), new Integer(bs.getSendingTotalNumFiles()),
            new Long(bs.getLastBackupTime()), new Long(bs.getNextScheduledTime()), new Boolean(bs.isSystemBusy()),
            new Boolean(bs.isBatteryBlocked()) });
        this.stats = bs;
    }

    public BackupStatsSummary getStats() {
        return stats;
    }

    /**
     * Reads the tokens in the same order the summary constructor writes them; the backup status is sent as its
     * ordinal.
     */
    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        if (tokens == null)
            return;

        this.stats = new BackupStatsSummary();
        this.stats.addActivities(getInt(tokens));
        this.stats.setSendingNumRemainingFilesToBackup(getInt(tokens));
        this.stats.setNumFilesBackedUp(getInt(tokens));
        this.stats.setResumeSystemTime(getLong(tokens));
        final int statusIndex = getInt(tokens);
        // The ordinal indexes values() directly: 0 picks the first constant, and an index past the
        // last constant throws ArrayIndexOutOfBoundsException.
        this.stats.setBackupStatus(CPRule.BackupStatus.values()[statusIndex]);
        this.stats.setReceivingComputer(getLong(tokens));
        this.stats.setSendingComputer(getLong(tokens));
        this.stats.setRestoringFromComputer(getLong(tokens));
        this.stats.setSendingSendRateInBytesPerSec(getLong(tokens));
        this.stats.setSendingNumRemainingBytesToSend(getLong(tokens));
        this.stats.setSendingTotalNumBytes(getLong(tokens));
        this.stats.setSendingTotalNumFiles(getInt(tokens));
        this.stats.setLastBackupTime(getLong(tokens));
        this.stats.setNextScheduledTime(getLong(tokens));
        this.stats.setSystemBusy(getBoolean(tokens));
        this.stats.setBatteryBlocked(getBoolean(tokens));
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        // The value field holds the token string, so it is excluded to avoid sending the data
        // twice.
        return new RestJsonBuilder().excludeFields("value").create().toJson(this);
    }
}
