/*
 * Enumerates the eight setting scopes, each with a rank from 0 to 7 that
 * ScopeSpecificityComparator compares to order scopes.
 */
package com.renrilin.service.settings;

import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Set;

public enum SettingScope {
    SYSTEM(0),
    ORG(1),
    ORG_PLAN(2),
    PLAN(3),
    USER(4),
    PLAN_USER(5),
    DEVICE(6),
    PLAN_DEVICE(7);

    public static final Set<SettingScope> UNBOUNDED_SCOPES = ImmutableSet.of(SYSTEM, ORG, USER,
        DEVICE);

    /**
     * Every scope except ORG, seven in all.
     */
    public static final Set<SettingScope> BOUNDED_SCOPES = EnumSet.complementOf(EnumSet.of(ORG));
    
    private final int value;

    private SettingScope(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
