package com.renrilin.service.settings;

import com.renrilin.keys.PlanUid;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable-looking snapshot of setting changes, split by whether a setting has a plan UID (plan)
 * or not (general). Built only through SettingsUpdateNotificationBuilder.
 */
public class SettingsUpdateNotification {

    private Collection<SettingValue> updatedGeneralSettings;
    private Collection<SettingValue> updatedPlanSettings;
    private Collection<SettingValue> removedGeneralSettings;
    private Collection<SettingValue> removedPlanSettings;

    /**
     * The builder's sets are shared, not copied, so adding to the builder after build() changes
     * this notification too.
     */
    private SettingsUpdateNotification(SettingsUpdateNotificationBuilder builder) {
        this.updatedGeneralSettings = builder.updatedGeneralSettings;
        this.updatedPlanSettings = builder.updatedPlanSettings;
        this.removedGeneralSettings = builder.removedGeneralSettings;
        this.removedPlanSettings = builder.removedPlanSettings;
    }

    /**
     * Get all the updated general settings
     *
     * @return The collection of updated general {@link SettingValue}s
     */
    public Collection<SettingValue> getUpdatedGeneralSettings() {
        return updatedGeneralSettings;
    }

    /**
     * Get the updated general {@link SettingValue} for the given key name
     *
     * @param settingName
     *            The key name of the setting
     * @return The updated general {@link SettingValue}
     */
    public SettingValue getUpdatedGeneralSettingForKey(String settingName) {
        // Returns the first match in insertion order, or null when no general setting has this key
        // name. A setting with a null key name throws here.
        return FluentIterable.from(updatedGeneralSettings).filter(forKey(settingName)).first().orNull();
    }

    /**
     * Get all the updated plan settings, across all plans
     *
     * @return The collection of updated plan specific {@link SettingValue}s
     */
    public Collection<SettingValue> getUpdatedPlanSettings() {
        return updatedPlanSettings;
    }

    /**
     * Get all the updated plan {@link SettingValue}s for the given {@link PlanUid}
     *
     * @param planUid
     *            The plan UID the settings apply to
     * @return The collection of updated plan {@link SettingValue}s
     */
    public Collection<SettingValue> getUpdatedPlanSettingsForPlan(PlanUid planUid) {
        // Returns a new immutable list; an unknown or null plan UID gives an empty list, since
        // settings with a null plan UID never match.
        return FluentIterable.from(updatedPlanSettings).filter(forPlanUid(planUid)).toList();
    }

    /**
     * Get the updated plan {@link SettingValue} for the given key name
     *
     * @param settingName
     *            The key name of the setting
     * @return The updated plan {@link SettingValue}
     */
    public SettingValue getUpdatedPlanSettingForKey(String settingName) {
        // Matches on key name only, across all plans, so when several plans updated the same key
        // the one added first wins.
        return FluentIterable.from(updatedPlanSettings).filter(forKey(settingName)).first().orNull();
    }

    /**
     * Get all the removed general {@link SettingValue}s
     *
     * @return The collection of removed general {@link SettingValue}s
     */
    public Collection<SettingValue> getRemovedGeneralSettings() {
        return removedGeneralSettings;
    }

    /**
     * Get the removed general {@link SettingValue} for the given key name
     *
     * @param settingName
     *            The key name of the setting
     * @return The removed general {@link SettingValue}
     */
    public SettingValue getRemovedGeneralSettingForKey(String settingName) {
        return FluentIterable.from(removedGeneralSettings).filter(forKey(settingName)).first().orNull();
    }

    /**
     * Get all the removed plan specific {@link SettingValue}s
     *
     * @return The collection of removed plan {@link SettingValue}s
     */
    public Collection<SettingValue> getRemovedPlanSettings() {
        return removedPlanSettings;
    }

