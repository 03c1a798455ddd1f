/*
 * Lists the valid values of one scoped setting in scope order, from least to most specific or the
 * reverse. The order is fixed once, by the comparator passed to the constructor.
 */
package com.renrilin.service.settings;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ScopedSettingSorter {
    private static final List<SettingScope> ALL_SCOPES = ImmutableList.of(SettingScope.SYSTEM, SettingScope.ORG_PLAN,
        SettingScope.ORG, SettingScope.USER, SettingScope.DEVICE, SettingScope.PLAN, SettingScope.PLAN_USER,
        SettingScope.PLAN_DEVICE);
    private final List<SettingScope> scopesInAscendingOrder;
    private final List<SettingScope> scopesInDescendingOrder;

    /**
     * Both lists start from all eight scopes, and the descending list is sorted and then reversed.
     * With ScopeSpecificityComparator the ascending order follows getValue: SYSTEM, ORG, ORG_PLAN,
     * PLAN, USER, PLAN_USER, DEVICE, PLAN_DEVICE.
     */
    ScopedSettingSorter(Comparator<SettingScope> scopesByAscendingSpecificityComparator) {
        scopesInAscendingOrder = new ArrayList<>(ALL_SCOPES);
        Collections.sort(scopesInAscendingOrder, scopesByAscendingSpecificityComparator);
        scopesInDescendingOrder = new ArrayList<>(ALL_SCOPES);
        Collections.sort(scopesInDescendingOrder, scopesByAscendingSpecificityComparator);
        Collections.reverse(scopesInDescendingOrder);
    }

    Iterable<SettingValue> getByLeastSpecific(ScopedSetting scopedSetting) {
        return buildIterable(scopedSetting, scopesInAscendingOrder);
    }

    Iterable<SettingValue> getByMostSpecific(ScopedSetting scopedSetting) {
        return buildIterable(scopedSetting, scopesInDescendingOrder);
    }

    /**
     * Skips scopes with no value or an invalid one and builds a new list on each call. Under that
     * comparator, a setting with valid values only at ORG and DEVICE yields [ORG, DEVICE]
     * ascending and [DEVICE, ORG] descending.
     */
    private Iterable<SettingValue> buildIterable(ScopedSetting scopedSetting, List<SettingScope> orderedScopes) {
        List<SettingValue> sortedValues = new ArrayList<>();
        for (SettingScope scope : orderedScopes) {
            SettingValue val = scopedSetting.getByScope(scope);
            if (val != null && val.isValid()) {
                sortedValues.add(val);
            }
        }

        return sortedValues;
    }
}
