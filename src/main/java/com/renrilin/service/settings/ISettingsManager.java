/*
 * Contract for reading and writing settings, either general or tied to a plan, with getters that
 * fall back to a caller-given default, plus bulk update and teardown.
 */
package com.renrilin.service.settings;

import com.renrilin.keys.PlanUid;

import java.util.Collection;

public interface ISettingsManager {

    void updateSettings(Collection<SettingValue> settings);

    void setPlanSetting(PlanUid planUid, String key, String value);

    String getPlanSetting(PlanUid planUid, String key, String defaultValue);

    void setGeneralSetting(String key, String value);

    String getGeneralSetting(String key, String defaultValue);
    
    void tearDown();
}
