/*
 * Builds the two outbound settings requests: a put request from local setting values, and a
 * get-all request carrying the last known update times of the org and device scope groups.
 */
package com.renrilin.service.settings;

import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.authority.SettingsStructure;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class MessageFactory {

    public SettingsMessages.SettingsPutRequest buildSettingUpdate(Collection<SettingValue> settings) {
        // Conversion keeps the collection's order, and an empty collection gives a request with no
        // settings.
        List<SettingsStructure.Setting> settingsProtoValue = SettingValueAdapter.toProto(settings);
        return SettingsMessages.SettingsPutRequest.newBuilder()
                .addAllSettings(settingsProtoValue)
                .build();
    }

    public SettingsMessages.SettingsGetAllRequest buildSettingsGetAllRequest(Date orgScopeGroupLastUpdate, Date deviceScopeGroupLastUpdate) {
        SettingsMessages.SettingsGetAllRequest.Builder builder = SettingsMessages.SettingsGetAllRequest.newBuilder();

        // A null date leaves its field unset rather than sending a value. A non-null date is sent
        // as epoch milliseconds, so a Date 1500 ms after the epoch becomes 1500.
        if (orgScopeGroupLastUpdate != null) {
            builder.setLastOrgDate(orgScopeGroupLastUpdate.getTime());
        }
        if (deviceScopeGroupLastUpdate != null) {
            builder.setLastDeviceDate(deviceScopeGroupLastUpdate.getTime());
        }
        return builder.build();
    }

}
