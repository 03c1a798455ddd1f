package com.renrilin.service.settings;

import java.util.Comparator;

/**
 * Simple comparator that compares {@link SettingScope}s based on their value (ordinal) as declared in the enum.
 */
class ScopeSpecificityComparator implements Comparator<SettingScope> {
    /**
     * Orders by the declared numeric value, not by ordinal; SYSTEM(0) sorts first and
     * PLAN_DEVICE(7) last.
     */
    @Override
    public int compare(SettingScope first, SettingScope second) {
        if (first.getValue() > second.getValue()) {
            return 1;
        }
        if (first.getValue() < second.getValue()) {
            return -1;
        } else {
            return 0;
        }
    }
}
