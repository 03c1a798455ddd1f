/*
 * Keeps plan event delivery and the detection service in step with licensing, settings and the
 * plan network. At construction and on each PlanNetworkUpdatedEvent it builds a map from each plan
 * to RemotePlanDestinationPeer objects and hands it to the PlanEventManager. Those peers call back
 * into isAvailable and sendEvents. Detection runs only while both the license permission flag and
 * the detection setting flag are true. Peer-ready and settings events update those flags and call
 * toggleDetection when a value changes, and every bus handler catches and logs its exceptions.
 */
package com.renrilin.service.security;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.ixlatra.service.detect.DetectionService;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.event.StorageReadyEvent;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.IPlanEventMessageHandler;
import com.renrilin.plan.planevent.IRemotePlanDestination;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.plan.planevent.PlanEventManager;
import com.renrilin.protos.shared.securityplan.SecurityPlanMessages;
import com.renrilin.security.plan.SecurityPlanMessageFactory;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.peer.IMessenger;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanPeer;
import com.renrilin.service.plan.PlanPeerNetwork;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SecurityManager implements ISecurityManager {

  private static final Logger log = LoggerFactory.getLogger(SecurityManager.class);
  
  /**
   * General setting key that enables detection; a missing value is read with the default "false",
   * and removing the key turns detection off.
   */
  private static final String DETECTION_SETTING_KEY = "org-securityTools-enable";

  private final ILicenseProvider licenseProvider;
  private final IPlanNetworkManager planManager;
  private final PlanEventManager eventManager;
  private final EventBus eventBus;
  private final IMessenger messenger;
  private final SecurityPlanMessageFactory messageFactory;
  private final DetectionService detectionService;
  private final ISettingsManager settingsManager;

  /**
   * Last known license permission. It is replaced on each authority peer-ready event, and the old
   * value is compared so that detection is toggled only on a change.
   */
  private final AtomicBoolean securityToolsPermission;
  /**
   * Last known value of the detection setting, updated from settings notifications.
   */
  private final AtomicBoolean detectionEnabled;

  public SecurityManager(ILicenseProvider licenseProvider,
      IPlanNetworkManager planManager,
      PlanEventManager eventManager,
      EventBus eventBus,
      IMessenger messenger,
      SecurityPlanMessageFactory messageFactory,
      ISettingsManager settingsManager,
      DetectionService detectionService) {
    Preconditions.checkNotNull(licenseProvider);
    Preconditions.checkNotNull(planManager);
    Preconditions.checkNotNull(eventManager);
    Preconditions.checkNotNull(eventBus);
    Preconditions.checkNotNull(messenger);
    Preconditions.checkNotNull(messageFactory);
    Preconditions.checkNotNull(settingsManager);
    Preconditions.checkNotNull(detectionService);

    this.licenseProvider = licenseProvider;
    this.planManager = planManager;
    this.eventManager = eventManager;
    this.eventBus = eventBus;
    this.messenger = messenger;
    this.messageFactory = messageFactory;
    this.settingsManager = settingsManager;
    this.detectionService = detectionService;

    // Both flags are set before the first toggleDetection call, so the first start or stop
    // decision uses current license and setting values.
    this.securityToolsPermission = new AtomicBoolean(licenseProvider.hasSecurityToolsPermission());
    // Boolean.valueOf is true only for "true" in any letter case, so any other stored text, like
    // the default, leaves detection off.
    this.detectionEnabled = new AtomicBoolean(Boolean.valueOf(this.settingsManager.getGeneralSetting(DETECTION_SETTING_KEY, "false")));
    
    modelUpdate();
    toggleDetection();

    // Registration comes after every field is set and the first model update has run, so bus
    // handlers never see an incomplete instance.
    eventBus.register(this);
  }

  @Override
  public void tearDown() {
    // Unregistering first stops bus callbacks from restarting detection or pushing model updates
    // into the services torn down after it.
    eventBus.unregister(this);
    detectionService.tearDown();
    eventManager.tearDown();
  }

  @Override
  public IPlanEventMessageHandler getEventMessageHandler() {
    // The same PlanEventManager instance serves as both the message handler and the event manager.
    return this.eventManager;
  }

  @Override
  public IPlanEventManager getPlanEventManager() {
    return this.eventManager;
  }

  @Override
  public DetectionService getDetectionService() {
    return detectionService;
  }

  @Override
  public void wakeupPlanEventSendWorker() {
    eventManager.wakeupPlanEventSendWorker();
  }

  @Subscribe
  public void onPeerReady(PeerReadyEvent event) {
    try {
      // Only a connection to an authority triggers a recheck of the license permission; other
      // peers are ignored.
      if (event.getPeerConnectInfo().isAuthority()) {
        boolean newPerm = licenseProvider.hasSecurityToolsPermission();
        // getAndSet returns the previous value: if it was false and is now true, the change is
        // logged and detection starts if the setting is also on.
        boolean origPerm = securityToolsPermission.getAndSet(newPerm);
        if (origPerm != newPerm) {
          log.debug("SecurityTools license permission has changed from {} to {}", origPerm, newPerm);
          toggleDetection();
        }
      }
    }
    catch (Exception e) {
      log.warn("Failed to handle peer ready event={}", event, e);
    }
  }

  @Subscribe
  public void onSettingsChanged(SettingsUpdateNotification notification) {
    try {
      Boolean newValue = null;
      // An updated value takes precedence, and a removal is checked only when the key was not
      // updated. A removal counts as false. When the notification does not touch the key, newValue
      // stays null and nothing changes.
      SettingValue changedValue = notification.getUpdatedGeneralSettingForKey(DETECTION_SETTING_KEY);
      if (changedValue != null) {
        newValue = Boolean.valueOf(changedValue.value);
      }
      else {
        SettingValue removedValue = notification.getRemovedGeneralSettingForKey(DETECTION_SETTING_KEY);
        if (removedValue != null) {
          newValue = false;
        }
      }
      if (newValue != null) {
        // Compares with the previous flag returned by getAndSet: setting "TRUE" while the flag was
        // false stores true and calls toggleDetection.
        if (newValue != detectionEnabled.getAndSet(newValue)) {
          log.debug("Detection Enabled setting has changed to {}", newValue);
          toggleDetection();
        }
      }
    }
    catch (Exception e) {
      log.warn("Failed to handle settings update notification={}", notification, e);
    }
  }
  
  /**
   * Synchronized so that concurrent handlers cannot interleave start and stop. Both flags are read
   * at call time, so the service is started only when both are true and stopped otherwise, even if
   * it is already in that state.
   */
  private synchronized void toggleDetection() {
    log.info("SecurityManager status: securityToolsPermission={}, detectionEnabled={}", securityToolsPermission.get(), detectionEnabled.get());
    if (securityToolsPermission.get() && detectionEnabled.get()) {
      detectionService.startService();
    }
    else {
      detectionService.stopService();
    }
  }

  @Subscribe
  public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {
    try {
      log.trace("SecurityManager", "PlanNetworkUpdatedEvent");
      modelUpdate();
    }
    catch (Exception e) {
      log.warn("Failed to handle plan network updated event={}", event, e);
    }
  }

  private void modelUpdate() {
    // Builds a fresh map on each call, with one entry per plan network and one peer per
    // destination GUID. The whole map goes to the event manager in a single call, and a plan with
    // no destinations maps to an empty set.
    Map<PlanUid, Set<IRemotePlanDestination>> planDestinationsMap = new HashMap<PlanUid, Set<IRemotePlanDestination>>();
    Collection<PlanPeerNetwork> planNetworks = planManager.getPlanPeerNetworks();
    for (PlanPeerNetwork planNetwork : planNetworks) {
      PlanUid planUid = planNetwork.getPlanUid();

      Set<DestinationGuid> destinationGuids = planNetwork.getDestinationGuids();
      Set<IRemotePlanDestination> planDestinations = new HashSet<IRemotePlanDestination>(destinationGuids.size());
      for (DestinationGuid destGuid : destinationGuids) {
        // Each peer holds this manager, so the event manager's availability checks and sends come
        // back through here.
        planDestinations.add(new RemotePlanDestinationPeer(this, planUid, destGuid));
      }
      planDestinationsMap.put(planUid, planDestinations);
    }

    eventManager.updatePlanDestinations(planDestinationsMap);
  }

  @Subscribe
  public void onStorageReadyEvent(StorageReadyEvent event) {
    try {
      Set<PlanUid> planUids = event.getReadyPlans();
      DestinationGuid destinationGuid = event.getReadyDestinationGuid();
      // Passes on the plans and the destination whose storage became ready, so the event manager
      // can act on them.
      eventManager.storageReady(planUids, destinationGuid);
    }
    catch (Exception e) {
      log.warn("Failed to handle storage ready event={}", event, e);
    }
  }

  /**
   * Availability is the plan network manager's storage-ready state for this plan and destination
   * pair.
   */
  boolean isAvailable(PlanUid planUid, DestinationGuid destinationGuid) {
    boolean ready = planManager.isStorageReady(planUid, destinationGuid);

    return ready;
  }

  /**
   * Called through RemotePlanDestinationPeer. It returns false without sending when the plan
   * network or its peer for the destination is missing.
   */
  boolean sendEvents(PlanUid planUid, DestinationGuid destinationGuid, Collection<IPlanEvent> events, Collection<PlanEventExternalPayload> eventPayloads) throws Exception {
    PlanPeerNetwork planNetwork = planManager.getPlanPeerNetwork(planUid);
    if (planNetwork == null) {
      log.info("Not sending events, no PlanNetwork for planUid {}", planUid);
      return false;
    }

    PlanPeer planPeer = planNetwork.getPlanPeerForDestination(destinationGuid);
    if (planPeer == null) {
      log.info("Not sending events, no PlanPeer for planUid {}, destinationGuid {}", planUid, destinationGuid);
      return false;
    }

    log.debug("sendEvents. planPeer={}, planUid={}, destinationGuid={}, events={}, eventPayloads={}", planPeer, planUid, destinationGuid, events, eventPayloads);
    // All events and payloads go into one notification message, addressed by plan and destination.
    SecurityPlanMessages.SecurityPlanEventsNotification message = messageFactory.buildSecurityPlanEventRequest(planUid, destinationGuid, events, eventPayloads);
    // The result is whatever the messenger returns for a send to the peer's GUID.
    return messenger.send(planPeer.getGuid(), message);
  }

  @Override
  public void log() {
    // Logs the license permission flag, then hands off to the plan and event managers for their
    // own state.
    log.info("SecurityManager.securityModulePermission={}", securityToolsPermission);
    planManager.log();
    eventManager.log();
  }

  /**
   * Service command that wakes the running manager's event send worker; it does nothing when the
   * application has no security manager.
   */
  public static class WakeupPlanEventSendWorkerCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
      ISecurityManager securityManager = app.getSecurityManager();
      if (securityManager != null) {
        securityManager.wakeupPlanEventSendWorker();
      }
    }

  }
  
  /**
   * Service command that runs detection event processing on the manager's detection service, and
   * is skipped when no security manager exists.
   */
  public static class ProcessDetectionEventsCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
      ISecurityManager securityManager = app.getSecurityManager();
      if (securityManager != null) {
        securityManager.getDetectionService().processDetectionEvents();
      }
    }
    
  }

}
