/*
 * Sends settings traffic to the authority over AuthorityMessenger. updateSettings pushes local
 * changes and waits for a put response. requestSettings asks for the full settings set and returns
 * without any reply. MessageFactory builds both requests, and SettingsStorage supplies the
 * last-update dates of the org and device scope groups for the get-all request.
 */
package com.renrilin.service.settings;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.service.peer.AuthorityMessenger;

import java.util.Collection;
import java.util.Date;

public class AuthoritySettingsProxy {
    private static final Logger log = LoggerFactory.getLogger(AuthoritySettingsProxy.class);

    private final AuthorityMessenger messenger;
    private final MessageFactory messageFactory;
    private final SettingsStorage settingsStorage;

    public AuthoritySettingsProxy(AuthorityMessenger messenger, MessageFactory messageFactory,
        SettingsStorage settingsStorage) {
        this.messenger = messenger;
        this.messageFactory = messageFactory;
        this.settingsStorage = settingsStorage;
    }

    /**
     * Returns true only when a response arrives and its error list is empty. A null response gives
     * false, and so does any reported error, which is also logged as a warning.
     */
    boolean updateSettings(Collection<SettingValue> settings) {
        SettingsMessages.SettingsPutResponse response = messenger.sendRequest(messageFactory.buildSettingUpdate(settings));
        if (response == null) {
            return false;
        }
        if (!response.getErrorList().isEmpty()) {
            log.warn("Settings update request failed: {}", response.getErrorList());
            return false;
        }
        return true;
    }

    /**
     * The reply is not returned here; SettingsAgent registers a receiver for
     * SettingsGetAllResponse.
     */
    void requestSettings() {
        Date orgScopeGroupTs = settingsStorage.getOrgLastUpdateDate();
        Date deviceScopeGroupTs = settingsStorage.getDeviceLastUpdateDate();
        SettingsMessages.SettingsGetAllRequest request = messageFactory.buildSettingsGetAllRequest(orgScopeGroupTs,
            deviceScopeGroupTs);
        messenger.safeSendMessage(request);
    }
}
