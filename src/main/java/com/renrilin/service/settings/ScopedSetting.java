package com.renrilin.service.settings;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * The values of one setting key, at most one for each scope.
 */
class ScopedSetting {
    private final String key;
    private final Map<SettingScope, SettingValue> valuesByScope = new EnumMap<>(SettingScope.class);

    /**
     * Where two values share a scope, the one for a plan is kept.
     */
    ScopedSetting(String key, Collection<SettingValue> values) {
        this.key = key;
        for (SettingValue value : values) {
            if (value.scope != null && (value.planUid != null || !valuesByScope.containsKey(value.scope))) {
                valuesByScope.put(value.scope, value);
            }
        }
    }

    /**
     * @return the value at the scope, or null if there is none.
     */
    SettingValue getByScope(SettingScope scope) {
        return valuesByScope.get(scope);
    }

    @Override
    public String toString() {
        return "ScopedSetting[key=" + key + ", values=" + valuesByScope.values() + "]";
    }
}
