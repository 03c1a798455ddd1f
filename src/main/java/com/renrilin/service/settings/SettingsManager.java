package com.renrilin.service.settings;

import com.ixlatra.service.event.PeerReadyEvent;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The SettingsManager acts as a conduit between consumers and providers of settings. Settings maintained by this class
 * are either live values from the provider, or resolved values from the rules of this device.
 */
public class SettingsManager implements SettingsMessageHandler, ISettingsManager {
    private static Logger log = LoggerFactory.getLogger(SettingsManager.class);
    private final ScopeSpecificityComparator scopeComparator = new ScopeSpecificityComparator();
    private final SettingsStorage settingsStorage;
    private final SettingsResolver valueResolver;
    private final SettingsUpdater settingsUpdater;
    private final AuthoritySettingsProxy authProxy;
    private final EventBus eventBus;

    public SettingsManager(SettingsStorage settingsStorage, SettingsResolver valueResolver,
            SettingsUpdater settingsUpdater, AuthoritySettingsProxy authoritySettingsProxy, EventBus eventBus) {
        this.settingsStorage = settingsStorage;
        this.valueResolver = valueResolver;
        this.settingsUpdater = settingsUpdater;
        this.authProxy = authoritySettingsProxy;
        this.eventBus = eventBus;
        // Registration happens in the constructor, so the bus can deliver events before the caller
        // finishes wiring; tearDown must be called to stop delivery.
        eventBus.register(this);
    }

    /**
     * Unregisters this manager from the event bus.
     */
    @Override
    public void tearDown() {
        eventBus.unregister(this);
    }

    /**
     * Get a plan specific setting with a given default.
     * 
     * @param planUid
     * @param key
     * @param defaultValue
     * @return
     */
    @Override
    public String getPlanSetting(PlanUid planUid, String key, String defaultValue) {
        SettingValue value = getResolvedSetting(key, planUid);
        // A missing value and one that fails isValid both fall back to the caller's default, so
        // callers never see an invalid stored value.
        if (value == null || !value.isValid()) {
            return defaultValue;
        }
        return value.value;
    }

    /**
     * Get a device specific setting with a given default.
     * 
     * @param key
     * @param defaultValue
     * @return
     */
    @Override
    public String getGeneralSetting(String key, String defaultValue) {
        // A null plan id restricts resolution to the unbounded scopes.
        SettingValue value = getResolvedSetting(key, null);
        if (value == null || !value.isValid()) {
            return defaultValue;
        }

        return value.value;
    }

    /**
     * Updates the raw device specific value of the setting. This method should not be used except by providers of
     * settings.
     * 
     * @param key
     * @param value
     */
    @Override
    public void setGeneralSetting(String key, String value) {
        // Provider writes always land at DEVICE scope unlocked; if a higher scope holds a lock,
        // updateSettings drops the write silently.
        updateSettings(Lists.newArrayList(new SettingValue(key, value, SettingScope.DEVICE, false, null)));
    }

    /**
     * 
     * Updates the raw plan specific value of the setting. This method should not be used except by providers of
     * settings.
     * 
     * @param planUid
     * @param key
     * @param value
     */
    @Override
    public void setPlanSetting(PlanUid planUid, String key, String value) {
        updateSettings(
                Lists.newArrayList(new SettingValue(key, value, SettingScope.PLAN_DEVICE, false, planUid)));
    }

