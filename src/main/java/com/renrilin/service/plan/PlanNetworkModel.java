/*
 * Holds in memory what the service knows about plans: one PlanEntry per plan uid, grouping the
 * plan, its optional peer network and its set of storage archives, plus a separate set of known
 * destinations. Each operation locks planMap or destinations, so multi-step updates and scans
 * across entries happen as one unit even though the collections are concurrent. Storage and peer
 * networks can only attach to a plan already added through putPlan or updatePlans, and removing a
 * plan drops both with it. Persistence goes through the ServiceModel in save().
 */
package com.renrilin.service.plan;

import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlanNetworkModel extends Model implements Serializable {

  private static final long serialVersionUID = -4415199804028913534L;

  // -[ LOGGER ]-----------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger(PlanNetworkModel.class);

  // -[ MEMBER ]-----------------------------------------------------------------------------------------------------

  /**
   * Map of the known plans, each with its peer network and storage archives.
   */
  private final Map<PlanUid, PlanEntry> planMap = new ConcurrentHashMap<PlanUid, PlanEntry>();

  /**
   * Destination computers currently known.
   */
  private final Set<Destination> destinations = Sets.newConcurrentHashSet();

  /**
   * This field is not serialized, so after deserialization it is null until init supplies it
   * again. save() dereferences it and would throw until then.
   */
  private transient ServiceModel serviceModel;

  // -[ CONSTRUCTORS ]------------------------------------------------------------------------------------------------

  public PlanNetworkModel(ServiceModel serviceModel) {
    super();
    this.serviceModel = serviceModel;
  }

  // -[ ACCESSORS ]---------------------------------------------------------------------------------------------------

  public void init(ServiceModel serviceModel) {
    // Restores the transient service model, for example after this model has been deserialized.
    this.serviceModel = serviceModel;
  }

  // -[ OPS ]----------------------------------------------------------------------------------------------------------

  void save() {
    this.serviceModel.save();
  }

  // -[ DESTINATIONS ]-------------------------------------------------------------------------------------------------

  /**
   * Replaces any existing destinations with the provided destinations.
   */
  void putDestinations(Collection<Destination> destinations) {
    // Holding the lock makes clear-then-add one step, so readers using the same lock never see the
    // set half replaced. A null or empty collection leaves no destinations.
    synchronized (this.destinations) {
      this.destinations.clear();
      if (LangUtils.hasElements(destinations)) {
        this.destinations.addAll(destinations);
      }
    }
  }

  Collection<Destination> getDestinations() {
    synchronized (this.destinations) {
      // Returns a copy, so callers can iterate without the lock, and their changes do not reach
      // the model.
      return new HashSet<Destination>(this.destinations);
    }
  }

  Destination getDestination(DestinationGuid guid) {
    synchronized (this.destinations) {
      // A linear scan that returns the first destination whose guid equals the argument, or null
      // if none matches or the set is empty.
      for (Destination dest : this.destinations) {
        if (dest.getGuid().equals(guid)) {
          return dest;
        }
      }
    }
    return null;
  }

  Collection<Destination> getDestinationsInAuthorityCluster(ClusterGuid authorityClusterGuid) {
    Collection<Destination> destinations = new HashSet<Destination>();
    synchronized (this.destinations) {
      for (Destination dest : this.destinations) {
        // Compares each destination's authority cluster value with the guid's primitive form, so
        // authorityClusterGuid must be non-null.
        if (dest.getAuthorityClusterGuid() == authorityClusterGuid.asPrimitive()) {
          destinations.add(dest);
        }
      }
    }

    return destinations;
  }

  // -[ PLAN STORAGE ]------------------------------------------------------------------------------------------------

  void addPlanStorge(PlanStorage storage) {
    // Storage for a plan that is not in planMap is dropped with a debug log; no entry is created
    // for it.
    synchronized (this.planMap) {
      PlanEntry entry = this.planMap.get(storage.getPlanUid());
      if (entry == null) {
        log.debug("Cannot add storage, plan unknown {}", storage);
        return;
      }
      // HashSet.add keeps an existing equal element, so the old element is removed first to make
      // the passed instance replace it.
      entry.storageArchives.remove(storage);
      entry.storageArchives.add(storage);
    }
  }

  boolean removePlanStorage(Collection<PlanStorage> removedStorage) {
    synchronized (this.planMap) {
      boolean removed = false;
      for (PlanEntry entry : this.planMap.values()) {
        // The |= operator accumulates across entries, so the result is true if any entry lost at
        // least one element. The same storage is removed from every plan's set that holds it.
        removed |= entry.storageArchives.removeAll(removedStorage);
      }
      return removed;
    }
  }

  boolean removePlanStorage(PlanUid planUid, DestinationGuid guid) {
    synchronized (this.planMap) {
      PlanEntry entry = this.planMap.get(planUid);
      if (entry != null) {
        // Stub with only plan and destination set, used to match the stored entry
        PlanStorage stub = PlanStorage.newBuilder().planUid(planUid).destinationGuid(guid).build();
        // Succeeds only when PlanStorage equality matches the stub to a stored element. Returns
        // false for an unknown plan or when nothing matches.
        return entry.storageArchives.remove(stub);
      }
    }
    return false;
  }

  Collection<PlanStorage> getAllPlanStorage() {
    // The LinkedHashSet keeps first-seen order across entries and drops any storage equal to one
    // already collected.
    Set<PlanStorage> storage = new LinkedHashSet<PlanStorage>();
    synchronized (this.planMap) {
      for (PlanEntry entry : this.planMap.values()) {
        storage.addAll(entry.storageArchives);
      }
    }
    return storage;
  }

  Collection<PlanStorage> getPlanStorage(PlanUid planUid) {
    synchronized (this.planMap) {
      PlanEntry entry = this.planMap.get(planUid);
      // Returns the entry's own set rather than a copy. For an unknown plan it returns null, which
      // differs from the empty set of a known plan that has no storage.
      return entry != null ? entry.storageArchives : null;
    }
  }

  // -[ PLANS ]-------------------------------------------------------------------------------------------------------

  /**
   * Add a new or updated {@code Plan} to our collection.
   * 
   * @param plan for our collection of plans
   */
  void putPlan(Plan plan) {
    synchronized (this.planMap) {
      putPlanInternal(plan);
    }
  }

  private void putPlanInternal(Plan plan) {
    // For an existing entry only the plan is swapped, so its peer network and storage archives are
    // kept. A new uid gets an entry that has neither.
    PlanEntry entry = this.planMap.get(plan.getPlanUid());
    if (entry != null) {
      entry.plan = plan;
    } else {
      this.planMap.put(plan.getPlanUid(), new PlanEntry(plan));
    }
  }

  /**
   * @return the collection of all plans we know about
   */
  Collection<Plan> getPlans() {
    synchronized (this.planMap) {
      // Builds a new list under the lock, holding one plan per entry in map iteration order.
      List<Plan> plans = new ArrayList<Plan>(this.planMap.size());
      for (PlanEntry entry : this.planMap.values()) {
        plans.add(entry.plan);
      }
      return plans;
    }
  }

  Collection<PlanPeerNetwork> getPlanPeerNetworks() {
    synchronized (this.planMap) {
      List<PlanPeerNetwork> planPeerNetworks = new ArrayList<PlanPeerNetwork>(this.planMap.size());
      for (PlanEntry entry : this.planMap.values()) {
        // Plans whose network was never set, or was removed, are skipped, so the list can be
        // shorter than the plan count.
        if (entry.peerNetwork != null)
          planPeerNetworks.add(entry.peerNetwork);
      }
      return planPeerNetworks;
    }
  }

  /**
   * @param planUid identifier for the requested plan
   * @return the plan for the given plan uid
   */
  Plan getPlan(PlanUid planUid) {
    synchronized (this.planMap) {
      PlanEntry entry = this.planMap.get(planUid);
      return (entry != null) ? entry.plan : null;
    }
  }

  PlanPeerNetwork getPlanPeerNetwork(PlanUid planUid) {
    synchronized (this.planMap) {
      PlanEntry entry = this.planMap.get(planUid);
      return (entry != null) ? entry.peerNetwork : null;
    }
  }

  /**
   * Removes a plan from our collection.
   * 
   * @param planUid of the desired plan
   * @return true if a plan was removed
   */
  boolean removePlan(PlanUid planUid) {
    synchronized (planMap) {
      // Dropping the entry also drops its peer network and storage archives.
      PlanEntry removed = this.planMap.remove(planUid);
      if (removed != null) {
        log.debug("Plan removed. {}", removed);
        return true;
      } else {
        return false;
      }
    }
  }

  // -[ PLAN NETWORKS ]-----------------------------------------------------------------------------------------------

  /**
   * Set or update the peer networks of our known plans.
   * 
   * @param planPeerNetworks
   */
  void putPlanPeerNetworks(Collection<PlanPeerNetwork> planPeerNetworks) {
    synchronized (this.planMap) {
      // Each call re-enters the same monitor, so the whole batch is applied without interleaving.
      // Networks for unknown plans are logged and skipped.
      for (PlanPeerNetwork planPeerNetwork : planPeerNetworks) {
        putPlanPeerNetwork(planPeerNetwork);
      }
    }
  }

  void putPlanPeerNetwork(PlanPeerNetwork planPeerNetwork) {
    synchronized (this.planMap) {
      PlanEntry entry = this.planMap.get(planPeerNetwork.getPlanUid());
      // A network is only stored on an existing entry, and it replaces any previous one.
      if (entry != null) {
        entry.peerNetwork = planPeerNetwork;
      } else {
        log.warn("Can't save PlanNetwork for unknown plan {}", planPeerNetwork.getPlanUid());
      }
    }
  }

  /**
   * Remove the peer network of a plan
   * 
   * @param planUid of the desired plan
   * @return true if the plan is known
   */
  boolean removePlanPeerNetwork(PlanUid planUid) {
    synchronized (this.planMap) {
      PlanEntry entry = this.planMap.get(planUid);
      // Returns true for any known plan, even one that had no network to clear.
      if (entry != null) {
        entry.peerNetwork = null;
        return true;
      }
    }
    return false;
  }

  // -[ PEERS ]-------------------------------------------------------------------------------------------------------

  // ----[ PLAN PEER ]---------------------------------------------------

  /**
   * Use new plan information to update our existing collection.
   * 
   * @param plans
   */
  void updatePlans(Collection<Plan> plans) {
    synchronized (this.planMap) {
      for (Plan plan : plans) {
        // Has the same effect as calling putPlan for each plan, but holds the lock once, so other
        // readers see the whole batch or none of it.
        putPlanInternal(plan);
      }
    }
  }

  /**
   * @return all peers currently known with which we share a plan
   */
  Set<PlanPeer> getPlanPeers() {
    synchronized (this.planMap) {
      Set<PlanPeer> peers = new LinkedHashSet<PlanPeer>();
      // The LinkedHashSet merges peers shared by several plans into one element and keeps
      // first-seen order.
      for (PlanEntry entry : this.planMap.values()) {
        if (entry.peerNetwork != null) {
          peers.addAll(entry.peerNetwork.getPeers());
        }
      }
      return peers;
    }
  }

  /**
   * Look for a specified PlanPeer in our collection of plan peers.
   * 
   * @param guid
   * @return the {@code PlanPeer} or null.
   */
  PlanPeer getPlanPeer(ComputerGuid guid) {
    synchronized (this.planMap) {
      // Returns the first match in map iteration order. If a peer appears in several plan
      // networks, which instance comes back depends on that order.
      for (PlanEntry entry : this.planMap.values()) {
        if (entry.peerNetwork != null) {
          PlanPeer peer = entry.peerNetwork.getPlanPeer(guid);
          if (peer != null) {
            return peer;
          }
        }
      }
      return null;
    }
  }

  PlanPeer getPlanPeerForDestination(DestinationGuid destinationGuid) {
    synchronized (this.planMap) {
      for (PlanEntry entry : this.planMap.values()) {
        if (entry.peerNetwork != null) {
          // Uses the same first-match search as getPlanPeer, keyed by destination guid.
          PlanPeer peer = entry.peerNetwork.getPlanPeerForDestination(destinationGuid);
          if (peer != null) {
            return peer;
          }
        }
      }
      return null;
    }
  }

  PlanPeer getPlanPeerForCluster(ClusterGuid clusterGuid) {
    synchronized (this.planMap) {
      for (PlanEntry entry : this.planMap.values()) {
        if (entry.peerNetwork != null) {
          PlanPeer peer = entry.peerNetwork.getPlanPeerForCluster(clusterGuid);
          if (peer != null) {
            return peer;
          }
        }
      }
      return null;
    }
  }

  void clearAll() {
    synchronized (this.planMap) {
      // Clears plans together with their networks and storage but leaves the destinations set
      // untouched.
      this.planMap.clear();
    }
  }

  // -[ TYPES ]-------------------------------------------------------------------------------------------------------

  /**
   * This is a simple local container which groups all plan model values which relate to a single plan.
   */
  private static class PlanEntry implements Serializable {
    private static final long serialVersionUID = -6392293933579801973L;
    private Plan plan;
    /**
     * Stays null until putPlanPeerNetwork sets it, and is null again after removePlanPeerNetwork,
     * so readers check for null.
     */
    private PlanPeerNetwork peerNetwork;

    public PlanEntry(Plan plan) {
      this.plan = plan;
    }

    /**
     * A plain HashSet that is not thread-safe on its own. The model's mutators touch it only while
     * holding the planMap lock.
     */
    private Set<PlanStorage> storageArchives = new HashSet<PlanStorage>();

    @Override
    public String toString() {
      return "PlanEntry [plan=" + plan + ", peerNetwork=" + peerNetwork + ", storageArchives=" + storageArchives
          + "]";
    }
  }

  public void log() {
    Collection<PlanEntry> copyEntries;
    // Only the entry list is copied under the lock. The logging then runs without holding the
    // lock, so other operations are not blocked while lines are written.
    synchronized (planMap) {
      copyEntries = new ArrayList<PlanNetworkModel.PlanEntry>(planMap.values());
    }
    // Anything thrown while formatting or writing entries is caught and logged as a warning
    // instead of propagating to the caller.
    try {
      // Iterates over a copy of the destinations set.
      for (Destination destination : Sets.newHashSet(destinations)) {
        log.info("PlanNetworkModel.destination={}", destination);
      }
      for (PlanEntry planEntry : copyEntries) {
        PlanUid id = planEntry.plan.getPlanUid();
        log.info("PlanNetworkModel.{}.plan={}", id, planEntry.plan);

        if (planEntry.peerNetwork != null) {
          PlanPeerNetwork peerNetwork = planEntry.peerNetwork;
          for (PlanPeer planPeer : peerNetwork.getPeers()) {
            log.info("PlanNetworkModel.{}.peerNetwork.planPeer={}", id, planPeer);
          }

          log.info("PlanNetworkModel.{}.peerNetwork.destinationGuids={}", id, peerNetwork.getDestinationGuids());
        }

        for (PlanStorage storage : planEntry.storageArchives) {
          log.info("PlanNetworkModel.{}.storage={}", id, storage);
        }

      }

    } catch (Throwable e) {
      // log and move on
      log.warn(e.toString(), e);
    }
  }

}
