package com.renrilin.protos.api;

import com.renrilin.protos.shared.PeerMessages;
import com.renrilin.protos.shared.StorageNotificationMessages;
import com.renrilin.protos.shared.application.event.AppEventMessage;
import com.renrilin.protos.shared.authority.AuthorityMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.authority.SettingsNotificationMessages;
import com.renrilin.protos.shared.authority.StorageMessages;
import com.renrilin.protos.shared.connect.ApiVersionMessages;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.connect.SecurityMessages;
import com.renrilin.protos.shared.connect.TraversalMessage;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.protos.shared.planevent.PlanEventMessages;
import com.renrilin.protos.shared.securityplan.SecurityPlanMessages;

/**
 * The message ids of the shared protocol buffer messages.
 */
public class SharedMessageIdMap extends BaseMessageIdMap {

    /**
     * Registers every shared message type; call before any of them is sent or received. Calling it
     * again changes nothing.
     */
    public static void init() {
        register(ApiVersionMessages.class);
        register(SecurityMessages.class);
        register(HandshakeMessage.class);
        register(TraversalMessage.class);
        register(PeerMessages.class);
        register(LegacyMessages.class);
        register(AuthorityMessages.class);
        register(PlanAdministrationMessages.class);
        register(StorageMessages.class);
        register(StorageNotificationMessages.class);
        register(SettingsMessages.class);
        register(SettingsNotificationMessages.class);
        register(SystemMigrationMessages.class);
        register(PlanEventMessages.class);
        register(SecurityPlanMessages.class);
        register(AppEventMessage.class);
    }
}