    /**
     * Alters the set of stored settings to include the set of given proposedChanges. This method handles the
     * persistence of changes to the backing store, and the creation and sending of the notifications via the eventbus
     * to all listeners.
     * 
     * @param proposedChanges
     */
    @Override
    public void updateSettings(Collection<SettingValue> proposedChanges) {
        // If any proposed entry is locked, remove it, and stop tracking it from looking at updates.
        Iterator<SettingValue> it = proposedChanges.iterator();
        // The iterator removes locked entries from the caller's collection itself, so the argument
        // must be mutable and is changed on return.
        while (it.hasNext()) {
            SettingValue proposed = it.next();
            if (isLocked(proposed)) {
                log.debug("Setting {} is locked, ignoring update request", proposed);
                it.remove();
                continue;
            }
            // Non-device scopes are still applied; only a debug message is logged.
            if (proposed.scope != SettingScope.DEVICE && proposed.scope != SettingScope.PLAN_DEVICE) {
                log.debug(
                        "Dev warning: Application is assigning a setting value at a scope beyond this device.{}",
                        proposed);
            }
        }
        // Passing true compares against unsaved local values too, so re-setting a value equal to
        // an unsaved one is treated as no change.
        List<SettingValue> changed = getChangedSettings(proposedChanges, true);
        if (!LangUtils.hasElements(changed)) {
            log.warn("Asked to change settings, but current settings are identical.");
            return;
        }
        // Persistence goes through the updater before the notification, so listeners that read
        // back see the new values.
        settingsUpdater.updateSettings(changed);
        sendSettingsUpdateNotification(changed, null);
    }

    /**
     * Determines the set of settings that differ between a set of proposed changes and the current settings.
     * 
     * @param proposedChanges
     * @return
     */
    private List<SettingValue> getChangedSettings(Collection<SettingValue> proposedChanges, boolean includeUnsaved) {
        List<SettingValue> changed = new ArrayList<SettingValue>();
        if (LangUtils.hasElements(proposedChanges)) {
            // The storage lock is held across all lookups so the comparison sees one consistent
            // snapshot.
            try (SettingsTransaction tx = settingsStorage.beginTransaction()) {
                // Go through the list of proposed settings, see if any align to the current settings.
                for (SettingValue proposed : proposedChanges) {
                    // Look for a setting at the same level in the current set.
                    SettingValue current = getSettingAtScopeLevel(proposed.keyName, proposed.planUid,
                            proposed.scope);
                    // Authority messages (includeUnsaved false) never overwrite an unlocked value
                    // the device has not yet saved; a locked proposal always gets through.
                    if (!proposed.isLocked && !includeUnsaved && current != null && !current.isSaved()) {
                        continue;
                    }
                    if (!hasSettingValueChanged(current, proposed)) {
                        continue;
                    }
                    changed.add(proposed);
                }
            }
        }
        return changed;
    }

    /**
     * Takes the set of changes and removals and sends a notification containing those modifications. Changes outside
     * the scopes of this device are reported with their resolved value.
     * 
     * @param changed
     * @param removed
     */
    private void sendSettingsUpdateNotification(Collection<SettingValue> changed, Collection<SettingValue> removed) {
        boolean send = false;
        SettingsUpdateNotification.SettingsUpdateNotificationBuilder builder = SettingsUpdateNotification.newBuilder();
        if (LangUtils.hasElements(changed)) {
            send = true;
            for (SettingValue setting : changed) {
                SettingValue reportValue = setting;
                // If the setting that was changed was not at the highest precedence scope, get the current value.
                if (setting.scope != SettingScope.DEVICE && setting.scope != SettingScope.PLAN_DEVICE) {
                    SettingValue resolvedValue = getResolvedSetting(setting.keyName, setting.planUid);
                    if (resolvedValue != null && resolvedValue.isValid()) {
                        reportValue = resolvedValue;
                    }
                }
                builder.settingUpdated(reportValue);
            }
        }
        if (LangUtils.hasElements(removed)) {
            send = true;
            for (SettingValue setting : removed) {
                builder.settingRemoved(setting);
            }
        }
        if (send) {
            SettingsUpdateNotification notification = builder.build();
            log.debug("Settings have changed, sending notification. {}", notification);
            eventBus.post(notification);
        }
    }

    /**
     * Determines whether a SettingValue has changed.
     * 
     * @param existing
     * @param proposed
     * @return
     */
    private boolean hasSettingValueChanged(SettingValue existing, SettingValue proposed) {
        // With no existing setting, any proposed setting is a change.
        if (existing == null) {
            // Null-safe comparison: two null values count as equal, and a lock-state change counts
            // only when both values are non-null.
            return proposed != null;
        }
        // Otherwise compare the value strings and the lock state.
        if (existing.value == null) {
            // When the existing value is null, a lock flip alone is not reported as a change.
            return proposed.value != null;
        }
        if (proposed.value == null) {
            return existing.value != null;
        }
        return !existing.value.equals(proposed.value) || existing.isLocked != proposed.isLocked;
    }

