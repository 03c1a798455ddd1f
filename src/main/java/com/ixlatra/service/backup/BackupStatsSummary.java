/*
 * Holds a serializable summary of backup progress, status and current activities. setBackupStats
 * fills the remaining work, send rate, backed-up file count and next scheduled time from client
 * statistics and a license. It copies the target id only when the SENDING bit is already set, so
 * callers must set activities before calling it. setBackupStats leaves totals, last backup time,
 * status, resume time and the flags untouched; plain setters fill those. Activity defines the bit
 * values that the mask operations combine.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupUsageStats;

import java.io.Serializable;

public class BackupStatsSummary implements Serializable {

    /**
     * Fixed identifier for Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1000393294573940606L;
    /**
     * Bitmask of Activity flags, combined by addActivities, removeActivities and the two tests.
     */
    private int activities;
    private long sendingComputer;
    private long sendingSendRateInBytesPerSec;
    private int sendingTotalNumFiles;
    private int sendingNumRemainingFilesToBackup;
    private long sendingTotalNumBytes;
    private long sendingNumRemainingBytesToSend;
    private long receivingComputer;
    private long resumeSystemTime;
    private int numFilesBackedUp;
    private long restoringFromComputer;
    /**
     * Starts at WARNING until a status is set explicitly.
     */
    private CPRule.BackupStatus backupStatus = CPRule.BackupStatus.WARNING; // default
    /**
     * -1 until a last backup time is set.
     */
    private long lastBackupTime = -1;
    /**
     * -1 until set, either directly or by setBackupStats.
     */
    private long nextScheduledTime = -1;
    private boolean systemBusy;
    private boolean batteryBlocked;

    public BackupStatsSummary() {
    }

    public int getSendingNumRemainingFilesToBackup() {
        return sendingNumRemainingFilesToBackup;
    }

    public void setSendingNumRemainingFilesToBackup(int sendingRemainingCount) {
        this.sendingNumRemainingFilesToBackup = sendingRemainingCount;
    }

    public long getResumeSystemTime() {
        return resumeSystemTime;
    }

    public void setResumeSystemTime(long pauseDurationInMinutes) {
        this.resumeSystemTime = pauseDurationInMinutes;
    }

    /**
     * @return the guid of the {@link Person Node} which last restored data from us
     */
    public long getReceivingComputer() {
        return receivingComputer;
    }

    public void setReceivingComputer(long receivingComputer) {
        this.receivingComputer = receivingComputer;
    }

    /**
     * Single-bit flags, each a distinct power of two, so any combination can be OR-ed into the
     * activities mask without collisions.
     */
    public static interface Activity {
        public static final int SENDING = 0x01;
        public static final int RECEIVING = 0x02;
        public static final int STARTED = 0x04;
        public static final int RESTORING_FROM = 0x08;
        public static final int SCANNING = 0x10; // collapsed into BACKUP
        public static final int VALIDATING = 0x20; // collapsed into BACKUP
        public static final int LICENSED = 0x40;
        /**
         * SENDING | VALIDATING | SCANNING gives 0x01 | 0x20 | 0x10 = 0x31 (49); STARTED,
         * RECEIVING, RESTORING_FROM and LICENSED are outside it.
         */
        public static final int BACKUP = SENDING | VALIDATING | SCANNING;
    }

    public int getActivities() {
        return activities;
    }

    public void addActivities(int activities) {
        // OR adds bits and leaves existing ones, e.g. 0x04 with 0x11 added becomes 0x15.
        this.activities |= activities;
    }

    public void removeActivities(int activities) {
        // AND with the complement clears only the given bits; bits not set stay cleared.
        this.activities &= ~activities;
    }

    public boolean isActivities(int activities) {
        // Every requested bit must be set. With activities 0x15, asking for BACKUP (0x31) masks to
        // 0x11, which is not 0x31, so the result is false.
        return (this.activities & activities) == activities;
    }

    public boolean isAnyActivities(int activities) {
        // At least one requested bit must be set. With activities 0x15, BACKUP masks to 0x11,
        // which is above 0, so the result is true. The flag values are small positive ints, so the
        // masked result is never negative.
        return (this.activities & activities) > 0;
    }

    /**
     * @return the guid of the {@link Person Node} which we are synching with
     */
    public long getSendingComputer() {
        return sendingComputer;
    }

    public void setSendingComputer(long sendingComputer) {
        this.sendingComputer = sendingComputer;
    }

    public int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    public void setNumFilesBackedUp(int backedUpCount) {
        this.numFilesBackedUp = backedUpCount;
    }

    public boolean isFullBackup() {
        // True when zero or fewer files remain, which covers both a finished backup and a
        // never-filled count of 0.
        return getSendingNumRemainingFilesToBackup() < 1;
    }

    /**
     * @return the guid of the {@link Person Node} which we are restoring data from
     */
    public long getRestoringFromComputer() {
        return restoringFromComputer;
    }

    public void setRestoringFromComputer(long restoringFromGuid) {
        this.restoringFromComputer = restoringFromGuid;
    }

    public CPRule.BackupStatus getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(CPRule.BackupStatus backupStatus) {
        this.backupStatus = backupStatus;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    public long getSendingSendRateInBytesPerSec() {
        return sendingSendRateInBytesPerSec;
    }

    public void setSendingSendRateInBytesPerSec(long sendingRateInBytesPerSecond) {
        this.sendingSendRateInBytesPerSec = sendingRateInBytesPerSecond;
    }

    /**
     * @return the number of bytes that still have to be sent for backup
     */
    public long getSendingNumRemainingBytesToSend() {
        return sendingNumRemainingBytesToSend;
    }

    public void setSendingNumRemainingBytesToSend(long sendingRemainingBytes) {
        this.sendingNumRemainingBytesToSend = sendingRemainingBytes;
    }

    /**
     * @return the total number of Bytes to be backed up (including bytes already sent)
     */
    public long getSendingTotalNumBytes() {
        return sendingTotalNumBytes;
    }

    public void setSendingTotalNumBytes(long sendingTotalBytes) {
        this.sendingTotalNumBytes = sendingTotalBytes;
    }

    /**
     * @return the total number of Files to be backed up (including files already sent)
     */
    public int getSendingTotalNumFiles() {
        return sendingTotalNumFiles;
    }

    public void setSendingTotalNumFiles(int sendingTotalCount) {
        this.sendingTotalNumFiles = sendingTotalCount;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    /**
     * @return the batteryBlocked
     */
    public boolean isBatteryBlocked() {
        return batteryBlocked;
    }

    /**
     * @param batteryBlocked the batteryBlocked to set
     */
    public void setBatteryBlocked(boolean batteryBlocked) {
        this.batteryBlocked = batteryBlocked;
    }

    public void setBackupStats(BackupClientStats bs, ILicense license) {

        // The target id is recorded only while sending; otherwise the previous sendingComputer
        // stays.
        if (isActivities(Activity.SENDING)) {
            setSendingComputer(bs.getTargetId());
        }

        BackupUsageStats usageStats = bs.getOverallUsageStats();

        setNumFilesBackedUp(bs.getNumFilesBackedUp());

        // Remaining work is what is left of the source plus what is scheduled, e.g. 300 remaining
        // bytes plus 200 scheduled bytes gives 500.
        long todoSize = usageStats.getNumRemainingSourceBytes() + usageStats.getNumScheduledBytes();
        setSendingNumRemainingBytesToSend(todoSize);

        // Counts files the same way as bytes: remaining plus scheduled.
        int todoFileCount = usageStats.getNumRemainingFilesToBackup() + usageStats.getNumScheduledFiles();
        setSendingNumRemainingFilesToBackup(todoFileCount);

        setSendingSendRateInBytesPerSec((long) bs.getSessionCompletedRateInBytesPerSec());

        // The next backup time is derived from both the client stats and the license, not from the
        // stats alone.
        long nextBackupTime = CPClientRule.getNextOverallBackup(bs, license);
        setNextScheduledTime(nextBackupTime);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append('@').append(hashCode()).append("[ ");
        buffer.append("backupStatus=").append(this.backupStatus);
        buffer.append(", activities=").append(this.activities);
        buffer.append(", numFilesBackedUp=").append(this.numFilesBackedUp);
        buffer.append(", lastBackupTime=").append(this.lastBackupTime);
        buffer.append(", resumeSystemTime=").append(this.resumeSystemTime);
        buffer.append(", receivingComputer=").append(this.receivingComputer);
        buffer.append(", restoringFromComputer=").append(this.restoringFromComputer);
        buffer.append(", sendingComputer=").append(this.sendingComputer);
        buffer.append(", sendingSendRateInBytesPerSec=").append(this.sendingSendRateInBytesPerSec);
        buffer.append(", sendingNumRemainingBytesToSend=").append(this.sendingNumRemainingBytesToSend);
        buffer.append(", sendingNumRemainingFilesToBackup=").append(this.sendingNumRemainingFilesToBackup);
        buffer.append(", sendingTotalNumBytes=").append(this.sendingTotalNumBytes);
        buffer.append(", sendingTotalNumFiles=").append(this.sendingTotalNumFiles);
        buffer.append(", systemBusy=").append(this.systemBusy);
        buffer.append(", batteryBlocked=").append(this.batteryBlocked);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Prints each flag value, then sets STARTED | SCANNING | SENDING (0x04 | 0x10 | 0x01 = 21) and
     * shows the mask tests on that value.
     */
    public static void main(String args[]) {
        System.out.println("SENDING       =" + Activity.SENDING);
        System.out.println("RECEIVING     =" + Activity.RECEIVING);
        System.out.println("STARTED       =" + Activity.STARTED);
        System.out.println("RESTORING_FROM=" + Activity.RESTORING_FROM);
        System.out.println("SCANNING      =" + Activity.SCANNING);
        System.out.println("VALIDATING    =" + Activity.VALIDATING);
        System.out.println("BACKUP        =" + Activity.BACKUP);

        BackupStatsSummary bss = new BackupStatsSummary();

        bss.addActivities(Activity.STARTED | Activity.SCANNING | Activity.SENDING);
        System.out.println("activites=" + bss.getActivities());
        // Both this and the SENDING test below print true, since each bit is present in 21.
        System.out.println("isAny(SCANNING)=" + bss.isAnyActivities(Activity.SCANNING));
        System.out.println("activites=" + bss.getActivities());

        System.out.println("isAny(SENDING)=" + bss.isAnyActivities(Activity.SENDING));
        System.out.println("activites=" + bss.getActivities());
    }
}
