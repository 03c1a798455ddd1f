package com.renrilin.service.plan;

import com.ixlatra.service.event.StorageReadyEvent;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.protos.shared.authority.StorageMessages;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.utils.LangUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("UnusedDeclaration")
public class StorageManager {
    private static final Logger log = LoggerFactory.getLogger(StorageManager.class);

    // This is a Map of Set of PlanUid's. Each PlanUid represents a plan that has already been validated for a particular
    // StoragePeer. Using it is a bit confusing: we have to synchronize twice on sentValidations and on peerPlanValidations
    private Map<ComputerGuid, Set<PlanUid>> sentValidations = new HashMap<ComputerGuid, Set<PlanUid>>();

    private final PlanNetworkModel planNetwork;
    private final IPeerLayer peerLayer;
    private final PeerNetwork peerNetwork;
    private final PlanNetworkMessageFactory messageFactory;
    private final EventBus eventBus;
    // sorted by time added, oldest to newest
    private final Set<StorageReadyEntry> storageReadyCache = new LinkedHashSet<StorageReadyEntry>();

    public StorageManager(PlanNetworkModel planNetwork, IPeerLayer peerLayer, PeerNetwork peerNetwork,
            PlanNetworkMessageFactory messageFactory, EventBus eventBus) {
        this.peerLayer = peerLayer;
        this.planNetwork = planNetwork;
        this.peerNetwork = peerNetwork;
        this.messageFactory = messageFactory;
        this.eventBus = eventBus;
        this.eventBus.register(this);
    }

    public void tearDown() {
        // Unregistering first stops new events from arriving while the cache is cleared.
        this.eventBus.unregister(this);
        synchronized (this.storageReadyCache) {
            this.storageReadyCache.clear();
        }
    }

    public void log() {
        Collection<StorageReadyEntry> copyEntries;
        synchronized (this.storageReadyCache) {
            // The cache is copied under the lock, and logging runs outside it so other threads are
            // not blocked.
            copyEntries = new LinkedHashSet<StorageReadyEntry>(this.storageReadyCache);
        }
        for (StorageReadyEntry entry : copyEntries) {
            log.info("StorageManager.{}", entry);
        }
    }

    /**
     * Find any plans that this machine doesn't know about, or are out of date and send the new versions to the
     * authority.
     *
     * @return <tt>true</tt> if a storage version update was sent to the authority, <tt>false</tt> otherwise.
     */
    public boolean handleStorageFromAuthority(PeerConnectInfo authorityInfo, List<PlanStorage> planStorageFromAuthority) {
        // Find local plans we don't know about or authority has a different location version and send the info to authority
        Set<PlanStorage> localPlanStorage = new LinkedHashSet<PlanStorage>(this.planNetwork.getAllPlanStorage());
        Set<DestinationGuid> destinationGuids = new LinkedHashSet<DestinationGuid>();
        for (Destination destination : this.planNetwork.getDestinations()) {
            destinationGuids.add(destination.getGuid());
        }
        // Keyed by the PlanStorage itself, so get(auth) finds the local entry that equals the
        // authority's entry while their location versions may still differ.
        Map<PlanStorage, PlanStorage> localStorageMap = new ConcurrentHashMap<PlanStorage, PlanStorage>();
        for (PlanStorage local : localPlanStorage) {
            localStorageMap.put(local, local);
        }

        Set<PlanStorage> updateAuthority = new LinkedHashSet<PlanStorage>();
        List<PlanStorage> updateLocal = new ArrayList<PlanStorage>();
        boolean authorityOutOfDate = false;
        // Determine which plans to update on authority and local
        for (PlanStorage auth : planStorageFromAuthority) {
            // Reset on every pass so that one out-of-date plan does not stop later plans from
            // being applied locally.
            authorityOutOfDate = false;
            PlanStorage local = localStorageMap.get(auth);
            if (local != null) {
                // only send server the version if ours is greater than b/c they should get updates too
                int localVersion = local.getLocationVersion();
                int remoteVersion = auth.getLocationVersion();
                if (localVersion > remoteVersion) {
                    log.info("Authority storage info out of date {}, updating to {}", auth, local);
                    authorityOutOfDate = true;
                    // update the authority since their info isn't as up to date as ours
                    updateAuthority.add(local);
                }
            }
            // don't update local if auth is out of date
            if (!authorityOutOfDate && destinationGuids.contains(auth.getDestinationGuid())) {
                updateLocal.add(auth);
            }
        }

        // Update our PlanStorage with the authority. This handles all server initiated
        // plan changes, change of storage, etc.
        if (!updateLocal.isEmpty()) {
            // Local changes are applied and saved before the authority is told, so a failed send
            // does not undo them.
            updateStorage(updateLocal);
        }

        // let auth know if their info is out of date
        if (!updateAuthority.isEmpty()) {
            try {
                // The result is whether the peer layer accepted the message, not whether the
                // authority applied it.
                return sendStorageVersionUpdateRequest(authorityInfo.getGuid(), updateAuthority);
            } catch (PeerException e) {
                // A send failure is logged and reported as false. Any local updates made above are
                // kept.
                log.info("Unable to update storage versions on authority {}", authorityInfo, e);
                return false;
            }
        }

        return false;
    }