    /**
     * Retrieves the most applicable value for the given key and scopeId.
     * 
     * @param key
     * @param scopeId
     * @return
     */
    private SettingValue getResolvedSetting(String key, PlanUid scopeId) {
        try (SettingsTransaction tx = settingsStorage.beginTransaction()) {

            Collection<SettingValue> candidateValues = settingsStorage.get(key, scopeId);
            if (scopeId != null) {
                // If we're looking for a bounded setting, also retrieve any unbounded settings so they are resolved
                // together.
                Collection<SettingValue> unboundedValues = settingsStorage.get(key, null);
                if (LangUtils.hasElements(unboundedValues)) {
                    // Copied into a new set because the storage result may be immutable; the set
                    // also drops entries that compare equal.
                    candidateValues = new HashSet<>(candidateValues);
                    candidateValues.addAll(unboundedValues);
                }
            }
            if (!LangUtils.hasElements(candidateValues)) {
                return null;
            }
            // A plan lookup uses BOUNDED_SCOPES, so plan values compete with the unbounded ones
            // merged in above.
            Set<SettingScope> validScopes = (scopeId == null) ? SettingScope.UNBOUNDED_SCOPES
                    : SettingScope.BOUNDED_SCOPES;

            // Filter the candidate list to include only valid options given id.
            Set<SettingValue> validValues = new HashSet<>();
            for (SettingValue value : candidateValues) {
                if (validScopes.contains(value.scope)) {
                    validValues.add(value);
                }
            }
            if (validValues.isEmpty()) {
                return null;
            }

            // The resolver returns the least specific locked value, or else the most specific
            // value.
            return valueResolver.resolveValue(new ScopedSetting(key, validValues));
        }
    }

