/*
 * Keeps this device's plan data in step with its authorities and storage peers, driven by peer
 * events from the event bus and by replies to messenger requests. When an authority peer becomes
 * ready, a chain of requests and replies begins: destinations, then plans, then plan storage, then
 * plan networks, and each reply handler sends the next request. Every handler writes into the
 * shared PlanNetworkModel and saves it, while StorageManager tracks and validates storage per
 * peer. The constructor registers the instance on the bus, and tearDown undoes that registration.
 */
package com.renrilin.service.plan;

import com.ixlatra.common.Computer;
import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IAuthorityProvider;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkMessenger.PlanDestinations;
import com.renrilin.service.plan.StorageManager.PeerPlanStorage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves both as the read API over the model, where the getters simply delegate, and as the
 * handler for the response messages that move the initialization chain forward.
 */
public class PlanNetworkManager implements IPlanNetworkManager, IPlanNetworkMessageHandler {
	private static final Logger log = LoggerFactory.getLogger(PlanNetworkManager.class);

	private final PeerNetwork peerNetwork;
	private final PlanNetworkModel planNetworkModel;
	private final ILicenseProvider licenseProvider;
	private final StorageManager storageManager;
	private final PlanNetworkMessenger messenger;
	private final IAuthorityProvider authProvider;
	private final EventBus eventBus;
	/**
	 * Compared with each plan's source computer guid in findSupportedPlans, so only plans created
	 * by this device are kept.
	 */
	private final long localDeviceGuid;

	public PlanNetworkManager(
		final PeerNetwork peerNetwork,
		final PlanNetworkModel planNetworkModel,
		final ILicenseProvider licenseProvider,
		final StorageManager storageManager,
		final PlanNetworkMessenger messenger,
		final IAuthorityProvider authProvider,
		final EventBus eventBus,
		final long localDeviceGuid) {

		// Each dependency is checked so a missing one fails here rather than inside a later event
		// handler; localDeviceGuid is a primitive and needs no check.
		Preconditions.checkNotNull(peerNetwork);
		Preconditions.checkNotNull(planNetworkModel);
		Preconditions.checkNotNull(licenseProvider);
		Preconditions.checkNotNull(storageManager);
		Preconditions.checkNotNull(messenger);
		Preconditions.checkNotNull(authProvider);
		Preconditions.checkNotNull(eventBus);

		this.peerNetwork = peerNetwork;
		this.planNetworkModel = planNetworkModel;
		this.licenseProvider = licenseProvider;
		this.storageManager = storageManager;
		this.messenger = messenger;
		this.authProvider = authProvider;
		this.eventBus = eventBus;
		this.localDeviceGuid = localDeviceGuid;

		// From this point the @Subscribe methods receive PeerReadyEvent and PeerDisconnectedEvent
		// from this bus, even before any other setup.
		eventBus.register(this);
	}

	@Override
	public void tearDown() {
		// Unregistering first stops new peer events from reaching the storage manager while it is
		// being torn down.
		eventBus.unregister(this);
		this.storageManager.tearDown();
	}

	@Subscribe
	public void onPeerReady(final PeerReadyEvent event) {
		log.debug("PeerReady {}, {}", event.getPeer(), event.getPeerConnectInfo());
		try {
			// The permission is checked on every ready event; without it the peer is ignored
			// entirely, including storage validation.
			final boolean hasPermission = licenseProvider.hasV2PlanPermission();

			if (!hasPermission) {
				log.info("User/Device does not have V2PlanPermissions, PlanNetworks will not be intitialized");
				return;
			}

			final PeerConnectInfo peerInfo = event.getPeerConnectInfo();
			// Because of the else-if, a peer flagged as both authority and provider authority only
			// starts the full sequence. A provider authority gets a storage request scoped to the
			// plans that use its cluster's destinations.
			if (peerInfo.isAuthority()) {
				startPlanInitializationSequence();
			} else if (peerInfo.isProviderAuthority()) {
				requestProviderStorage(peerInfo);
			}

			// Storage validation runs apart from the branch above: for storage servers, and for
			// authorities whose cluster already has a plan peer in the model.
			if (peerInfo.isStorageServer() || isAuthorityWithStorage(peerInfo)) {
				final PlanPeer peer = PlanNetworkUtils.findPlanPeer(peerInfo, planNetworkModel.getPlanPeerNetworks());
				if (peer != null) {
					storageManager.validateStorage(peer, peerInfo);
				} else {
					log.info("No PlanPeer found for ready peer {}, skipping storage validation", peerInfo);
				}
			}
		} catch (final Exception e) {
			// Any failure is logged and swallowed so one bad peer cannot break event delivery for
			// others.
			log.warn("Exception occured while handling PeerReadyEvent", e);
		}

	}