    /**
     * Send a StorageValidationRequest to a storage peer, notifying them which plans should be backed-up to them.
     * The storage peer is expected to respond with a StorageValidationResponse, which will be routed to handleStorageValidation.
     */
    public void validateStorage(final PlanPeer peer, final PeerConnectInfo peerConnectInfo) {
        log.debug("ValidateStorage requested for peer {} with connectInfo {}", peer, peerConnectInfo);
        Set<PlanUid> peerPlanValidations = null;
        synchronized (this.sentValidations) {
            // The set is created under the map lock, so concurrent callers for one peer share one
            // set.
            peerPlanValidations = this.sentValidations.get(peer.getGuid());
            if (peerPlanValidations == null) {
                peerPlanValidations = new HashSet<PlanUid>();
                this.sentValidations.put(peer.getGuid(), peerPlanValidations);
            }
        }

        // The per-peer set is locked for the whole check-and-send, so two concurrent calls for the
        // same peer cannot both send a request for the same plans.
        synchronized (peerPlanValidations) {
            // Don't validate until logged in to the storage peer
            if (!isLoggedIn(peerConnectInfo)) {
                log.debug("Cannot validate storage; not yet logged in to storage peer. {}", peer);
                return;
            }

            // find storage archives this peer is responsible for
            Collection<PlanStorage> storageArchives = getPlanStorageForStoragePeer(peer);
            if (storageArchives.isEmpty()) {
                log.debug("No PlanStorage found for storage peer: {}", peer);
                // Authorities, provider authorities and social-network members stay connected even
                // when they hold no archives. Any other peer with nothing to validate is dropped.
                if (!peerConnectInfo.isAuthority() && !peerConnectInfo.isProviderAuthority()
                        && !this.peerNetwork.isInSocialNetwork(peerConnectInfo.getGuid())
                        ) {
                    log.info("StoragePeer is no longer in use. Disconnecting. {}", peerConnectInfo);
                    this.peerLayer.getPeerGroup().removeAndDisconnectPeer(peerConnectInfo.getGuid());
                }
                return;
            }

            Set<PlanStorage> planStorageToValidate = new LinkedHashSet<PlanStorage>();
            Set<PlanUid> plansToValidate = new HashSet<PlanUid>();
            for (PlanStorage planStorage : storageArchives) {
                // Only plans not yet sent to this peer are included. A repeat call with nothing
                // new sends no message.
                if (!peerPlanValidations.contains(planStorage.getPlanUid())) {
                    planStorageToValidate.add(planStorage);
                    plansToValidate.add(planStorage.getPlanUid());
                }
            }
            if (!planStorageToValidate.isEmpty()) {
                try {
                    log.debug("Sending StorageValidation request to peer {} for plans{}", peer, planStorageToValidate);
                    sendStorageValidationRequest(peerConnectInfo, planStorageToValidate);
                    // Plans are marked as sent only after the send returns without an exception,
                    // so a failed send leaves them to be picked up by the next call.
                    peerPlanValidations.addAll(plansToValidate);
                } catch (PeerUnavailableException ex) {
                    // That's okay; we'll validate them again when the peer reconnects
                    log.warn("Failed to send StorageValidationRequest peer unavailable: {}", peer, ex);
                    // But clear this, if we try to validate later we know it hasn't been validated for this peer
                    synchronized (this.sentValidations) {
                        // This drops the whole entry for the peer, not just these plans. The set
                        // still locked here becomes detached, and the next call creates a fresh
                        // empty set, so every plan is validated again.
                        this.sentValidations.remove(peer.getGuid());
                    }
                } catch (Exception e) {
                    // Other failures leave the peer's set unchanged, so the plans that were not
                    // added are tried again on the next call.
                    log.error("Error sending StorageValidationRequest to peer: {}", peer, e);
                }
            } else {
                log.debug("No plans require validation for peer: {}", peer);
            }
        } // synchronized (peerPlanValidations)
    }

