package com.renrilin.plan.planevent;

/**
 * Given some metadata about an external payload, process it into a data structure for sending to a remote plan
 *
 */
public interface IPlanEventExternalPayloadProcessor {

  /**
   * Sets the plan destination event todo set this processor works for
   */
  void setPlanDestinationEventTodoSet(PlanDestinationEventTodoSet planDestinationEventTodoSet);

  /**
   * The plan destination event payload todo set is now opened
   */
  void open();

  /**
   * The plan destination event payload todo set is now closed
   */
  void close();

  /**
   * The plan destination event payload todo set is now deleted
   */
  void delete();

  /**
   * Perform any pre-processing steps required in order for the payload to be serialized.
   */
  void preProcess(PlanEventExternalPayloadInfo payload) throws Exception;

  /**
   * Process a payload into an external payload
   */
  PlanEventExternalPayload process(PlanEventExternalPayloadInfo payload) throws Exception;
}
