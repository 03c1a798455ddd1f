package com.renrilin.service.settings;

import com.renrilin.keys.PlanUid;

import java.util.Collection;
import java.util.Date;

/**
 * Settings Storage interface.
 */
public interface SettingsStorage {

    /**
     * Enters a transaction for the settings storage. Returns an object that supports AutoCloseable, and thus can be
     * used as the condition for a try-with-resources statement.
     * 
     * @return
     */
    public SettingsTransaction beginTransaction();

    /**
     * Retrieves the setting matching the given key for the given scopeId.
     * 
     * @param key
     * @param scopeId
     * @return
     */
    public Collection<SettingValue> get(String key, PlanUid scopeId);

    /**
     * Retrieves the collection of all settings in storage.
     * 
     * @return
     */
    public Collection<SettingValue> getAll();

    /**
     * Sets the setting value in the store.
     * 
     * @param setting
     */
    public void set(SettingValue setting);

    /**
     * Sets all settings at once from the given collection.
     * 
     * @param settings
     */
    public void setAll(Collection<SettingValue> settings);

    /**
     * Sets all settings at once from the given collection, and set the last update times. Any time values that are null,
     * should not be set.
     * 
     * @param settings
     * @param orgLastUpdate
     * @param deviceLastUpdate
     */
    public void setAll(Collection<SettingValue> settings, Date orgLastUpdate,
            Date deviceLastUpdate);

    /**
     * Clears out all settings from storage.
     */
    public void clearAll();

    /**
     * Clears all modified entries.
     */
    public void clearSaved();

    /**
     * Clears the modified entries in the given scopes. If the provided scope collection is empty, the method should
     * return without modifying anything.
     */
    public void clearSaved(Collection<SettingScope> clears);

    /**
     * Replaces the current store with the settings in the passed collection.
     * 
     * @param settings
     */
    public void put(Collection<SettingValue> settings, Date orgLastUpdate, Date deviceLastUpdate);

    /**
     * May be null until an authority response has supplied a date.
     */
    public Date getOrgLastUpdateDate();

    public Date getDeviceLastUpdateDate();
}