    /**
     * The storage peer has validated storage for the plans listed, and may have found some old/moved PlanStorage.
     * <p/>
     * If confirmed PlanUids are provided, a StorageReadyEvent will be posted for the provided destination in relation
     * to this plan as a valid place to recover data.
     * <p/>
     * If moved PlanStorage is provided, the destination mount point for the PlanStorage has changed, and the
     * new storage destination should validate storage.
     */
    public void handleStorageValidation(PeerConnectInfo fromStoragePeerInfo, List<PlanUid> confirmedPlanUids, List<PeerPlanStorage> movedStorage, List<PlanUid> unknownPlanUids) {
        Set<PlanUid> readyPlanUids = new LinkedHashSet<PlanUid>(confirmedPlanUids);

        Set<PlanPeer> peersToRevalidate = new HashSet<PlanPeer>(); // peers whose archives have been moved to new mount points
        PlanPeer planPeer = PlanNetworkUtils.findPlanPeer(fromStoragePeerInfo, this.planNetwork.getPlanPeerNetworks());
        // Responses from peers outside the plan network change nothing, not even the ready cache.
        if (planPeer == null) {
            log.debug("Ignoring storage validation response from a peer that is not in the V2 plan network, {}", fromStoragePeerInfo);
            return;
        }
        log.debug("Handling StorageValidation response from peerInfo {}, planpeer {}, confirmed {}, unknown {}, moved {}",
                fromStoragePeerInfo, planPeer, confirmedPlanUids, unknownPlanUids, movedStorage);

        // Remap storage for moved plans
        boolean planNetworkUpdated = false;
        if (!movedStorage.isEmpty()) {
            MovedStorageResult moveResult = handleStorageMoved(planPeer, movedStorage);
            // Mount-point moves on the reporting peer count as ready. Their PlanStorage is already
            // updated by handleStorageMoved.
            readyPlanUids.addAll(moveResult.confirmedPlanUids);
            peersToRevalidate.addAll(moveResult.newStoragePeers);
            planNetworkUpdated = true;
        }

        // Remove storage for unknownPlanUids
        if (!unknownPlanUids.isEmpty()) {
            for (PlanUid planUid : unknownPlanUids) {
                PlanPeerNetwork ppn = this.planNetwork.getPlanPeerNetwork(planUid);
                if (ppn != null) {
                    Set<PlanPeer> planPeers = ppn.getPeers();
                    // XXX should we be checking the mount point too?
                    if (planPeers.remove(planPeer)) {
                        this.planNetwork.putPlanPeerNetwork(new PlanPeerNetwork(planUid, planPeers, ppn.getDestinationGuids()));
                    }
                }
                // Runs even when the plan has no PlanPeerNetwork, so stored data for that plan and
                // destination is always dropped.
                this.planNetwork.removePlanStorage(planUid, planPeer.getDestinationGuid());
            }
            planNetworkUpdated = true;
        }

        // Storage Ready Plans
        if (LangUtils.hasElements(readyPlanUids)) {
            DestinationGuid destinationGuid = planPeer.getDestinationGuid();
            Iterator<PlanUid> readyIter = readyPlanUids.iterator();
            while (readyIter.hasNext()) {
                // check the ready cache and only fire the notification if the
                // plan isn't already ready
                if (!putStorageReady(readyIter.next(), destinationGuid)) {
                    // Entries already in the ready cache are removed here, so the event carries
                    // only plans that have just become ready.
                    readyIter.remove();
                }
            }
            // Only notify listeners if there are new ready plans
            if (!readyPlanUids.isEmpty()) {
                log.info("Storage Ready for plan {} at destination {}", readyPlanUids, destinationGuid);
                this.eventBus.post(new StorageReadyEvent(fromStoragePeerInfo.getGuid(), destinationGuid, readyPlanUids));
            }
        }

        // If we've removed or added a storage peer for any plans, save our plan network, fire updated event
        if (planNetworkUpdated) {
            // TODO fire this from here?  or expect others to fire it?
            this.planNetwork.save();
            this.eventBus.post(new PlanNetworkUpdatedEvent());
        }

        if (!movedStorage.isEmpty()) {
            log.debug("Revalidate new storage nodes {}", peersToRevalidate);
            // Always validate the new storage peers since the archive now resides in a new mount point on that peer
            revalidatePeers(peersToRevalidate);
        }
    }