	@Subscribe
	public void onPeerDisconnected(final PeerDisconnectedEvent event) {
		try {
			final RemotePeer remotePeer = event.getDisconnectedPeer();
			// The connect info is looked up from the peer network after the disconnect; if it is
			// already gone, the storage manager is not told.
			final PeerConnectInfo peerInfo = peerNetwork.getPeerConnectInfo(ComputerGuid.of(remotePeer.getGuid()));
			if (peerInfo != null) {
				storageManager.onPeerDisconnected(peerInfo);
			} else {
				log.debug("Ignoring peer disconnect for {}, no PeerConnectInfo found", remotePeer);
			}
		} catch (final Exception e) {
			log.warn("Failed to handle peer disconnected event={}", event, e);
		}
	}

	/* Message Handlers */
	@Override
	public void onDestinationsGetResponse(final List<Destination> destinations) {
		// An empty list is still applied, which makes every local destination count as removed and
		// drops the networks and storage tied to them.
		if (destinations.isEmpty()) {
			log.warn("Received an empty Destination list");
		}

		// The local copy is taken before putDestinations because Sets.difference is a live view;
		// e.g. local {A,B,C} and incoming {B,C,D} give removed {A}.
		final Set<Destination> local = new LinkedHashSet<Destination>(planNetworkModel.getDestinations());
		final Set<Destination> removed = Sets.difference(local, new LinkedHashSet<Destination>(destinations));
		planNetworkModel.putDestinations(destinations);
		// Runs after the model holds the new destinations and before save, so one save persists
		// both changes.
		handleRemovedDestinations(removed);
		planNetworkModel.save();

		//Off to the next step in the Init sequence
		messenger.requestPlans(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()));
	}

	@Override
	public void onPlansGetResponse(final List<Plan> plans) {
		// An empty list leaves no supported plans, so every current plan is marked for removal and
		// no storage request is sent.
		if (plans.isEmpty()) {
			log.warn("Received an empty Plan list");
		}

		// plansToRemove is computed before updatePlans, so it compares the filtered reply with the
		// plans the model held before this reply.
		final Set<Plan> supportedPlans = findSupportedPlans(plans);
		final Set<Plan> plansToRemove = findPlansToRemove(supportedPlans, planNetworkModel.getPlans());
		planNetworkModel.updatePlans(supportedPlans);
		planNetworkModel.save();

		//Off to the next step in the Init sequence
		if (!supportedPlans.isEmpty()) {
			// Storage is only requested while at least one supported plan remains.
			log.debug("Requesting PlanStorage from the authority {}", authProvider.getPrivateAuthority().getGuid());
			messenger.requestPlanStorage(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()));
		}

		// PlansGetResponse can be used to instantiate available plans or remove no longer supported plans from this device;
		// membership is fetched for the plans to remove so this device can drop the plans it no longer belongs to
		log.debug("Requesting PlanMembership for removed plans {}", plansToRemove);
		// Membership is requested even when plansToRemove is empty.
		messenger.requestPlanMembership(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()), plansToRemove);

	}

	@Override
	public void onStorageGetResponse(final long authorityGuid, final List<PlanStorage> planStorageFromAuthority) {
		// Replies from guids without current connect info are dropped without touching storage.
		final PeerConnectInfo authorityInfo = peerNetwork.getPeerConnectInfo(ComputerGuid.of(authorityGuid));

		if (authorityInfo == null) {
			log.info("Ignoring StorageGetResponse from guid {}, no PeerConnectInfo found", authorityGuid);
			return;
		}

		// Plan networks are requested here only when the storage manager returns false;
		// onStorageVersionUpdateResponse requests them after applying its updates.
		if (!storageManager.handleStorageFromAuthority(authorityInfo, planStorageFromAuthority)) {
			requestPlanNetworks(authorityGuid);
		}
	}

	@Override
	public void onStorageVersionUpdateResponse(final long authorityGuid, final List<PlanStorage> storageToUpdate) {
		log.debug("Authority {} responded to storage version update with {}", authorityGuid, storageToUpdate);
		// Updates are applied first, then plan networks are requested for that authority whatever
		// the list holds.
		storageManager.updateStorage(storageToUpdate);

		requestPlanNetworks(authorityGuid);
	}

	@Override
	public void onPlanNetworksResponse(final long authorityPeerGuid, final List<PlanPeerNetwork> planPeerNetworks) {
		// Linked sets collect peers across all networks in the reply, so equal PlanPeers from
		// different networks collapse into one.
		Set<PlanPeer> addedPeers = new LinkedHashSet<PlanPeer>();
		Set<PlanPeer> removedPeers = new LinkedHashSet<PlanPeer>();

		for (final PlanPeerNetwork network : planPeerNetworks) {
			PlanPeerNetworkChangeResult result = handlePlanNetworkReplaced(authorityPeerGuid, network);
			addedPeers.addAll(result.addedPeers);
			removedPeers.addAll(result.removedPeers);
		}

		// Save any changes before we start storage validations
		planNetworkModel.save();
		// One update event per reply, posted only after every network in it has been merged and
		// saved.
		sendUpdateEvent();

		// A guid can appear in several PlanPeers, e.g. peer X in plans P1 and P2; only the first
		// one in insertion order is validated.
		final Set<ComputerGuid> validatedPeers = new LinkedHashSet<ComputerGuid>();

		//Added PlanPeers aren't yet validated, validate them now (once per peer guid)
		log.debug("Validate Storage for added PlanPeers {}", addedPeers);
		for (final PlanPeer peer : addedPeers) {
			if (validatedPeers.add(peer.getGuid())) {
				storageManager.validateStorage(peer, PlanNetworkUtils.findPeerConnectInfo(peer, peerNetwork));
			}
		}
	}

	@Override
	public void onStorageValidationResponse(final ComputerGuid fromStoragePeerGuid,
		final List<PlanUid> confirmedPlanUids,
		final List<PeerPlanStorage> movedStorage,
		final List<PlanUid> unknownPlanUids) {
		// Validation replies from peers with no connect info are ignored.
		final PeerConnectInfo storagePeerInfo = peerNetwork.getPeerConnectInfo(fromStoragePeerGuid);
		if (storagePeerInfo == null) {
			log.info("Ignoring StorageValidationResponse from guid {}, no PeerConnectInfo found", fromStoragePeerGuid);
			return;
		}

		storageManager.handleStorageValidation(storagePeerInfo, confirmedPlanUids, movedStorage, unknownPlanUids);
	}

	/**
	 * A completed move is handed to the storage manager as a validation carrying only the moved storage.
	 */
	@Override
	public void onStorageMoved(final ComputerGuid fromStoragePeerGuid, final PeerPlanStorage movedStorage) {
		log.info("onStorageMoved {}, {}", fromStoragePeerGuid, movedStorage);

		// Same lookup rule as validation replies: without connect info the move is dropped.
		final PeerConnectInfo storagePeerInfo = peerNetwork.getPeerConnectInfo(fromStoragePeerGuid);
		if (storagePeerInfo == null) {
			log.info("Ignoring StorageMoved from guid {}, no PeerConnectInfo found", fromStoragePeerGuid);
			return;
		}

		// Both empty lists leave the single moved entry as the only data given to the storage
		// manager.
		storageManager.handleStorageValidation(
			storagePeerInfo,
			Collections.<PlanUid> emptyList(),
			ImmutableList.of(movedStorage),
			Collections.<PlanUid> emptyList());
	}

	@Override
	public Plan getPlan(final PlanUid planUid) {
		return planNetworkModel.getPlan(planUid);
	}

	@Override
	public PlanPeerNetwork getPlanPeerNetwork(final PlanUid planUid) {
		return planNetworkModel.getPlanPeerNetwork(planUid);
	}

	@Override
	public Collection<Plan> getPlans() {
		return planNetworkModel.getPlans();
	}

	@Override
	public Collection<PlanPeerNetwork> getPlanPeerNetworks() {
		return planNetworkModel.getPlanPeerNetworks();
	}

	@Override
	public Collection<Destination> getOfferedDestinations() {
		return planNetworkModel.getDestinations();
	}

	/**
	 * Package-private so tests can inspect the model directly.
	 */
	@VisibleForTesting
	PlanNetworkModel getPlanNetworkModel() {
		return planNetworkModel;
	}

	/**
	 * Returns the current plans absent from newPlans; e.g. current {P1,P2} and new {P2,P3} give
	 * {P1}. With no new plans, all current plans are returned.
	 */
	private Set<Plan> findPlansToRemove(final Set<Plan> newPlans, final Collection<Plan> currentPlans) {
		// optimize for no new plans
		if (newPlans.isEmpty()) {
			return new HashSet<Plan>(currentPlans);
		}

		// check if a current plan is no longer in the new plans list
		final Set<Plan> plansToRemove = new HashSet<Plan>();
		for (final Plan plan : currentPlans) {
			if (!newPlans.contains(plan)) {
				plansToRemove.add(plan);
			}
		}
		return plansToRemove;
	}

	private Set<Plan> findSupportedPlans(final Collection<Plan> plans) {
				// Keeps only SECURITY plans whose source computer is this device; toSet drops
				// duplicates and keeps the input order.
				return FluentIterable.from(plans).filter(new Predicate<Plan>() {
					@Override
					public boolean apply(final Plan plan) {
						return plan.getType() == PlanType.SECURITY
							&& plan.getSourceComputerGuid().longValue() == localDeviceGuid;
					}
				}).toSet();
	}

	/**
	 * Gives a provider authority only the plans whose networks use destinations in its cluster,
	 * and sends nothing when none match.
	 */
	private void requestProviderStorage(final PeerConnectInfo providerAuthorityInfo) {
		final ClusterGuid providerClusterGuid = providerAuthorityInfo.getClusterGuid();

		final Set<PlanDestinations> planDestinations = getPlanDestinationsForCluster(providerClusterGuid);
		if (planDestinations.isEmpty()) {
			log.debug("No plans found using any destinations for provider clusterGuid {}", providerClusterGuid);
			return;
		}

		log.debug("Requesting storage from the provider {}", providerAuthorityInfo);
		messenger.requestPlanStorage(providerAuthorityInfo.getGuid(), planDestinations);
	}

	/**
	 * A CPC authority is asked for plan networks with null as the destination set. A provider
	 * authority is asked only with the plan destinations for its cluster, and only if there are
	 * any. Any other computer is ignored.
	 */
	private void requestPlanNetworks(final long authorityGuid) {
		final Computer authorityComputer = authProvider.getAuthorityByGuid(authorityGuid);

		if (authorityComputer == null) {
			log.info("Ignoring StorageGetResponse from unknown computer {}", authorityGuid);
			return;
		}

		if (authorityComputer.isCpc()) {
			messenger.requestPlanNetworks(ComputerGuid.of(authorityGuid), null);
		} else if (authorityComputer.isProviderAuthority()) {
			// The provider's cluster is derived from getProviderAuthorityGuid, not from its
			// connect info as in requestProviderStorage.
			final ClusterGuid clusterGuid = ClusterGuid.of(authorityComputer.getProviderAuthorityGuid());

			final Set<PlanDestinations> planDestinations = getPlanDestinationsForCluster(clusterGuid);
			if (planDestinations.isEmpty()) {
				log.debug("No plans found using any destinations for provider clusterGuid {}", clusterGuid);
			} else {
				messenger.requestPlanNetworks(ComputerGuid.of(authorityGuid), planDestinations);
			}
		} else {
			log.info("Ignoring StorageGetResponse from non-authority computer {}", authorityGuid);
			return;
		}

	}

	/**
	 * Maps each plan network to the destinations it uses in the cluster; e.g. cluster {D1,D2} and
	 * network P1 using {D2,D3} give (P1,{D2}), while a network using only {D3} is skipped.
	 */
	private Set<PlanDestinations> getPlanDestinationsForCluster(final ClusterGuid clusterGuid) {
		final Set<PlanDestinations> planDestinations = new HashSet<PlanDestinations>();

		final Collection<Destination> destinations = planNetworkModel.getDestinationsInAuthorityCluster(clusterGuid);
		if (destinations.isEmpty()) {
			log.debug("No destinations found for clusterGuid {}", clusterGuid);
			return planDestinations;
		}

		final Set<DestinationGuid> destGuids = new HashSet<DestinationGuid>();
		for (final Destination dest : destinations) {
			destGuids.add(dest.getGuid());
		}

		for (final PlanPeerNetwork planNetwork : planNetworkModel.getPlanPeerNetworks()) {
			final Set<DestinationGuid> destinationsUsed = Sets.intersection(destGuids, planNetwork.getDestinationGuids());
			if (!destinationsUsed.isEmpty()) {
				planDestinations.add(new PlanDestinations(planNetwork.getPlanUid(), destinationsUsed));
			}
		}

		return planDestinations;
	}

	/**
	 * True only for an authority or provider authority that has a cluster guid and a plan peer for
	 * that cluster in the model.
	 */
	private boolean isAuthorityWithStorage(final PeerConnectInfo peerInfo) {
		if (peerInfo.isAuthority() || peerInfo.isProviderAuthority()) {
			final ClusterGuid clusterGuid = peerInfo.getClusterGuid();
			if (clusterGuid == null) {
				log.debug("Invalid state detected, Authority PeerConnectInfo has no clusterGuid {}", peerInfo);
				return false;
			}
			final PlanPeer peer = planNetworkModel.getPlanPeerForCluster(clusterGuid);
			if (null == peer) {
				return false;
			} else {
				return true;
			}

		}
		return false;
	}

	/**
	 * Only the first request is sent here; each later step is sent by the previous reply's
	 * handler. Catching here lets onPeerReady still reach storage validation.
	 */
	private void startPlanInitializationSequence() {
		log.debug("Starting the Plan initialization sequence");
		try {
			messenger.requestDestinations(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()));
		} catch (final Exception e) {
			log.warn("Exception occured while requesting destinations", e);
		}
	}

	private void sendUpdateEvent() {
		eventBus.post(new PlanNetworkUpdatedEvent());
	}

	/**
	 * For each plan network, if all its destinations were removed the whole network is dropped. If
	 * only some were removed, it is rebuilt without them and without the peers on them; e.g.
	 * {D1,D2} with D1 removed keeps D2 and its peers. A network with no destination guids also
	 * matches the first case, since an empty intersection equals its empty set.
	 */
	private void handleRemovedDestinations(final Collection<Destination> removed) {
		final Set<DestinationGuid> removedGuids = new LinkedHashSet<DestinationGuid>();
		for (final Destination destination : removed) {
			removedGuids.add(destination.getGuid());
		}

		for (final PlanPeerNetwork planNetwork : planNetworkModel.getPlanPeerNetworks()) {
			final Set<DestinationGuid> removedFromPlanNetwork = Sets.intersection(removedGuids, planNetwork.getDestinationGuids());

			if (removedFromPlanNetwork.equals(planNetwork.getDestinationGuids())) {
				planNetworkModel.removePlanPeerNetwork(planNetwork.getPlanUid());

			} else if (!removedFromPlanNetwork.isEmpty()) {
				final Set<PlanPeer> remainingPeers = new LinkedHashSet<PlanPeer>();
				for (final PlanPeer peer : planNetwork.getPeers()) {
					if (!removedFromPlanNetwork.contains(peer.getDestinationGuid())) {
						remainingPeers.add(peer);
					}
				}
				planNetworkModel
					.putPlanPeerNetwork(new PlanPeerNetwork(planNetwork.getPlanUid(),
						remainingPeers,
						Sets.difference(planNetwork.getDestinationGuids(), removedFromPlanNetwork)));
			}
		}

		// Storage on any removed destination is collected from the model after the networks are
		// adjusted.
		final Set<PlanStorage> removedStorage = new LinkedHashSet<PlanStorage>();
		for (final PlanStorage storage : planNetworkModel.getAllPlanStorage()) {
			if (removedGuids.contains(storage.getDestinationGuid())) {
				removedStorage.add(storage);
			}
		}

		// The storage manager receives the removed storage before the model deletes those entries.
		storageManager.handleStorageRemoved(removedStorage);
		planNetworkModel.removePlanStorage(removedStorage);

	}

	/**
	 * Both fields may hold live Sets views over the merge's working sets rather than copies.
	 */
	static class PlanPeerNetworkChangeResult {
		public final Set<PlanPeer> addedPeers;
		public final Set<PlanPeer> removedPeers;

		public PlanPeerNetworkChangeResult(final Set<PlanPeer> addedPeers, final Set<PlanPeer> removedPeers) {
			this.addedPeers = addedPeers;
			this.removedPeers = removedPeers;
		}
	}

	/**
	 * @return the PlanPeers added to and removed from the planNetwork
	 */
	private PlanPeerNetworkChangeResult handlePlanNetworkReplaced(
		final long authorityGuid,
		final PlanPeerNetwork incomingPlanPeerNetwork) {
		// Start empty so an unknown authority yields an empty result and leaves the model
		// unchanged.
		Set<PlanPeer> addedPeers = new LinkedHashSet<PlanPeer>();
		Set<PlanPeer> removedPeers = new LinkedHashSet<PlanPeer>();

		final Computer sendingAuthority = authProvider.getAuthorityByGuid(authorityGuid);
		if (sendingAuthority == null) {
			log.warn("PlanNetwork received from an unknown authority {}, ignoring.", authorityGuid);
			return new PlanPeerNetworkChangeResult(addedPeers, removedPeers);
		}

		final Set<DestinationGuid> allDestinationGuids = new HashSet<DestinationGuid>();
		final Set<DestinationGuid> authorityOwnedDestinationGuids = new HashSet<DestinationGuid>();

		for (final Destination destination : planNetworkModel.getDestinations()) {
			// && binds tighter than ||, giving two null-guarded tests: a destination is owned when
			// its authority cluster guid equals the sender's node guid or its authority guid.
			if (sendingAuthority.getNodeGuid() != null
				&& destination.getAuthorityClusterGuid() == sendingAuthority.getNodeGuid().longValue()
				|| sendingAuthority.getAuthorityGuid() != null
				&& destination.getAuthorityClusterGuid() == sendingAuthority.getAuthorityGuid().longValue()) {
				authorityOwnedDestinationGuids.add(destination.getGuid());
			}
		}
		// The stored destination set is the union of the incoming network's destinations and the
		// existing network's destinations that are not owned by the sending authority.
		allDestinationGuids.addAll(incomingPlanPeerNetwork.getDestinationGuids());

		// Accept all incoming peers, and keep existing peers whose destination is not owned by the sending authority
		final Set<PlanPeer> acceptedPeers = new LinkedHashSet<PlanPeer>();
		// Incoming peers are always accepted; the sending authority is taken as the source of
		// truth for its own destinations.
		for (PlanPeer peer : incomingPlanPeerNetwork.getPeers()) {
			acceptedPeers.add(peer);
		}

		final PlanPeerNetwork existingPlanPeerNetwork = planNetworkModel.getPlanPeerNetwork(incomingPlanPeerNetwork.getPlanUid());

		// e.g. existing {a@D1, b@D2} with D1 owned by the sender and incoming {c@D1}: accepted
		// {c@D1, b@D2}, added {c}, removed {a}.
		if (existingPlanPeerNetwork != null) {
			for (final DestinationGuid guid : existingPlanPeerNetwork.getDestinationGuids()) {
				if (!authorityOwnedDestinationGuids.contains(guid)) {
					allDestinationGuids.add(guid);
				}
			}
			final Set<PlanPeer> existingPeers = existingPlanPeerNetwork.getPeers();
			for (PlanPeer peer : existingPeers) {
				if (!authorityOwnedDestinationGuids.contains(peer.getDestinationGuid())) {
					acceptedPeers.add(peer);
				}
			}
			// These are views over acceptedPeers and existingPeers and stay correct only while
			// those sets are not changed.
			addedPeers = Sets.difference(acceptedPeers, existingPeers);
			removedPeers = Sets.difference(existingPeers, acceptedPeers);
		} else {
			// With no existing network every accepted peer counts as added, and removedPeers stays
			// empty.
			addedPeers = acceptedPeers;
		}

		// Replaces any stored network for this plan with the merged peers and destinations.
		planNetworkModel.putPlanPeerNetwork(new PlanPeerNetwork(incomingPlanPeerNetwork.getPlanUid(),
			acceptedPeers, allDestinationGuids));

		return new PlanPeerNetworkChangeResult(addedPeers, removedPeers);
	}

	@Override
	public boolean isStorageReady(final PlanUid planUid, final DestinationGuid destinationGuid) {
		return storageManager.isStorageReady(planUid, destinationGuid);
	}

	@Override
	public void onPlanMembershipResponse(List<PlanMembership> planMemberships) {
		// The flag ORs each removePlan result, so the model is saved and one event is posted only
		// if at least one plan was removed; plans where the device is still a member are left
		// alone.
		boolean removed = false;
		for (PlanMembership membership : planMemberships) {
			if (!membership.isDeviceMember) {
				log.info("No longer a member of plan {}, removing.", membership.planUid);
				removed |= planNetworkModel.removePlan(membership.planUid);
			}
		}
		if (removed) {
			planNetworkModel.save();
			sendUpdateEvent();
		}
	}

	@Override
	public void log() {
		storageManager.log();
	}

}
