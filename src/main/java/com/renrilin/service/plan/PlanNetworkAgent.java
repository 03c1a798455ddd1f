/*
 * Registers one receiver proxy on a session for eight response and notification message types,
 * then turns each incoming message into a unit of work for the shared receipt executor. Each unit
 * converts the protobuf payload into model objects through PlanNetworkProtoAdapter and passes them
 * to the single handler. Where a handler method takes the sender, the work also passes the remote
 * guid from the wrapper. sessionStartUp binds each type to a proxy wrapping this agent, and the
 * matching receiveMessage overload handles messages of that type. Both fields are final and set
 * once, and teardown does nothing, so the agent holds no per-session state.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.shared.StorageNotificationMessages.PlanStorageMovedNotification;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.DestinationsGetResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.PlanMembershipResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.PlanNetworksResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.PlansGetResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure.PlanNetwork;
import com.renrilin.protos.shared.authority.StorageMessages.StorageGetResponse;
import com.renrilin.protos.shared.authority.StorageMessages.StorageValidationResponse;
import com.renrilin.protos.shared.authority.StorageMessages.StorageVersionUpdateResponse;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork;
import com.renrilin.service.plan.StorageManager.PeerPlanStorage;
import com.renrilin.utils.LangUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the transformation between wire messages and App-specific model objects.
 */
public class PlanNetworkAgent implements IPeerAgent {
    
    /**
     * Receives every converted result; the constructor rejects null, so the work units never need
     * to check it.
     */
    private final IPlanNetworkMessageHandler handler;
    /**
     * Every receiveMessage overload hands its work here instead of converting the message inline.
     */
    private final MessageReceiptExecutor msgReceiptExecutor;

    /**
     * Both arguments are checked before assignment, so a null fails at construction with Guava's
     * NullPointerException rather than later when a message arrives.
     */
    public PlanNetworkAgent(IPlanNetworkMessageHandler handler, MessageReceiptExecutor msgReceiptExecutor) {
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(msgReceiptExecutor);
        this.handler = handler;
        this.msgReceiptExecutor = msgReceiptExecutor;
    }

    public void sessionStartUp(Session session) throws AgentStartUpException {
        // A single proxy wrapping this agent is shared by all eight registrations below, and each
        // type registered here has a matching receiveMessage overload in this class.
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);

