/*
 * Holds the client's view of all known computers in a map keyed by GUID, plus two long-lived
 * models for the local computer and the CPC that are reused across reloads. setComputers either
 * rebuilds the map from an array of Computer objects or refreshes the models in place. It notifies
 * each changed ComputerModel, then notifies listeners of the list itself. Query methods
 * (connection state, backup targets, restorable computers, per-user lists) scan the synchronized
 * map while holding its monitor, so the scans don't interleave with a rebuild. The most recently
 * constructed instance is the one getInstance returns, so construction must come before any static
 * lookup.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComputerListModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(ComputerListModel.class);

    /**
     * Set true by the first setComputers call; clear leaves it unchanged.
     */
    private boolean loaded = false;

    /**
     * Receives whichever incoming Computer reports isSelf, so listeners attached to this model
     * keep working when the list is reloaded.
     */
    private final ComputerModel myComputer;
    /**
     * Reused the same way as myComputer, for the Computer that reports isCpc.
     */
    private final ComputerModel cpc;
    /**
     * Single get/put calls on the synchronized wrapper are atomic, but iterating values() requires
     * holding the map's monitor, which is why the loops here synchronize on it.
     */
    private final Map<Long, ComputerModel> computers;

    /**
     * Assigned in the constructor; creating a second instance replaces the one returned to all
     * later callers.
     */
    private static ComputerListModel self = null;

    public static ComputerListModel getInstance() {
        // With assertions disabled this returns null before construction instead of failing.
        assert (self != null) : "Unable to get ComputerListModel, instance not created yet.";
        return self;
    }

    public ComputerListModel() {
        myComputer = new ComputerModel();
        cpc = new ComputerModel();
        computers = Collections.synchronizedMap(new HashMap<Long, ComputerModel>());
        self = this;
    }

    /**
     * The fixed self and CPC models are kept but emptied, so their GUIDs read 0 until the next
     * setComputers.
     */
    public void clear() {
        myComputer.setComputer(null);
        cpc.setComputer(null);
        computers.clear();
        notifyUpdate();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * True if any mapped computer counts as connected under the rules of isConnected(long).
     */
    public boolean isConnected() {
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (isConnected(cm)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isConnected(ComputerModel cm) {
        return isConnected(cm.getGuid());
    }

    /**
     * A GUID missing from the map, or mapped to a model without a Computer, counts as
     * disconnected.
     */
    public boolean isConnected(long guid) {
        synchronized (computers) {
            ComputerModel cm = computers.get(guid);
            if (cm == null || cm.getComputerObject() == null) {
                return false;
            }
            Computer c = cm.getComputerObject();

            if (c.isConnected()) {
                return true;
            }

            // A storage server with no address of its own is reached through another computer, so
            // its status is taken from that computer.
            if (!LangUtils.hasValue(c.getAddress()) && c.isStorageServer()) {
                // Backing up to CPC or another device
                // Need to use the providerAuthority connection status
                Long providerAuthorityGuid = c.getProviderAuthorityGuid();
                if (providerAuthorityGuid == null) {
                    // With no provider authority GUID, the CPC model's status is used, evaluated
                    // by these same rules.
                    return isConnected(getCpc());
                } else {
                    // Otherwise the matching authority must be in the map with a Computer object;
                    // if it is not, control falls through to false.
                    ComputerModel authority = getProviderAuthority(providerAuthorityGuid);
                    if (authority != null && authority.getComputerObject() != null) {
                        return authority.getComputerObject().isConnected();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Linear scan for a computer flagged isProviderAuthority whose own provider authority GUID
     * equals the argument; returns the first match in map iteration order, or null.
     */
    private ComputerModel getProviderAuthority(long guid) {
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                Computer c = cm.getComputerObject();
                if (c != null && c.isProviderAuthority()) {
                    // The null check must come first because the Long is unboxed for the ==
                    // comparison with the primitive guid.
                    if (c.getProviderAuthorityGuid() != null && c.getProviderAuthorityGuid() == guid) {
                        return cm;
                    }
                }
            }
            return null;
        }
    }

    /**
     * True when another computer of the same owner (own but not self) is a backup target.
     */
    public boolean isBackingUpToOwn() {
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.isOwn() && !cm.isSelf() && cm.isTarget()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True when a child computer is a backup target.
     */
    public boolean isBackingUpToFolder() {
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.isChild() && cm.isTarget()) {
                    return true;
                }
            }
        }
        return false;
    }

    public ComputerModel getMyComputer() {
        return myComputer;
    }

    /**
     * Get a reference to the CPC model. This may not be guaranteed to be set since it depends on the Server.
     */
    public ComputerModel getCpc() {
        return cpc;
    }

    /**
     * Get a cloned list+models. This is an expensive operation, use sparingly!
     */
    public List<ComputerModel> getComputerModelsClone() {
        // The values are copied under the lock and sorted outside it using ComputerModel.compareTo
        // (self first, then CPC, then by name); the list is new, but the models in it are the
        // shared instances.
        List<ComputerModel> computerList = null;
        synchronized (computers) {
            computerList = new ArrayList<ComputerModel>(computers.values());
        }
        Collections.sort(computerList);
        return computerList;
    }

    /**
     * Tells setComputers whether to rebuild the map. It returns true when the count differs, when
     * any incoming GUID is not already a key, or when the self computer's GUID changed. Example:
     * the map holds 1 and 2 and computers 1 and 3 arrive; the sizes match but 3 is absent, so it
     * returns true.
     */
    private boolean isChanging(Computer... computerArray) {
        List<ComputerModel> current = getComputerModelsClone();
        if (current.size() != computerArray.length) {
            return true;
        }
        long myGuid = myComputer.getGuid();
        // Keeps the current GUID when no incoming computer reports isSelf, so a missing self entry
        // does not by itself count as a change.
        long myNewGuid = myGuid;
        for (Computer c : computerArray) {
            if (c.isSelf()) {
                myNewGuid = c.getGuid();
            }
            if (!computers.containsKey(c.getGuid())) {
                return true;
            }
        }
        if (myNewGuid != myGuid) {
            return true;
        }
        return false;
    }

    public void setComputers(Computer... computers) {
        // The changed computers are notified first, then the list itself.
        loaded = true;
        boolean listChanging = isChanging(computers);
        List<ComputerModel> notifyTheseComputers = new ArrayList<ComputerModel>();
        // An unchanged set of GUIDs takes the in-place branch; otherwise the map is rebuilt,
        // reusing models by GUID so views holding them stay attached.
        if (listChanging) {
            // Snapshot of the old entries, used to find a model to reuse for each incoming GUID.
            Map<Long, ComputerModel> existingComputers = new HashMap<Long, ComputerModel>();
            synchronized (this.computers) {
                existingComputers.putAll(this.computers);
                // Dropping the fixed models' keys stops an ordinary computer that now carries one
                // of those GUIDs from being matched to the self or CPC model.
                existingComputers.remove(myComputer.getGuid());
                existingComputers.remove(cpc.getGuid());
                this.computers.clear();
            }
            synchronized (this.computers) {
                for (Computer computer : computers) {
                    // skip null entries
                    if (computer != null) {
                        ComputerModel model = null;
                        // Self and CPC always land in their fixed models whatever their GUID; any
                        // other computer reuses the old model with its GUID or gets a fresh one.
                        if (computer.isSelf()) {
                            model = myComputer;
                        } else if (computer.isCpc()) {
                            model = cpc;
                        } else {
                            model = existingComputers.get(computer.getGuid());
                            if (model != null) {
                                existingComputers.remove(computer.getGuid());
                            } else {
                                model = new ComputerModel();
                            }
                        }
                        assert (model != null);

                        Computer oldComputer = model.getComputerObject();
                        model.setComputer(computer);
                        // The key is the new Computer's GUID, read back through the model after
                        // setComputer.
                        this.computers.put(model.getGuid(), model);
                        // A model is queued only when it had no Computer before or its
                        // toProperty() output differs, so reloading identical data produces no
                        // per-model events.
                        if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty())) {
                            notifyTheseComputers.add(model);
                        }
                    }
                }
            }
        } else {
            // notify any computers that changed
            for (Computer computer : computers) {
                // skip null entries
                if (computer != null) {
                    // Relies on isChanging having confirmed that every incoming GUID is already a
                    // key.
                    ComputerModel model = this.computers.get(computer.getGuid());
                    Computer oldComputer = model.getComputerObject();
                    model.setComputer(computer);
                    if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty())) {
                        notifyTheseComputers.add(model);
                    }
                }
            }
        }
        assert (!this.myComputer.isEmpty()) : "We were not given my computer.";

        for (ComputerModel cm : notifyTheseComputers) {
            cm.notifyUpdate();
        }
        // The log dump and list-level event are skipped only when membership is unchanged and no
        // Computer's properties differ.
        if (listChanging || !notifyTheseComputers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public ComputerModel getComputer(long guid) {
        return computers.get(guid);
    }

    /**
     * Collects the GUIDs of this user's computers that have at least one restore target recorded
     * through addUsage; the Set keeps each GUID once.
     */
    public Collection<Long> getRestorableComputers(int userId) {
        Set<Long> result = new HashSet<Long>();
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.getUserId() == userId && !cm.getRestoreTargets().isEmpty()) {
                    result.add(cm.getGuid());
                }
            }
        }
        return result;
    }

    public Collection<Long> getRestoreLocations(long sourceComputerGuid) {
        // Expects the GUID to be mapped; the returned collection is the model's copy.
        ComputerModel c = getComputer(sourceComputerGuid);
        return c.getRestoreTargets();
    }

    public int size() {
        return computers.size();
    }

    /**
     * Empties the restore targets of every model so they can be rebuilt from a fresh batch of
     * usages.
     */
    public void clearUsages() {
        synchronized (computers) {
            for (ComputerModel computer : computers.values()) {
                if (computer != null) {
                    computer.clearUsages();
                }
            }
        }
    }

    public boolean isEmpty() {
        return computers.isEmpty();
    }

    /**
     * The returned list is new, but it holds the shared models in unsorted map order.
     */
    public List<ComputerModel> getUserComputers(int userId) {
        List<ComputerModel> userComputers = new ArrayList<>();
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.getUserId() == userId) {
                    userComputers.add(cm);
                }
            }
        }
        return userComputers;
    }

    /**
     * Writes the fixed models and every mapped model at info level; setComputers calls it after a
     * change.
     */
    public void log() {
        String cls = getClass().getSimpleName();
        log.info(cls + ".myComputer=" + myComputer);
        log.info(cls + ".cpc=" + cpc);
        log.info(cls + ".computers=" + computers.size());
        for (ComputerModel c : computers.values()) {
            log.info("  " + c);
        }
    }

}
