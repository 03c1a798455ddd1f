/*
 * Converts settings in both directions between the local SettingValue and SettingScope types and
 * their protobuf counterparts, singly or as lists. Scope conversion goes through one bidirectional
 * map. Setting conversion uses that map for the scope field and maps absent optional proto fields
 * to null and back.
 */
package com.renrilin.service.settings;

import com.renrilin.keys.PlanUid;
import com.renrilin.protos.shared.authority.SettingsStructure;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SettingValueAdapter {
    /**
     * Maps each of the eight local scopes to one proto scope. As a BiMap it rejects a second key
     * for an already mapped proto value, so any new mapping needs a distinct proto scope.
     */
    private static final BiMap<SettingScope, SettingsStructure.Scope> scopeMap = HashBiMap.create();

    static {
        scopeMap.put(SettingScope.SYSTEM, SettingsStructure.Scope.SYSTEM);
        scopeMap.put(SettingScope.ORG_PLAN, SettingsStructure.Scope.ORG_PLAN);
        scopeMap.put(SettingScope.ORG, SettingsStructure.Scope.ORG);
        scopeMap.put(SettingScope.USER, SettingsStructure.Scope.USER);
        scopeMap.put(SettingScope.DEVICE, SettingsStructure.Scope.DEVICE);
        scopeMap.put(SettingScope.PLAN, SettingsStructure.Scope.PLAN);
        scopeMap.put(SettingScope.PLAN_USER, SettingsStructure.Scope.PLAN_USER);
        scopeMap.put(SettingScope.PLAN_DEVICE, SettingsStructure.Scope.PLAN_DEVICE);
    }

    /**
     * Looks up through the inverse view, so a proto scope with no mapping yields null.
     */
    public static SettingScope fromProto(SettingsStructure.Scope scope) {
        return scopeMap.inverse().get(scope);
    }

    public static SettingsStructure.Scope toProto(SettingScope scope) {
        return scopeMap.get(scope);
    }

    /**
     * Keeps input order and size, and an empty collection gives an empty list.
     */
    public static List<SettingValue> fromProto(Collection<SettingsStructure.Setting> protoSettings) {
        List<SettingValue> settingValues = new ArrayList<SettingValue>(protoSettings.size());
        for (SettingsStructure.Setting setting : protoSettings) {
            settingValues.add(fromProto(setting));
        }
        return settingValues;
    }

    public static List<SettingsStructure.Setting> toProto(Collection<SettingValue> settingValues) {
        List<SettingsStructure.Setting> protoSettings = new ArrayList<SettingsStructure.Setting>(settingValues.size());
        for (SettingValue settingValue : settingValues) {
            protoSettings.add(toProto(settingValue));
        }
        return protoSettings;
    }

    /**
     * An absent value or plan uid becomes null, and every result is marked saved.
     */
    public static SettingValue fromProto(SettingsStructure.Setting protoSetting) {
        SettingScope scope = SettingValueAdapter.fromProto(protoSetting.getScope());
        String value = protoSetting.hasValue() ? protoSetting.getValue() : null;
        PlanUid planUid = protoSetting.hasPlanUid() ? PlanUid.of(protoSetting.getPlanUid()) : null;
        SettingValue setting = new SettingValue(protoSetting.getKey(), value, scope, protoSetting.getLocked(),
            planUid);
        setting.setSaved(true);
        return setting;
    }

    /**
     * A null value or plan uid is left unset, matching fromProto, so a setting with neither
     * round-trips with both still null. The saved flag is not carried into the proto.
     */
    public static SettingsStructure.Setting toProto(SettingValue settingValue) {
        SettingsStructure.Setting.Builder sm = SettingsStructure.Setting.newBuilder()
                .setKey(settingValue.keyName)
                .setLocked(settingValue.isLocked)
                .setScope(SettingValueAdapter.toProto(settingValue.scope));
        if (settingValue.value != null) {
            sm.setValue(settingValue.value);
        }
        if (settingValue.planUid != null) {
            sm.setPlanUid(settingValue.planUid.asPrimitive());
        }

        return sm.build();
    }
}