    /**
     * Retrieves the setting value matching the key stored at the given level of scope.
     * 
     * @param key
     * @param scope
     * @return
     */
    private SettingValue getSettingAtScopeLevel(String key, PlanUid scopeId, SettingScope scope) {
        // This method assumes that we will only have at most 1 scoped setting key for each key and scope.
        for (SettingValue setting : settingsStorage.get(key, scopeId)) {
            if (setting.scope == scope) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Looks for any setting in the current settings that covers this setting, and is locked.
     * 
     * @param proposedSetting
     * @return
     */
    private boolean isLocked(SettingValue proposedSetting) {
        Collection<SettingValue> existingSettings = settingsStorage.get(proposedSetting.keyName,
                proposedSetting.planUid);
        if (!LangUtils.hasElements(existingSettings)) {
            return false;
        }
        for (SettingValue existingSetting : existingSettings) {
            // A lock at the same or a broader scope than the proposal blocks it; compare is
            // expected to return -1 when the proposal is broader than the existing scope.
            if (scopeComparator.compare(proposedSetting.scope, existingSetting.scope) > -1
                    && existingSetting.isLocked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the settings from the authority once it is ready. Events for the provider authority are ignored.
     * 
     * @param event
     */
    @Subscribe
    public void onPeerReady(PeerReadyEvent event) {
        try {
            // The provider authority check comes first, so a peer that is both provider authority
            // and authority never triggers a request.
            if (event.getPeerConnectInfo().isProviderAuthority()) {
                log.debug("Ignoring PeerReadyEvent for provider authority, {}:", event);
                return;
            }
            if (event.getPeerConnectInfo().isAuthority()) {
                log.debug("Received PeerReadyEvent for authority, requesting settings {}:", event);
                // Requesting settings and starting the retry worker run each time the authority
                // becomes ready, which includes reconnects.
                authProxy.requestSettings();
                settingsUpdater.startRetryWorker();
            }
        } catch (Exception ex) {
            log.warn("Exception occurred while handling PeerReadyEvent", ex);
        }
    }

    /**
     * Handles a settings get response message from the authority.
     */
    @Override
    public void onSettingsGetResponse(List<SettingValue> messageSettings, ScopeGroupState orgSettingState,
            ScopeGroupState deviceSettingState) {
        log.debug("SettingsMessageHandler: onSettingsGetResponse");

        Set<SettingValue> previousSettings = null;
        Set<SettingValue> updatedSettings = null;
        Set<SettingValue> removed = null;
        Collection<SettingValue> changed = null;

        log.debug("Received SettingsGetResponse, message settings {}, orgState={} deviceState={}",
                messageSettings, orgSettingState, deviceSettingState);

        try (final SettingsTransaction tx = settingsStorage.beginTransaction()) {

            // The before-snapshot is taken under the same lock as the write, so removed reflects
            // only this response's effect.
            previousSettings = new HashSet<>(settingsStorage.getAll());

            // Build the list of changes from the current stored settings and the settings in the get response.
            changed = getChangedSettings(messageSettings, false);

            // Clear saved settings at all scopes that are not up to date.
            Set<SettingScope> scopesToClear = new HashSet<>();
            // Only a scope group the authority marks stale has its saved values cleared;
            // up-to-date groups keep theirs.
            if (!orgSettingState.upToDate) {
                scopesToClear.addAll(orgSettingState.includedScopes);
            }
            if (!deviceSettingState.upToDate) {
                scopesToClear.addAll(deviceSettingState.includedScopes);
            }
            if (!scopesToClear.isEmpty()) {
                settingsStorage.clearSaved(scopesToClear);
            }

            // Reset the setting store and save.
            updatedSettings = new HashSet<>(settingsStorage.getAll());
            for (SettingValue update : messageSettings) {
                if (update.isLocked) {
                    // Locked entries are removed first because the set matches on key, plan and
                    // scope only; addAll would otherwise keep the old element and lose the new
                    // lock flag.
                    updatedSettings.remove(update);
                }
            }
            updatedSettings.addAll(messageSettings);

            // Null dates leave the stored timestamps unchanged.
            settingsStorage.setAll(updatedSettings, orgSettingState.settingsDate, deviceSettingState.settingsDate);
        }

        // Difference uses SettingValue equality; a value that changes without being removed
        // appears in changed, not removed.
        removed = Sets.difference(previousSettings, updatedSettings);

        if (LangUtils.hasElements(changed) || LangUtils.hasElements(removed)) {
            sendSettingsUpdateNotification(changed, removed);
        }
    }

    /**
     * Updates this device's settings with values provided by the authority.
     */
    @Override
    public void onSettingsUpdate(List<SettingValue> messageSettings) {
        log.debug("SettingsMessageHandler: onSettingsUpdate");

        Collection<SettingValue> changed = null;

        try (SettingsTransaction tx = settingsStorage.beginTransaction()) {
            changed = getChangedSettings(messageSettings, false);
            // getChangedSettings never returns null, so this check always passes; an empty list
            // makes setAll write nothing, though it still saves the model.
            if (changed != null) {
                settingsStorage.setAll(changed);
            }
        }

        if (LangUtils.hasElements(changed)) {
            sendSettingsUpdateNotification(changed, null);
        }
    }

    /**
     * Settings are keyed by a name string paired with a device unique ID of the plan it applies to(if applicable).
     *
     */
    static class MapKey {
        public final String name;
        public final PlanUid scopeId;

        public static MapKey from(SettingValue setting) {
            return new MapKey(setting.keyName, setting.planUid);
        }

        public static MapKey from(String key, PlanUid scopeId) {
            return new MapKey(key, scopeId);
        }

        private MapKey(String name, PlanUid scopeId) {
            this.name = name;
            this.scopeId = scopeId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((scopeId == null) ? 0 : scopeId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MapKey other = (MapKey) obj;
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            if (scopeId == null) {
                if (other.scopeId != null) {
                    return false;
                }
            } else if (!scopeId.equals(other.scopeId)) {
                return false;
            }
            return true;
        }
    }
}
