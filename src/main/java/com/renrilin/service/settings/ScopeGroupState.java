/*
 * Records, for one scope group, the settings date and up-to-date flag reported in a get-all
 * response, together with the scopes that group covers. Instances come only from the two
 * factories, which fix the scope set to either the org group or the device group.
 */
package com.renrilin.service.settings;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

/**
 * Value object to hold the state of the latest Settings request result
 */
public class ScopeGroupState {
    /**
     * SYSTEM and ORG form the org group, and the device group is every other scope, six in all.
     * Every instance of a group holds these sets by reference.
     */
    private static EnumSet<SettingScope> ORG_SCOPE_GROUP = EnumSet.of(SettingScope.SYSTEM, SettingScope.ORG);
    private static EnumSet<SettingScope> DEVICE_SCOPE_GROUP = EnumSet.complementOf(EnumSet.of(SettingScope.SYSTEM,
        SettingScope.ORG));

    public final Date settingsDate;
    public final boolean upToDate;
    public final Collection<SettingScope> includedScopes;

    private ScopeGroupState(Collection<SettingScope> includedScopes, Date settingsDate, boolean upToDate) {
        this.includedScopes = includedScopes;
        this.settingsDate = settingsDate;
        this.upToDate = upToDate;
    }

    public static ScopeGroupState createOrgScopeGroupState(Date settingsDate, boolean upToDate) {
        return new ScopeGroupState(ORG_SCOPE_GROUP, settingsDate, upToDate);
    }

    public static ScopeGroupState createDeviceScopeGroupState(Date settingsDate, boolean upToDate) {
        return new ScopeGroupState(DEVICE_SCOPE_GROUP, settingsDate, upToDate);
    }

    @Override
    public String toString() {
        // The included scopes are left out of this text.
        return "ScopeGroupState [settingsDate=" + settingsDate + ", upToDate=" + upToDate + "]";
    }
}
