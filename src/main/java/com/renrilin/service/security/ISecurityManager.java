/*
 * Interface for the component that holds plan event handling and detection, with a call to wake
 * the event send worker, a state log and shutdown.
 */
package com.renrilin.service.security;

import com.ixlatra.service.detect.DetectionService;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.IPlanEventMessageHandler;

public interface ISecurityManager {

  IPlanEventManager getPlanEventManager();

  IPlanEventMessageHandler getEventMessageHandler();

  DetectionService getDetectionService();

  void wakeupPlanEventSendWorker();

  /** Log the current state of things */
  void log();

  void tearDown();

}