    /**
     * @param disconnectedPeerInfo
     *            the PeerConnectInfo that the peer layer was disconnected from.
     */
    public void onPeerDisconnected(PeerConnectInfo disconnectedPeerInfo) {
        if (disconnectedPeerInfo == null) {
            log.debug("Ignoring peer disconnect, no PeerConnectInfo found");
            return;
        }

        PlanPeer planPeer = PlanNetworkUtils.findPlanPeer(disconnectedPeerInfo, this.planNetwork.getPlanPeerNetworks());
        if (planPeer == null) {
            log.debug("Ignoring peer disconnect, no PlanPeer found for {}", disconnectedPeerInfo);
            return;
        }

        // Clear validations - we need to re-validate storage when we reconnect to the peer
        synchronized (this.sentValidations) {
            // Dropping the sent set forces a full validation request when the peer reconnects.
            this.sentValidations.remove(planPeer.getGuid());
        }

        /** clear the ready state for the plans this peer storage belongs to (no longer ready) */
        Collection<PlanPeerNetwork> planPeerNetworks = this.planNetwork.getPlanPeerNetworks();
        // This clears the entry for every plan network's plan at this peer's destination, whether
        // or not the plan lists this peer. A missing entry is simply ignored.
        for (PlanPeerNetwork planPeerNetwork : planPeerNetworks) {
            removeStorageReady(planPeerNetwork.getPlanUid(), planPeer.getDestinationGuid());
        }
    }

