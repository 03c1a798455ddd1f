package com.renrilin.service.settings;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Determines the current value of a key/value pair depending on the scope of the current device.
 */
public class SettingsResolver {
    private static Logger log = LoggerFactory.getLogger(SettingsResolver.class);
    private final ScopedSettingSorter settingValueSpecificitySorter = new ScopedSettingSorter(
            new ScopeSpecificityComparator());

    /**
     * Find the least specific locked value, or the most specific value if no locked value exists.
     */
    SettingValue resolveValue(ScopedSetting scopedSetting) {
        SettingValue candidate = null;
        // Walks from least to most specific; the first locked value wins, so a broad lock beats
        // any narrower value. With none locked, the last (most specific) value is returned. Null
        // only if empty.
        for (final SettingValue value : settingValueSpecificitySorter.getByLeastSpecific(scopedSetting)) {
            log.trace("Current value is: {}", value);
            candidate = value;
            if (value.isLocked) {
                return candidate;
            }
        }
        return candidate;
    }
}
