/*
 * Receives security plan event acknowledgements from peer sessions and passes each one to the plan
 * event message handler. On session start it registers itself, through a MessageReceiverProxy, as
 * the receiver for the acknowledgement message type. Each incoming message is handed to the
 * MessageReceiptExecutor as always-executed work. That work converts the proto's plan UID,
 * destination GUID and event index list into an EventBatchAcknowledgment.
 */
package com.renrilin.service.security;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.plan.planevent.EventBatchAcknowledgment;
import com.renrilin.plan.planevent.EventIndex;
import com.renrilin.plan.planevent.EventIndexProtoAdapter;
import com.renrilin.plan.planevent.IPlanEventMessageHandler;
import com.renrilin.protos.shared.securityplan.SecurityPlanMessages;
import com.renrilin.service.MessageReceiptExecutor;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Handles SecurityPlan messages between peers.
 * 
 */
public class SecurityPlanAgent implements IPeerAgent {

  private final IPlanEventMessageHandler handler;
  private final MessageReceiptExecutor msgReceiptExecutor;

  public SecurityPlanAgent(IPlanEventMessageHandler handler, MessageReceiptExecutor msgReceiptExecutor) {
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(msgReceiptExecutor);

    this.handler = handler;
    this.msgReceiptExecutor = msgReceiptExecutor;
  }

  @Override
  public void sessionStartUp(Session session) throws AgentStartUpException {
    MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
    // Only the acknowledgement message type is registered for this agent on the session.
    session.setMessageReceiver(defaultProxy, SecurityPlanMessages.SecurityPlanEventsAcknowledgement.class);
  }

  @Override
  public void sessionTearDown(Session session) throws AgentTearDownException {
  }

  public void receiveMessage(ProtoWrapper wrapper, SecurityPlanMessages.SecurityPlanEventsAcknowledgement msg) {
    // The proto fields are read and converted inside doWork, when the executor runs the work, not
    // when the message arrives.
    msgReceiptExecutor.onReceiveMessage(wrapper, new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<SecurityPlanMessages.SecurityPlanEventsAcknowledgement>(wrapper, msg) {
      @Override
      public void doWork() {
        PlanUid planUid = PlanUid.of(this.msg.getPlanUid());
        DestinationGuid destinationGuid = DestinationGuid.of(this.msg.getDestinationGuid());
        List<EventIndex> events = EventIndexProtoAdapter.fromProto(this.msg.getEventIndexList());
        EventBatchAcknowledgment ack = new EventBatchAcknowledgment(planUid, destinationGuid, events);

        // Uses the outer instance's handler, while msg above is the work object's own field set
        // from the constructor argument.
        SecurityPlanAgent.this.handler.onEventBatchAck(ack);
      }
    });
  }

}