        session.setMessageReceiver(defaultProxy, DestinationsGetResponse.class);
        session.setMessageReceiver(defaultProxy, PlansGetResponse.class);
        session.setMessageReceiver(defaultProxy, StorageGetResponse.class);
        session.setMessageReceiver(defaultProxy, PlanNetworksResponse.class);
        session.setMessageReceiver(defaultProxy, StorageValidationResponse.class);
        session.setMessageReceiver(defaultProxy, StorageVersionUpdateResponse.class);
        session.setMessageReceiver(defaultProxy, PlanStorageMovedNotification.class);
        session.setMessageReceiver(defaultProxy, PlanMembershipResponse.class);
    }
    
    public void receiveMessage(final ProtoWrapper wrapper, final DestinationsGetResponse msg) {
        // Conversion and the handler call sit inside doWork, so they happen only when the executor
        // runs the work, not at the moment of receipt.
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<DestinationsGetResponse>(wrapper, msg) {
            public void doWork() {
                // Destination replies carry no sender identity to the handler; only the converted
                // list is passed on.
                List<Destination> destinations = PlanNetworkProtoAdapter.destinationsFromProto(msg.getDestinationsList());
                handler.onDestinationsGetResponse(destinations);
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final PlansGetResponse msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<PlansGetResponse>(wrapper, msg) {
            public void doWork() {
                List<Plan> plans = PlanNetworkProtoAdapter.plansFromProto(msg.getPlansList());
                handler.onPlansGetResponse(plans);                
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final StorageGetResponse msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<StorageGetResponse>(wrapper, msg) {
            public void doWork() {
                List<PlanStorage> planStorageModels = PlanNetworkProtoAdapter.planStorageFromProto(msg.getPlanStorageList());
                // The handler gets the sender's raw guid from the wrapper, letting it tell which
                // peer the storage list came from.
                handler.onStorageGetResponse(wrapper.getRemoteGuid(), planStorageModels);                
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final StorageVersionUpdateResponse msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<StorageVersionUpdateResponse>(wrapper, msg) {
            public void doWork() {
                List<PlanStorage> planStorageModels = PlanNetworkProtoAdapter.planStorageFromProto(msg.getPlanStorageList());
                // Same shape as the storage get reply: the same adapter converts the list, but the
                // result goes to the version update callback with the sender's raw guid.
                handler.onStorageVersionUpdateResponse(wrapper.getRemoteGuid(), planStorageModels);                
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final PlanNetworksResponse msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<PlanNetworksResponse>(wrapper, msg) {
            public void doWork() {
                List<PlanNetwork> networkList = msg.getNetworkList();
                // Presized to the network count. Each PlanNetwork is unwrapped to its inner plan
                // peer network before conversion, so the output keeps the message's order, one
                // entry per network.
                List<PlanPeerNetwork> planPeerNetworks = new ArrayList<PlanPeerNetwork>(networkList.size());
                for (PlanNetwork planNetwork: networkList) {
                    planPeerNetworks.add(PlanNetworkProtoAdapter.fromProto(planNetwork.getPlanPeerNetwork()));
                }
                handler.onPlanNetworksResponse(wrapper.getRemoteGuid(), planPeerNetworks);                
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final StorageValidationResponse msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<StorageValidationResponse>(wrapper, msg) {
            public void doWork() {
                // Confirmed and unknown ids arrive as raw longs and go through toPlanUids, while
                // moved entries go through the adapter. Here the sender guid is wrapped in
                // ComputerGuid, unlike the storage get and version update replies, which pass it
                // raw.
                List<Long> confirmedPlanUids = msg.getConfirmedStorageList();
                List<PeerPlanStorage> movedStorage = PlanNetworkProtoAdapter.peerPlanStorageFromProto(msg.getMovedStorageList());
                List<Long> unknownPlanUids = msg.getUnknownStorageList();
                handler.onStorageValidationResponse(ComputerGuid.of(wrapper.getRemoteGuid()), toPlanUids(confirmedPlanUids), 
                        movedStorage, toPlanUids(unknownPlanUids));                
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final PlanStorageMovedNotification msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<PlanStorageMovedNotification>(wrapper, msg) {
            public void doWork() {
                // The notification holds one moved storage entry, not a list, and the handler
                // receives it with the sender's ComputerGuid.
                PeerPlanStorage movedStorage = PlanNetworkProtoAdapter.fromProto(msg.getPeerPlanStorage());
                handler.onStorageMoved(ComputerGuid.of(wrapper.getRemoteGuid()), movedStorage);                
            }
        });
    }

    public void receiveMessage(final ProtoWrapper wrapper, final PlanMembershipResponse msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<PlanMembershipResponse>(wrapper, msg) {
            public void doWork() {
                // Membership results, like destinations and plans, are passed without the sender
                // guid.
                List<PlanMembership> planMemberships = PlanNetworkProtoAdapter.fromProto(msg.getMembershipList());
                handler.onPlanMembershipResponse(planMemberships);                
            }
        });
    }
    
    /**
     * Nothing is undone here; the receivers registered in sessionStartUp are not removed by this
     * method.
     */
    public void sessionTearDown(Session session) throws AgentTearDownException {

    }
    
    /**
     * Always returns a new list and never null. When LangUtils.hasElements reports no elements,
     * the loop is skipped and the result is empty, so handlers can iterate without a null check.
     * For example, [5, 9] becomes [PlanUid.of(5), PlanUid.of(9)] in the same order.
     */
    private List<PlanUid> toPlanUids(List<Long> longUids) {
        List<PlanUid> planUids = new ArrayList<PlanUid>();
        if (LangUtils.hasElements(longUids)) {
            for (Long id: longUids) {
                planUids.add(PlanUid.of(id));
            }
        }
        return planUids;
    }
}
