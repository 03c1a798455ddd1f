/*
 * Receives settings messages for a peer session and hands them to SettingsMessageHandler. On
 * session start it routes three inbound message types to a single receiver proxy built on this
 * agent. The two receiveMessage overloads submit work to MessageReceiptExecutor, and that work
 * converts the protos to SettingValue lists and passes them to the handler. The get-all response,
 * which follows a request from AuthoritySettingsProxy.requestSettings, also carries the states of
 * the org and device scope groups.
 */
package com.renrilin.service.settings;

import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.authority.SettingsNotificationMessages;
import com.renrilin.service.MessageReceiptExecutor;

import java.util.Date;
import java.util.List;

public class SettingsAgent implements IPeerAgent {
    private final SettingsMessageHandler handler;
    private final MessageReceiptExecutor msgReceiptExecutor;

    public SettingsAgent(SettingsMessageHandler handler, MessageReceiptExecutor msgReceiptExecutor) {
        this.handler = handler;
        this.msgReceiptExecutor = msgReceiptExecutor;
    }

    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException {
        // One proxy serves every registered type, so each inbound class registered here is
        // delivered to this agent.
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        // Inbound messages
        session.setMessageReceiver(defaultProxy, SettingsNotificationMessages.SettingsUpdateNotification.class);
        session.setMessageReceiver(defaultProxy, SettingsMessages.SettingsGetAllResponse.class);
        session.setMessageReceiver(defaultProxy, SettingsMessages.SettingsPutResponse.class);
    }

    @Override
    public void sessionTearDown(Session session) throws AgentTearDownException {
    }

    // Receive Messages

    public void receiveMessage(final ProtoWrapper wrapper, final SettingsNotificationMessages.SettingsUpdateNotification msg) {
        // Conversion and the handler call happen inside doWork, as executor work rather than
        // directly in this method. The converted values arrive marked saved.
        msgReceiptExecutor.onReceiveMessage(wrapper,
            new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<SettingsNotificationMessages.SettingsUpdateNotification>(
            wrapper, msg) {
            @Override
            public void doWork() {
                List<SettingValue> settings = SettingValueAdapter.fromProto(msg.getSettingsList());
                handler.onSettingsUpdate(settings);
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final SettingsMessages.SettingsGetAllResponse msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper,
            new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<SettingsMessages.SettingsGetAllResponse>(wrapper, msg) {
            @Override
            public void doWork() {
                List<SettingValue> settings = SettingValueAdapter.fromProto(msg.getSettingsList());

                // Each state stays null when its field is absent, so the handler receives null for
                // a missing group. A present state's lastDate in epoch milliseconds becomes a
                // Date, so 0 gives the epoch itself.
                ScopeGroupState orgSettingsState = null;
                ScopeGroupState deviceSettingsState = null;
                if (msg.hasOrgState()) {
                    orgSettingsState = ScopeGroupState.createOrgScopeGroupState(
                        new Date(msg.getOrgState().getLastDate()), msg.getOrgState().getUpToDate());
                }
                // The device state covers the six scopes outside SYSTEM and ORG, and the org state
                // covers those two.
                if (msg.hasDeviceState()) {
                    deviceSettingsState = ScopeGroupState.createDeviceScopeGroupState(
                        new Date(msg.getDeviceState().getLastDate()), msg.getDeviceState().getUpToDate());
                }

                handler.onSettingsGetResponse(settings, orgSettingsState, deviceSettingsState);
            }
        });
    }

}