    /**
     * Get all the removed {@link SettingValue}s for the given {@link PlanUid}
     *
     * @param planUid
     *            The plan UID the settings apply to
     * @return The collection of removed plan {@link SettingValue}s
     */
    public Collection<SettingValue> getRemovedPlanSettingsForPlan(PlanUid planUid) {
        return FluentIterable.from(removedPlanSettings).filter(forPlanUid(planUid)).toList();
    }

    /**
     * Get the removed plan {@link SettingValue} for the given key name
     *
     * @param settingName
     *            The key name of the setting
     * @return The removed plan {@link SettingValue}
     */
    public SettingValue getRemovedPlanSettingForKey(String settingName) {
        // Like the updated lookup, the first removed plan setting with this key wins regardless of
        // plan.
        return FluentIterable.from(removedPlanSettings).filter(forKey(settingName)).first().orNull();
    }

    /**
     * Construct a SettingsUpdateNotificationBuilder
     *
     * @return A {@link SettingsUpdateNotificationBuilder}
     */
    public static SettingsUpdateNotificationBuilder newBuilder() {
        return new SettingsUpdateNotificationBuilder();
    }

    /**
     * Utility predicate for setting value based on plan UID
     *
     * @param planUid
     *            The plan UID to compare against
     * @return The predicate
     */
    private Predicate<SettingValue> forPlanUid(final PlanUid planUid) {
        return new Predicate<SettingValue>() {
            @Override
            public boolean apply(SettingValue setting) {
                // The null check keeps general settings out of plan matches even when planUid is
                // null.
                return setting.planUid != null && setting.planUid.equals(planUid);
            }
        };
    }

    /**
     * Utility predicate for settings value based on key name.
     *
     * @param settingKey
     *            The key name the compare against
     * @return The predicate
     */
    private Predicate<SettingValue> forKey(final String settingKey) {
        return new Predicate<SettingValue>() {
            @Override
            public boolean apply(SettingValue setting) {
                // Calls equals on the setting's key name, so a null settingKey never matches but a
                // null key name on a setting throws.
                return setting.keyName.equals(settingKey);
            }
        };
    }

    @Override
    public String toString() {
        return "SettingsUpdateNotification [updatedGeneralSettings=" + updatedGeneralSettings + ", updatedPlanSettings=" + updatedPlanSettings
                + ", removedGeneralSettings=" + removedGeneralSettings + ", removedPlanSettings=" + removedPlanSettings + "]";
    }

    /**
     * Routes each setting into one of four insertion-ordered sets; adding an equal SettingValue
     * twice keeps only the first.
     */
    public static class SettingsUpdateNotificationBuilder {

        private Set<SettingValue> updatedGeneralSettings = new LinkedHashSet<SettingValue>();
        private Set<SettingValue> updatedPlanSettings = new LinkedHashSet<SettingValue>();
        private Set<SettingValue> removedGeneralSettings = new LinkedHashSet<SettingValue>();
        private Set<SettingValue> removedPlanSettings = new LinkedHashSet<SettingValue>();

        /**
         * Mark a setting as updated
         *
         * @param setting
         *            The {@link SettingValue}
         */
        public void settingUpdated(SettingValue setting) {
            // A null plan UID is what makes a setting general rather than plan specific.
            if (setting.planUid == null) {
                updatedGeneralSettings.add(setting);
            } else {
                updatedPlanSettings.add(setting);
            }
        }

        /**
         * Mark a setting as removed
         *
         * @param setting
         *            The {@link SettingValue}
         */
        public void settingRemoved(SettingValue setting) {
            if (setting.planUid == null) {
                removedGeneralSettings.add(setting);
            } else {
                removedPlanSettings.add(setting);
            }
        }

        /**
         * Build the {@link SettingsUpdateNotification}
         *
         * @return The {@link SettingsUpdateNotification}
         */
        public SettingsUpdateNotification build() {
            // Hands over the builder's own sets, so further calls on this builder also show up in
            // the built notification.
            return new SettingsUpdateNotification(this);
        }

    }

}
