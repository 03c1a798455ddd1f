/*
 * Callback that receives a destination's acknowledgment for one batch of events.
 */
package com.renrilin.plan.planevent;

public interface IPlanEventMessageHandler {
  public void onEventBatchAck(EventBatchAcknowledgment ack);
}
