package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IdentityInfo;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.Network;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The main purpose of the SocialNetworkModel is to keep track of the State of who our friends are and what we should do with them.
 */
public class SocialNetworkModel extends Model implements IAuthorityProvider, Serializable {

    private static final long serialVersionUID = 1120951742065627535L;

    protected static final Logger log = LoggerFactory.getLogger(SocialNetworkModel.class);

    @Deprecated
    private long myComputerId = -1;
    private final Map<Long, Computer> computers = new HashMap<Long, Computer>();
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final List<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();
    private Map<Long, Boolean> capacityResults = new HashMap<Long, Boolean>();
    private long socialNetworkDate;

    private transient ServiceConfig config;
    private transient boolean localDevLicense;

    /**
     * For serialization. Needs to be very light and packaged protected for normal use.
     */
    SocialNetworkModel() {
    }

    public SocialNetworkModel(ServiceConfig config) {
        this.config = config;
    }

    /**
     * Fills only what is still missing, so a model restored by deserialization gets its transient
     * config and a capacity map if the stored one was null; a config passed to the constructor is
     * never replaced.
     */
    public void init(ServiceConfig sc) {
        if (this.config == null) {
            this.config = sc;
        }
        if (this.capacityResults == null) {
            this.capacityResults = new HashMap<Long, Boolean>();
        }
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public void setSocialNetworkDate(long socialNetworkDate) {
        this.socialNetworkDate = socialNetworkDate;
    }

    /**
     * True when either map is empty, so a model holding computers but no users still counts as
     * empty.
     */
    public synchronized boolean isEmpty() {
        return computers.isEmpty() || users.isEmpty();
    }

    public synchronized void setLocalDevLicense(boolean localDevLicense) {
        this.localDevLicense = localDevLicense;
    }

    public synchronized User getUser(int userId) {
        return users.get(userId);
    }

    /**
     * Returns a copy so callers can iterate or modify it without holding the model's lock.
     */
    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    public synchronized Computer getComputer(long id) {
        return computers.get(id);
    }

    public synchronized List<Computer> getComputers() {
        return new ArrayList<Computer>(computers.values());
    }

    /**
     * Returns true if the client has destinations in use
     */
    public synchronized boolean hasDestinationsInUse() {
        // Throws if the model has no config, which is the case after the no-argument constructor
        // until init is called.
        final BackupSetsConfigMap sets = config.serviceBackup.backup.backupSets;
        for (Computer c : computers.values()) {
            if (sets.isDestination(c.getGuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the client has any remote_peers backing up to it
     * or backing up to remote_peers, that is, not children and not centralized stuff, and is in use
     */
    public synchronized boolean hasRemotePeersInUse(long myGuid) {
        // Child and server computers are skipped, so only direct peer relationships count as
        // remote peers.
        for (Computer c : computers.values()) {
            if (c.isChild() || c.isServer()) {
                continue;
            }
            boolean inUse = c.isTarget() || c.isSource();
            if (inUse) {
                return true;
            }
        }
        // a usage whose source is not this computer means someone else is using us
        if (myGuid > 0) {
            for (TargetComputerUsage usage : targetComputerUsages) {
                if (usage.getSourceGuid() != myGuid) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized List<Computer> getUserComputers(int userId) {
        // Filters a copy, so removing from it leaves the model's map untouched.
        List<Computer> computersList = getComputers();

        Iterator<Computer> iter = computersList.iterator();
        while (iter.hasNext()) {
            Computer computer = iter.next();
            if (computer.getUserId() != userId) {
                iter.remove();
            }
        }
        return computersList;
    }

    /**
     * Returns the first computer flagged as the central authority; map order is unspecified, so
     * with more than one the pick is arbitrary. With none it returns null, or fails when
     * assertions are enabled.
     */
    public synchronized Computer getCPC() {
        for (Computer c : computers.values()) {
            if (c.isCpc()) {
                return c;
            }
        }
        assert false : "There should always be a central authority.";
        return null;
    }

    @Override
    public Computer getPrivateAuthority() {
        return getCPC();
    }

    @Override
    public Computer getAuthorityByGuid(long guid) {
        // Matches only a computer that is the central authority or a provider authority; another
        // computer with the same guid gives null.
        for (Computer c : getComputers()) {
            if (c.getGuid() == guid && (c.isCpc() || c.isProviderAuthority())) {
                return c;
            }
        }
        return null;
    }

    @Override
    public boolean isPrivateAuthority(long guid) {
        final Computer cpc = getCPC();
        return cpc != null ? cpc.getGuid() == guid : false;
    }

    public synchronized List<TargetComputerUsage> getTargetComputerUsages() {
        return new ArrayList<TargetComputerUsage>(targetComputerUsages);
    }

    /**
     * Linear scan; returns the first usage with this source and target pair, or null.
     */
    public synchronized TargetComputerUsage getTargetComputerUsages(long srcGuid, long tgtGuid) {
        for (TargetComputerUsage usage : targetComputerUsages) {
            if (usage.getSourceGuid() == srcGuid && usage.getTargetGuid() == tgtGuid) {
                return usage;
            }
        }
        return null;
    }

    /*
     * This can replace the entire contents of the model if reset is true.
     */
    public synchronized void update(Collection<User> usersList, Collection<Computer> computersList, Collection<TargetComputerUsage> targetComputerUsagesList,
            boolean reset) {
        if (reset) {
            reset(); // reset the state of the model
        }

        for (User u : usersList) {
            log.trace("Adding user to model: user={}", u);
            users.put(u.getUserId(), u);
        }

        // The first computer flagged as self decides which user's computers are marked as owned;
        // with none, the id stays -1 and no computer is marked owned unless its user id is also
        // -1.
        int myUserId = -1;
        for (Computer c : computersList) {
            if (c.isSelf()) {
                myUserId = c.getUserId();
                break;
            }
        }
        for (Computer c : computersList) {
            updateComputer(c, myUserId);
        }

        for (TargetComputerUsage usage : targetComputerUsagesList) {
            targetComputerUsages.add(usage);

            // Records each usage's archive hash strategy version in the global handler under its
            // source and target pair, alongside the model.
            HashStrategyHandler.setHashStrategyVersionForBackupId(new BackupId(usage.getSourceGuid(), usage.getTargetGuid()),
                    usage.getArchiveHashStrategyVersion());
        }
    }

    /**
     * A null entry is skipped instead of failing the whole update.
     */
    private void updateComputer(Computer c, int myUserId) {
        if (c == null) {
            return;
        }
        c.setOwn(c.getUserId() == myUserId);

        computers.put(c.getGuid(), c);
    }

    /**
     * Add a "special" computer to the model outside of the normal list of computers.
     */
    synchronized void addSpecialComputer(Computer c) {
        computers.put(c.getGuid(), c);
    }

    /**
     * Add a "special" target computer usage to the model outside of the normal list
     */
    synchronized void addSpecialTargetComputerUsage(TargetComputerUsage u) {
        // Adds only when no usage for the same source and target pair exists yet; an existing one
        // is left as is.
        TargetComputerUsage existing = getTargetComputerUsages(u.getSourceGuid(), u.getTargetGuid());
        if (existing == null) {
            targetComputerUsages.add(u);
        }
    }

    /**
     * Updates the computers associated with a particular provider authority. This does not check for user id but as a
     * whole the provider authority computer list is passed over and compared to the list of existing provider
     * computers in the model. Existing computers of that provider are removed, except provider destinations that are
     * not in the incoming list.
     */
    public synchronized void updateProviderComputers(long providerAuthorityGuid, Collection<Computer> incomingProviderComputers) {
        // first create a map of the provider destination guids that we are getting:
        final Set<Long> incomingProviderDestinationGuids = new HashSet<Long>();

        for (Computer c : incomingProviderComputers) {
            final Long destGuid = c.getGuid();
            if (destGuid != null) {
                incomingProviderDestinationGuids.add(destGuid);
            }
        }

        // make a copy of the existing list of computers
        final Map<Long, Computer> existingComputersCopy = new HashMap<Long, Computer>();
        existingComputersCopy.putAll(computers);

        final Iterator<Computer> iterator = computers.values().iterator();
        while (iterator.hasNext()) {
            Computer c = iterator.next();

            final Long provAuth = c.getProviderAuthorityGuid();
            if (provAuth != null && provAuth == providerAuthorityGuid) {
                // only deal with this provider's stuff
                boolean okToRemove = true;
                // A provider destination is kept only when the incoming list leaves it out; one
                // that is listed is removed and replaced by the incoming copy.
                if (c.isProviderDestination() && !incomingProviderDestinationGuids.contains(c.getGuid())) {
                    // this provider destination is not in the incoming list, so keep it.
                    okToRemove = false;
                }

                if (okToRemove) {
                    iterator.remove();
                }
            }
        }

        for (Computer incoming : incomingProviderComputers) {
            // State known only locally, such as name, connection time, target flags, blacklist and
            // offered bytes, is carried over so a provider refresh does not wipe it.
            final Computer oldComputer = existingComputersCopy.get(incoming.getGuid());
            if (oldComputer != null) {
                incoming.setName(oldComputer.getName());
                incoming.setConnectedTimeInMillis(oldComputer.getConnectedTimeInMillis());
                incoming.setAvailableTarget(oldComputer.isAvailableTarget());
                incoming.setTarget(oldComputer.isTarget());
                incoming.setBlacklisted(oldComputer.isBlacklisted());
                incoming.setOfferedBytesOnTarget(oldComputer.getOfferedBytesOnTarget());

                if (oldComputer.isProviderDestination()) {
                    // set this back
                    incoming.setProviderDestination(true);
                }
            } else {
                // this was an incoming list, so we reset this here
                incoming.setProviderDestination(false);
                // by definition, if we don't know about it yet, then it is not a target.
                incoming.setAvailableTarget(false);
                incoming.setTarget(false);
            }

            // unknown computers are only added if they are provider authorities or restore servers
            if (oldComputer != null
                    || incoming.isProviderAuthority()
                    || incoming.isRestoreServer()) {
                computers.put(incoming.getGuid(), incoming);
            }
        }
    }

    /**
     * Update any usages from a provider. Removes any existing usages of a destination found in the incoming usages and
     * clears the mount data of usages of the destinations this provider owns and we are using, then adds the incoming
     * usages.
     */
    public synchronized void updateProviderUsages(long providerAuthorityGuid, Collection<TargetComputerUsage> incomingUsages) {
        // Computed before any usage is removed, from provider computers that are destinations and
        // targets.
        final Set<Long> myProviderDestGuids = getProviderDestinationGuidsBeingUsed(providerAuthorityGuid);
        final Set<Long> theirDestGuids = new HashSet<Long>();
        for (TargetComputerUsage pu : incomingUsages) {
            final Long dest = pu.getDestinationGuid();
            if (dest != null) {
                theirDestGuids.add(dest);
            }
        }

        final Iterator<TargetComputerUsage> iterator = targetComputerUsages.iterator();
        while (iterator.hasNext()) {
            final TargetComputerUsage usage = iterator.next();
            final Long dest = usage.getDestinationGuid();
            // Usages without a destination guid are neither removed nor cleared.
            if (dest != null) {
                if (theirDestGuids.contains(dest)) {
                    // the incoming usages replace the existing ones for this destination
                    iterator.remove();
                } else if (myProviderDestGuids.contains(dest)) {
                    // this provider owns the destination, so its mount data may be stale
                    usage.setMountVersionTx(null);
                }
            }
        }

        // Incoming usages are appended unchecked, so duplicates within the incoming collection
        // remain.
        targetComputerUsages.addAll(incomingUsages);
    }

    /**
     * Returns a collection of destination guids corresponding to non-provider destinations we are using (for backup)
     */
    public synchronized Set<Long> getMyDestinationGuidsBeingUsed() {
        final Set<Long> destinationGuids = new HashSet<Long>();
        final Collection<Computer> computers = getComputers();
        for (Computer c : computers) {
            if (c.isServer() && c.isTarget() && !c.isProviderDestination()) {
                destinationGuids.add(c.getGuid());
            }
        }

        return destinationGuids;
    }

    /**
     * This will return any provider destination guids that this "submodel" is using.
     */
    public synchronized Set<Long> getProviderDestinationGuidsBeingUsed(long providerAuthorityGuid) {
        final Set<Long> providerDestinationGuids = new HashSet<Long>();
        // Only computers whose provider authority guid equals the argument are considered.
        for (Computer c : getProviderComputers(providerAuthorityGuid)) {
            if (c.isProviderDestination() && c.isTarget()) {
                providerDestinationGuids.add(c.getGuid());
            }
        }
        return providerDestinationGuids;
    }

    /**
     * Matches either a provider authority's own guid or the guid of the provider authority it
     * belongs to.
     */
    public synchronized boolean isProviderAuthority(long guid) {

        for (Computer c : getComputers()) {
            if (c.isProviderAuthority()) {
                // either we fetched it directly as a provider authority:
                if (c.getGuid() == guid) {
                    return true;
                } else {
                    // or it is filled up from a provider's list of providers
                    final Long pAGuid = c.getProviderAuthorityGuid();
                    if (pAGuid != null && pAGuid == guid) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Used to determine whether or not list of provider destinations contains any destinations that are null.
     */
    public synchronized boolean hasNullAddressProviderDestinations(long providerAuthorityGuid) {
        final Collection<Computer> providerComputers = getProviderComputers(providerAuthorityGuid);
        return hasNullAddressDestinations(providerComputers);
    }

    /**
     * Only servers that are targets count; an address with no value counts as missing.
     */
    static boolean hasNullAddressDestinations(Collection<Computer> computers) {
        for (Computer computer : computers) {
            if (computer.isServer() && computer.isTarget()) {
                if (!LangUtils.hasValue(computer.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized Collection<Computer> getProviderComputers(long providerAuthorityGuid) {
        final List<Computer> providerComputers = new ArrayList<Computer>();
        for (Computer c : getComputers()) {
            final Long pAGuid = c.getProviderAuthorityGuid();
            if (pAGuid != null && pAGuid == providerAuthorityGuid) {
                providerComputers.add(c);
            }
        }
        return providerComputers;
    }

    public synchronized void updateCapacityResults(Map<Long, Boolean> newResults) {
        this.capacityResults.putAll(newResults);
    }

    /**
     * Returns a copy so callers cannot change the stored results.
     */
    public synchronized Map<Long, Boolean> getCapacityResults() {
        final Map<Long, Boolean> copy = new HashMap<Long, Boolean>();
        copy.putAll(capacityResults);
        return copy;
    }

    /**
     * Clears the model and rebuilds it with this computer and the central authority.
     */
    public synchronized void reset(CPService app) {
        reset();
        buildSocialNetworkModel(app);
    }

    /**
     * Internal method - clears the state of the model
     */
    synchronized private void reset() {
        log.trace("Resetting SocialNetworkModel");

        this.computers.clear();
        this.users.clear();
        this.targetComputerUsages.clear();
        this.capacityResults.clear();

        this.socialNetworkDate = 0;

        // clear the hash strategy versions that we have set for any backup ids, so that defaults will be used locally
        // if they have changed.
        HashStrategyHandler.clear();
    }

    private void buildSocialNetworkModel(CPService app) {
        final User myUser = new User();
        final List<User> usersList = new ArrayList<User>();
        // The dev license path builds a fixed user with id 42 and takes the username from a system
        // property, falling back to a fixed address.
        if (localDevLicense) {
            myUser.setUserId(42);
            myUser.setFirstName("Dev");
            myUser.setLastName("User 42");
            myUser.setNickname("Dev User 42");

            String email = SystemProperties.getOptional("c42.system.error.email.recipient");
            if (!LangUtils.hasValue(email)) {
                email = "null@devmail.example";
            }
            myUser.setUsername(email);
            myUser.setUserUid("userUid_42");
            myUser.setOrgName("Dev Org");
        } else {
            final AuthorityLocation auth = config.servicePeer.authority.getValue();
            IdentityInfo identityInfo = app.getIdentityInfo();

            // Authenticated clients prefer the identity service username and unauthenticated ones
            // prefer the configured authority username; the flag records when the config value was
            // used. If neither has a value, the username stays unset.
            if (app.getModel().isAuthenticated()) {
                // prefer the authenticated username from the identity service.
                if (LangUtils.hasValue(identityInfo.getUsername())) {
                    myUser.setUsername(identityInfo.getUsername());
                } else if (LangUtils.hasValue(auth.getUsername())) {
                    myUser.setUsername(auth.getUsername());
                    myUser.setUsernameFromAuthorityLocationConfig(true);
                }
            } else {
                // prefer the username from the authority location config
                if (LangUtils.hasValue(auth.getUsername())) {
                    myUser.setUsername(auth.getUsername());
                    myUser.setUsernameFromAuthorityLocationConfig(true);
                } else if (LangUtils.hasValue(identityInfo.getUsername())) {
                    myUser.setUsername(identityInfo.getUsername());
                }
            }
            // the userUid is always the username
            myUser.setUserUid(myUser.getUsername());
            myUser.setOrgName(identityInfo.getOrgName());
        }
        usersList.add(myUser);

        // Extra users and computers from the config are added only in a dev environment.
        if (SystemProperties.isDevEnv()) {
            final Collection<User> configUsers = config.socialNetwork.users.values();
            if (LangUtils.hasElements(configUsers)) {
                usersList.addAll(configUsers);
            }
        }

        final List<Computer> computersList = new ArrayList<Computer>();
        final List<TargetComputerUsage> targetComputerUsagesList = new ArrayList<TargetComputerUsage>();

        final ILocation loc = config.getLocation();
        final Long guid = app.getMyGuid();
        final Computer myComputer = new Computer(guid, loc);
        myComputer.setSelf(true);
        myComputer.setName(Network.getComputerName());
        myComputer.setUserId(myUser.getUserId());
        computersList.add(myComputer);

        // In dev environments, add the computers from the config
        if (SystemProperties.isDevEnv()) {
            final BackupSetsConfigMap sets = config.serviceBackup.backup.backupSets;
            final Collection<Computer> configComputers = config.socialNetwork.computers.values();
            if (LangUtils.hasElements(configComputers)) {
                computersList.addAll(configComputers);
                // set my communication to the friends
                for (Computer computer : configComputers) {
                    // A configured computer can yield two usages: one where it is our destination
                    // and one where it backs up to us.
                    if (sets.isDestination(computer.getGuid())) {
                        TargetComputerUsage usage = new TargetComputerUsage(myComputer.getGuid(), computer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }

                    if (computer.isSource()) {
                        // My friend wants to back up to me
                        TargetComputerUsage usage = new TargetComputerUsage(computer.getGuid(), myComputer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                }
            }
        }

        final AuthorityLocation authority = config.servicePeer.authority.getValue();
        // The central authority is a placeholder computer with guid 42, authority guid 4200 and
        // user id 1, so getCPC can find it before the real network is loaded.
        final Computer cpc = new Computer(42L);
        cpc.setPlaceholder(true);
        cpc.setName("CrashPlan Central");
        if (LangUtils.hasValue(authority.getAddress())) {
            cpc.setAddress(authority.getFullAddress());
        }
        if (LangUtils.hasValue(authority.getSecondaryAddress())) {
            cpc.setPublicAddress(authority.getSecondaryAddress());
        }
        if (authority.getTransportPublicKey() != null) {
            cpc.setTransportPublicKey(authority.getTransportPublicKey());
        }
        cpc.setCpc(true);
        cpc.setAuthorityGuid(4200L);

        cpc.setUserId(1);

        // A CPC model always has the authority as a target.
        cpc.setAvailableTarget(true);

        computersList.add(cpc);

        final User cpcUser = new User();
        cpcUser.setUserId(cpc.getUserId());
        cpcUser.setNickname(cpc.getName());

        // The central authority's user id 1 is reused as its uid string, "1".
        cpcUser.setUsername(CPService.getSupportEmail());
        cpcUser.setUserUid(String.valueOf(cpc.getUserId()));
        cpcUser.setOrgName(cpc.getName());
        usersList.add(cpcUser);

        // Resets the model first, so everything held before is replaced by this minimal network.
        this.update(usersList, computersList, targetComputerUsagesList, true);

        notifyObservers();
    }

    public void log() {
        if (socialNetworkDate > 0) {
            log.info("SocialNetworkModel.socialNetworkDate=" + socialNetworkDate);
        }

        final Collection<User> copyUsers;
        final Collection<Computer> copyComputers;
        final List<TargetComputerUsage> copyUsages;
        final Map<Long, Boolean> copyCapacities;
        // Copies are taken under the lock so that logging runs without holding it.
        synchronized (this) {
            copyUsers = new ArrayList<User>(users.values());
            copyComputers = new ArrayList<Computer>(computers.values());
            copyUsages = new ArrayList<TargetComputerUsage>(targetComputerUsages);

            copyCapacities = new HashMap<Long, Boolean>();
            // The null check covers a deserialized model on which init has not run.
            if (capacityResults != null) {
                copyCapacities.putAll(capacityResults);
            }
        }

        try {
            log(copyUsers, copyComputers);
            for (TargetComputerUsage t : copyUsages) {
                log.info("SocialNetworkModel.targetComputerUsage=" + t);
            }
            for (Long destGuid : copyCapacities.keySet()) {
                Boolean hasCapacity = copyCapacities.get(destGuid);
                log.info("SocialNetworkModel.capacityResult: " + destGuid + "=" + hasCapacity);
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    /**
     * Any failure while logging is caught and logged as a warning, so logging never throws to the
     * caller.
     */
    public static void log(Collection<User> users, Collection<Computer> computers) {
        try {
            for (Computer c : computers) {
                if (c.isSelf()) {
                    log.info("SocialNetworkModel.computer(ME)=" + c);
                    continue;
                }
                if (c.isCpc()) {
                    log.info("SocialNetworkModel.computer(CPC)=" + c);
                    continue;
                }
                log.info("SocialNetworkModel.computer=" + c);
            }

            for (User u : users) {
                log.info("SocialNetworkModel.user=" + u);
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }

}
