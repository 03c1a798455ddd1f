/*
 * Holds one backup set's retention settings as config items keyed by @ConfigId, and builds a
 * LimitVersionOverTimeRetentionPolicy3 from their current values. Listeners are attached to or
 * detached from seven of the items, and receive RetentionPolicyModifiedEvent when one of them
 * changes. lastModified is not among the seven, so it never notifies. Backup frequency is stored
 * in milliseconds and becomes minutes only when the policy is built. equals, hashCode and toString
 * all cover the same eight items.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy3;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.event.IListener;

public final class RetentionPolicyConfig implements IConfigComponent {
    /**
     * Nested event types; listenForRetentionPolicyChanges registers listeners under
     * RetentionPolicyModifiedEvent.
     */
    public static interface Events {
        class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {
        }

        class BackupFrequencyModifiedEvent extends AConfigItemModifiedEvent {
        }

        class KeepDeletedMinutesModifiedEvent extends AConfigItemModifiedEvent {
        }

        class KeepDeletedModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    private static final long serialVersionUID = -295060132243567103L;

    /**
     * Stored in milliseconds. The default is 15 * 60 * 1000 = 900000 ms, which
     * getVersionRetentionPolicy turns into 15 minutes.
     */
    @ConfigId("backupFrequency")
    public ConfigItem<Long> backupFrequency = new ConfigItem<Long>(15 * 60 * 1000L);

    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(true);

    /**
     * The default is 7 * 24 * 60 = 10080 minutes, one week, and it is passed unchanged as the
     * policy's keep-deleted interval.
     */
    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(7 * 24 * 60);

    /**
     * Defaults to the clock time in milliseconds at construction, so instances built at different
     * moments start with different values here.
     */
    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem<Long>(System.currentTimeMillis());

    /**
     * Version intervals are minute counts like keepDeletedMinutes: 24 * 60 = 1440 (a day) here, 15
     * for the last week, 10080 (a week) for the last year and 43200 (30 days) for earlier years.
     */
    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<Integer>(24 * 60);

    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<Integer>(15);

    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer> versionLastYearInterval = new ConfigItem<Integer>(7 * 24 * 60);

    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<Integer>(30 * 24 * 60);

    @Override
    public boolean equals(Object obj) {
        // Compares all eight items, lastModified included, so hashCode must hash the same set.
        if (obj instanceof RetentionPolicyConfig) {
            RetentionPolicyConfig other = (RetentionPolicyConfig) obj;
            return this.lastModified.equals(other.lastModified)
                    && this.backupFrequency.equals(other.backupFrequency)
                    && this.keepDeleted.equals(other.keepDeleted)
                    && this.keepDeletedMinutes.equals(other.keepDeletedMinutes)
                    && this.versionLastNinetyDaysInterval.equals(other.versionLastNinetyDaysInterval)
                    && this.versionLastWeekInterval.equals(other.versionLastWeekInterval)
                    && this.versionLastYearInterval.equals(other.versionLastYearInterval)
                    && this.versionPrevYearsInterval.equals(other.versionPrevYearsInterval);
        }
        // The class extends only Object, so this is identity equality, which is false for any
        // object of another type.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight items as equals, so equal configs hash alike. The null checks
        // matter only if a public field has been set to null.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.backupFrequency == null) ? 0 : this.backupFrequency.hashCode());
        result = prime * result + ((this.keepDeleted == null) ? 0 : this.keepDeleted.hashCode());
        result = prime * result + ((this.keepDeletedMinutes == null) ? 0 : this.keepDeletedMinutes.hashCode());
        result = prime * result + ((this.lastModified == null) ? 0 : this.lastModified.hashCode());
        result = prime * result
                + ((this.versionLastNinetyDaysInterval == null) ? 0 : this.versionLastNinetyDaysInterval.hashCode());
        result = prime * result + ((this.versionLastWeekInterval == null) ? 0 : this.versionLastWeekInterval.hashCode());
        result = prime * result + ((this.versionLastYearInterval == null) ? 0 : this.versionLastYearInterval.hashCode());
        result = prime * result + ((this.versionPrevYearsInterval == null) ? 0 : this.versionPrevYearsInterval.hashCode());
        return result;
    }

    /**
     * Registers the listener on seven items; lastModified is left out, so changing it alone
     * notifies no one. Pair with stopListeningForRetentionPolicyChanges using the same listener
     * instance.
     */
    public void listenForRetentionPolicyChanges(IListener listener) {
        this.backupFrequency.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionLastWeekInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionLastNinetyDaysInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionLastYearInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionPrevYearsInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    /**
     * Removes the listener from the same seven items listenForRetentionPolicyChanges uses; keep
     * both lists in step when adding an item.
     */
    public void stopListeningForRetentionPolicyChanges(IListener listener) {
        this.backupFrequency.removeListener(listener);
        this.keepDeleted.removeListener(listener);
        this.keepDeletedMinutes.removeListener(listener);
        this.versionLastWeekInterval.removeListener(listener);
        this.versionLastNinetyDaysInterval.removeListener(listener);
        this.versionLastYearInterval.removeListener(listener);
        this.versionPrevYearsInterval.removeListener(listener);
    }

    /**
     * Builds a new policy from the current values on each call, so a caller must fetch it again
     * after a change event to see new settings.
     */
    public LimitVersionOverTimeRetentionPolicy getVersionRetentionPolicy() {
        LimitVersionOverTimeRetentionPolicy3 policy = new LimitVersionOverTimeRetentionPolicy3();
        policy.setLastModified(this.lastModified.getValue());
        // Integer division truncates to whole minutes: 900000 ms gives 15, 90000 ms gives 1, and
        // anything under 60000 ms gives 0.
        policy.setBackupFrequency((int) (this.backupFrequency.getValue().longValue() / (60 * 1000L)));
        policy.setKeepDeleted(this.keepDeleted.getValue());
        policy.setKeepDeletedInterval(this.keepDeletedMinutes.getValue());
        policy.setLastWeekInterval(this.versionLastWeekInterval.getValue());
        policy.setLastNinetyDaysInterval(this.versionLastNinetyDaysInterval.getValue());
        policy.setLastYearInterval(this.versionLastYearInterval.getValue());
        policy.setPrevYearInterval(this.versionPrevYearsInterval.getValue());
        return policy;
    }

    @Override
    public String toString() {
        // The hashCode in the header depends on contents, not identity, so equal configs print the
        // same prefix.
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName());
        buffer.append("@");
        buffer.append(hashCode());
        buffer.append("[ ");
        buffer.append("backupFrequency=").append(this.backupFrequency);
        buffer.append(", keepDeleted=").append(this.keepDeleted);
        buffer.append(", keepDeletedMinutes=").append(this.keepDeletedMinutes);
        buffer.append(", lastModified=").append(this.lastModified);
        buffer.append(", versionLastNinetyDaysInterval=").append(this.versionLastNinetyDaysInterval);
        buffer.append(", versionLastWeekInterval=").append(this.versionLastWeekInterval);
        buffer.append(", versionLastYearInterval=").append(this.versionLastYearInterval);
        buffer.append(", versionPrevYearsInterval=").append(this.versionPrevYearsInterval);
        buffer.append(" ]");

        return buffer.toString();
    }
}
