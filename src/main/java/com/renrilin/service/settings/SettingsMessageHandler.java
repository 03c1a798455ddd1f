package com.renrilin.service.settings;

import java.util.List;

/**
 * 
 * The message handler for high level messages pertaining to the settings system.
 *
 */
public interface SettingsMessageHandler {
    /**
     * called in response to a settings get request it provides all of the settings both from the org and the device
     * as well as current state to help it determine if any of the contained settings (if any) have been modified and
     * what the current state is that an be used to reflect when future queries are needed.
     * 
     * @param list
     */
    public void onSettingsGetResponse(List<SettingValue> list, ScopeGroupState orgSettingState,
            ScopeGroupState deviceSettingState);

    /**
     * Signal a modification to the core settings of a device (device, org, remote)
     * 
     * @param list
     */
    public void onSettingsUpdate(List<SettingValue> list);
}