    public boolean isStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
        boolean ready;
        synchronized (this.storageReadyCache) {
            // The throwaway entry matches a cached one when both plan and destination are equal.
            // Null fields compare equal to null.
            StorageReadyEntry entry = new StorageReadyEntry(planUid, destinationGuid);
            ready = this.storageReadyCache.contains(entry);
        }
        return ready;
    }

    /**
     * Updates the planNetwork with the changes provided by the authority.
     */
    void updateStorage(List<PlanStorage> planStorageFromAuthority) {
        for (PlanStorage storage : planStorageFromAuthority) {
            this.planNetwork.addPlanStorge(storage);
        }
        this.planNetwork.save();
    }

    /**
     * Add a StorageReadyEntry to the ready set. If an entry already exists (meaning the ready state has not changed),
     * then no notification should be fired.
     *
     * @param planUid
     * @param destinationGuid
     *
     * @return true if the entry does not exist, false if it already exists
     */
    @VisibleForTesting
    boolean putStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
        boolean add;
        synchronized (this.storageReadyCache) {
            StorageReadyEntry entry = new StorageReadyEntry(planUid, destinationGuid);
            // add returns false for a pair that is already present, and that is what suppresses
            // duplicate ready events.
            add = this.storageReadyCache.add(entry);
        }
        return add;
    }

    /**
     * Removes the plan destination pair from the ready cache, making the storage "not ready"
     *
     * @return <tt>true</tt> if the entry existed and was removed, <tt>false</tt> if the entry didn't exist
     */
    @VisibleForTesting
    boolean removeStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
        log.debug("Storage no longer ready for plan {} at destination {}", planUid, destinationGuid);
        boolean remove;
        synchronized (this.storageReadyCache) {
            StorageReadyEntry entry = new StorageReadyEntry(planUid, destinationGuid);
            remove = this.storageReadyCache.remove(entry);
        }
        return remove;
    }

    /**
     * Removes the plan destination pairs from the storageReady set if present, making the storage "not ready"
     */
    void handleStorageRemoved(Collection<PlanStorage> removedStorage) {
        synchronized (this.storageReadyCache) {
            for (PlanStorage storage : removedStorage) {
                // Missing pairs are ignored. The whole batch is removed under a single lock.
                StorageReadyEntry entry = new StorageReadyEntry(storage.getPlanUid(), storage.getDestinationGuid());
                this.storageReadyCache.remove(entry);
            }
        }
    }

    /**
     * Update the local storage network for moved plan storage. Returns a pair of
     * {@link PlanUid}s that are 'ready' and a {@link Set} of {@link PlanPeer}s that
     * archives have been moved to and should be validated to potentially update our plan
     * network.
     */
    MovedStorageResult handleStorageMoved(PlanPeer fromStoragePeer, Collection<PeerPlanStorage> moved) {
        Set<PlanUid> confirmedPlans = new LinkedHashSet<PlanUid>();
        Set<PlanPeer> newStoragePeers = new HashSet<PlanPeer>();

        for (PeerPlanStorage movedStorage : moved) {
            // Save the plan network with moved data
            this.planNetwork.addPlanStorge(movedStorage.planStorage);
            // A null storagePeer, or the same peer as the reporter, is treated as a change of
            // mount point only.
            if (movedStorage.storagePeer != null && !movedStorage.storagePeer.getGuid().equals(fromStoragePeer.getGuid())) {
                // Moved Plans to New StoragePeer
                //
                // Replace the reporting peer with the new peer in the plan network.
                // Revalidating against the new peer updates our plan network.
                log.info("PlanStorage has moved to another peer {}", movedStorage);
                PlanPeerNetwork currentNetwork = this.planNetwork.getPlanPeerNetwork(movedStorage.planStorage.getPlanUid());
                // The new peer is inserted first so it leads the iteration order of the linked
                // set. The existing peers follow, then the reporting peer is removed.
                Set<PlanPeer> updatedPeers = Sets.newLinkedHashSet(Arrays.asList(movedStorage.storagePeer));
                Set<DestinationGuid> updatedDestinations = Sets.newLinkedHashSet(Arrays.asList(movedStorage.storagePeer.getDestinationGuid()));
                // With no current network, the new network holds only the new peer. That peer is
                // not added to newStoragePeers, so it is not revalidated from here.
                if (currentNetwork != null) {
                    updatedPeers.addAll(currentNetwork.getPeers());
                    updatedDestinations.addAll(currentNetwork.getDestinationGuids());
                    if (currentNetwork.getPeers().contains(fromStoragePeer)) {
                        updatedPeers.remove(fromStoragePeer);
                    } else {
                        log.info("Removed storage {} not found in plan network {}", fromStoragePeer.getGuid(), currentNetwork);
                    }
                    // The reporting peer may equal the new peer in some cases, so the new peer is
                    // added back after the removal.
                    updatedPeers.add(movedStorage.storagePeer);
                    newStoragePeers.add(movedStorage.storagePeer);
                }
                PlanPeerNetwork updatedNetwork = new PlanPeerNetwork(movedStorage.planStorage.getPlanUid(), updatedPeers, updatedDestinations);
                this.planNetwork.putPlanPeerNetwork(updatedNetwork);

                // Forgetting the plan on the reporting peer means a later validation of that peer
                // would send it again.
                Set<PlanUid> peerPlanValidations = null;
                synchronized (this.sentValidations) {
                    peerPlanValidations = this.sentValidations.get(fromStoragePeer.getGuid());
                }
                if (peerPlanValidations != null) {
                    synchronized (peerPlanValidations) {
                        // Remove the plan from the from storage peer
                        peerPlanValidations.remove(movedStorage.planStorage.getPlanUid());
                    }
                }

                // And make sure the plan is not set to ready if it is not actually ready
                removeStorageReady(movedStorage.planStorage.getPlanUid(), movedStorage.storagePeer.getDestinationGuid());
            } else {
                // Moved Plans Simply Changed Mount Point
                //
                // Update successful so the archive is ready.
                // No revalidate because the PlanStorage object is already updated by this point.
                log.debug("PlanStorage has moved to another mount point {}", movedStorage);
                confirmedPlans.add(movedStorage.planStorage.getPlanUid());
            }
        }
        return new MovedStorageResult(confirmedPlans, newStoragePeers);
    }

    /**
     * Find all archives associated with this storage peer regardless of originator.
     */
    // TODO cache / index this
    private Collection<PlanStorage> getPlanStorageForStoragePeer(PlanPeer storagePeer) {
        // A linked set keeps the plan-network order and drops duplicate PlanStorage entries.
        Collection<PlanStorage> storage = new LinkedHashSet<PlanStorage>();
        // Find PPN if the plan includes the peer
        for (PlanPeerNetwork network : this.planNetwork.getPlanPeerNetworks()) {
            if (network.getPeers().contains(storagePeer)) {
                // all plans at same destination
                for (PlanStorage planStorage : this.planNetwork.getPlanStorage(network.getPlanUid())) {
                    // Only archives at this peer's destination are included. Other destinations of
                    // the same plan are skipped.
                    if (planStorage.getDestinationGuid().equals(storagePeer.getDestinationGuid())) {
                        storage.add(planStorage);
                    }
                }
            }
        }
        return storage;
    }

    /** Util to see if logged in to a storage peer */
    private boolean isLoggedIn(PeerConnectInfo peerConnectInfo) {
        // No peer, no session, or not connected all count as not logged in.
        RemotePeer peer = this.peerLayer.getPeerGroup().getPeer(peerConnectInfo.getGuid());
        if (peer != null && peer.getSession() != null && peer.isConnected()) {
            Object loggedIn = peer.getSession().get("PAC.LOGGED_IN");
            Object authorized = peer.getSession().get("PAC.AUTHORIZED");
            // Either session flag is enough. A flag that is absent counts as false, and a present
            // flag must be a Boolean or the cast throws.
            return ((loggedIn != null && ((Boolean) loggedIn)) || (authorized != null && ((Boolean) authorized)));
        }
        return false;
    }

    /**
     * Find the {@link PeerConnectInfo}s for the {@link PlanPeer}s and validate storage
     * on each one.
     */
    private void revalidatePeers(Set<PlanPeer> peers) {
        for (PlanPeer peer : peers) {
            PeerConnectInfo pci = PlanNetworkUtils.findPeerConnectInfo(peer, this.peerNetwork);
            if (pci != null) {
                validateStorage(peer, pci);
            }
        }
    }

    //
    // Messaging
    //
    private boolean sendStorageVersionUpdateRequest(ComputerGuid authorityGuid, Set<PlanStorage> storageArchives) throws PeerException {
        // Nothing is sent for an empty set, and the call reports false as if no update had been
        // sent.
        if (storageArchives.isEmpty()) {
            // unlikely but not impossible
            return false;
        }
        StorageMessages.StorageVersionUpdateRequest storageVersionUpdateRequest = this.messageFactory.buildStorageVersionUpdateRequest(storageArchives);
        return this.peerLayer.sendMessage(authorityGuid, ProtoFactory.wrapMessage(storageVersionUpdateRequest));
    }

    private boolean sendStorageValidationRequest(PeerConnectInfo peer, Set<PlanStorage> storageArchives) throws PeerException {
        // An empty set sends nothing. The caller checks for this already, so this is only a guard.
        if (storageArchives.isEmpty()) {
            // unlikely but not impossible
            return false;
        }
        StorageMessages.StorageValidationRequest storageValidationRequest = this.messageFactory.buildStorageValidationRequest(storageArchives);
        return this.peerLayer.sendMessage(peer.getGuid(), ProtoFactory.wrapMessage(storageValidationRequest));
    }

    //
    // Inner Classes
    //

    /**
     * Simple wrapper for the return values from {@link StorageManager#handleStorageMoved(PlanPeer, Collection)}
     * Returns the confirmed (per-archive moved states) and a {@link Set} of {@link PlanPeer}s to revalidate (in the case
     * of an archive move to a new mount/host).
     */
    private static class MovedStorageResult {
        public final Set<PlanUid> confirmedPlanUids;
        public final Set<PlanPeer> newStoragePeers;

        MovedStorageResult(Set<PlanUid> confirmedPlanUids, Set<PlanPeer> newStoragePeers) {
            this.confirmedPlanUids = confirmedPlanUids;
            this.newStoragePeers = newStoragePeers;
        }
    }

    /**
     * Used by the storage ready cache to determine if we've already sent ready notification. Equals/Hashcode is made
     * up of both plan and destination.
     */
    private static class StorageReadyEntry {
        private final PlanUid planUid;
        private final DestinationGuid destinationGuid;

        public StorageReadyEntry(PlanUid planUid, DestinationGuid destinationGuid) {
            this.planUid = planUid;
            this.destinationGuid = destinationGuid;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Example: destination hash 5 and plan hash 7 give 31*(31*1+5)+7 = 1123. A null field
            // contributes 0.
            result = prime * result + ((this.destinationGuid == null) ? 0 : this.destinationGuid.hashCode());
            result = prime * result + ((this.planUid == null) ? 0 : this.planUid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so only another StorageReadyEntry can be equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            StorageReadyEntry other = (StorageReadyEntry) obj;
            if (this.destinationGuid == null) {
                if (other.destinationGuid != null) {
                    return false;
                }
            } else if (!this.destinationGuid.equals(other.destinationGuid)) {
                return false;
            }
            if (this.planUid == null) {
                if (other.planUid != null) {
                    return false;
                }
            } else if (!this.planUid.equals(other.planUid)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "StorageReadyEntry [planUid=" + this.planUid + ", destinationGuid=" + this.destinationGuid + "]";
        }

    }

    /**
     * storagePeer may be null. handleStorageMoved treats null as a move within the reporting peer.
     */
    public static class PeerPlanStorage {
        public final PlanStorage planStorage;
        public final PlanPeer storagePeer;

        public PeerPlanStorage(PlanStorage planStorage, PlanPeer storagePeer) {
            this.planStorage = planStorage;
            this.storagePeer = storagePeer;
        }

        @Override
        public String toString() {
            return "PeerPlanStorage [planStorage=" + this.planStorage + ", storagePeer=" + this.storagePeer + "]";
        }

    }
}
