package com.renrilin.service.plan;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.peer.AuthorizedMessageSender;
import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * Sends plan requests to a single peer through AuthorizedMessageSender, building each message with
 * the factory.
 */
public class PlanNetworkMessenger {

  private final AuthorizedMessageSender messenger;
  private final PlanNetworkMessageFactory messageFactory;

  /**
   * Both collaborators are required up front so that a missing one fails at construction rather
   * than on the first send.
   */
  public PlanNetworkMessenger(AuthorizedMessageSender messenger, PlanNetworkMessageFactory messageFactory) {
    super();
    Preconditions.checkNotNull(messenger);
    Preconditions.checkNotNull(messageFactory);
    this.messenger = messenger;
    this.messageFactory = messageFactory;
  }

  /**
   * Issue a request to the identified peer to tell us their destinations
   * 
   * @param guid is the peer guid of the client we're asking for data from
   */
  void requestDestinations(ComputerGuid guid) {
    this.messenger.safeSend(guid, this.messageFactory.buildDestinationsGetRequest());
  }

  /**
   * Issue a request to the identified peer to tell us the plans they know about
   * 
   * @param guid is the peer guid of the client we're asking for data from
   */
  void requestPlans(ComputerGuid guid) {
    this.messenger.safeSend(guid, this.messageFactory.buildPlansGetRequest());
  }

  /**
   * Passes null so the request carries no plan or destination filter.
   */
  public void requestPlanStorage(ComputerGuid guid) {
    this.messenger.safeSend(guid, this.messageFactory.buildStorageGetRequest(null));
  }

  /**
   * Request storage destination data from the identified client.
   * 
   * @param guid is the peer guid of the client we're asking for data from
   */
  public void requestPlanStorage(ComputerGuid guid, Set<PlanDestinations> planDestinations) {
    this.messenger.safeSend(guid, this.messageFactory.buildStorageGetRequest(planDestinations));
  }

  /**
   * Issue a request to the identified peer to tell us their network of peers for each plan
   * 
   * @param guid is the peer guid of the client we're asking for data from
   */
  void requestPlanNetworks(ComputerGuid guid, Set<PlanDestinations> planDestinations) {
    this.messenger.safeSend(guid, this.messageFactory.buildPlanNetworksRequest(planDestinations));
  }

  /**
   * Request plan membership data from the identified client
   * 
   * @param guid is the peer guid of the client we're asking for data from
   */
  public void requestPlanMembership(ComputerGuid guid, Set<Plan> plansToCheck) {
    // Skips the send entirely when there is nothing to ask about, so no empty membership request
    // goes out.
    if (plansToCheck == null || plansToCheck.isEmpty())
      return;
    this.messenger.safeSend(guid, this.messageFactory.buildPlanMembershipRequest(plansToCheck));
  }

  /**
   * Simple container class to contain all of the mappings of plans and destinations
   * which are required to fulfil a single request.
   */
  static class PlanDestinations {
    public final PlanUid planUid;
    public final Set<DestinationGuid> destinations;

    PlanDestinations(PlanUid planUid, Set<DestinationGuid> destinations) {
      this.planUid = planUid;
      this.destinations = destinations;
    }

  }

}
