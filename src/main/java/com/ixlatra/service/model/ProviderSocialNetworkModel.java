/*
 * Wraps a SocialNetworkModel for one provider cluster. It tags incoming server computers with
 * provider roles before storing them and serves filtered views of what it stored. On update,
 * servers the code marks as Cpc become authorities, available targets become destinations, and
 * every server gets the cluster guid and the storage role. An authority that is not a destination
 * gets a restore destination from a matching usage. Writer and readers lock on the same wrapped
 * model.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holder for the partial SocialNetwork (eg list of computers, target usages and users) for one provider cluster.
 */
public class ProviderSocialNetworkModel extends Model implements Serializable {
    private static final long serialVersionUID = 2217285712987727006L;

    private static final Logger log = LoggerFactory.getLogger(ProviderSocialNetworkModel.class);

    /**
     * Fixed at construction; stamped onto every incoming server and used by MergeProviderCmd to
     * find the authority.
     */
    private final long providerClusterGuid;
    private final SocialNetworkModel providerSocial = new SocialNetworkModel(); // the partial provider social set data

    public ProviderSocialNetworkModel(long providerClusterGuid) {
        super();
        this.providerClusterGuid = providerClusterGuid;
    }

    public long getProviderClusterGuid() {
        return providerClusterGuid;
    }

    public SocialNetworkModel getProviderSocial() {
        return providerSocial;
    }

    /**
     * Returns the provider authority computer
     * 
     * @return Computer
     */
    public Computer getProviderAuthority() {
        // Returns the first authority in list order and, unlike MergeProviderCmd, does not compare
        // authority guids.
        synchronized (providerSocial) {
            for (Computer c : providerSocial.getComputers()) {
                if (c.isProviderAuthority()) {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Flags are set on the Computer objects passed in, so the caller's collections see them too;
     * non-server computers are stored unflagged.
     */
    public void updateProviderSocialNetwork(Collection<User> users, Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages) {
        synchronized (providerSocial) {
            for (final Computer c : computers) {
                if (c.isServer()) {
                    if (c.isCpc()) {
                        c.setProviderAuthority(true);
                    }
                    if (c.isAvailableTarget()) {
                        c.setProviderDestination(true);
                    }
                    c.setProviderAuthorityGuid(providerClusterGuid);
                    c.setStorageServer(true); // treat all servers from provider as storage servers

                    // an authority that is not a destination restores from the destination it has a usage for
                    if (c.isProviderAuthority() && !c.isProviderDestination()) {
                        // Example: authority with guid 5 that is not a destination, and a usage
                        // with target 5 and destination 9, becomes a restore server with
                        // destination 9; with no such usage it is left as is.
                        Long providerDestinationGuid = getProviderDestinationGuid(c, targetComputerUsages);
                        if (providerDestinationGuid != null) {
                            c.setRestoreServer(true);
                            c.setDestinationGuid(providerDestinationGuid);
                        }
                    }
                }
            }
            providerSocial.update(users, computers, targetComputerUsages, true);
        }
    }

    private static Long getProviderDestinationGuid(Computer c,
            Collection<TargetComputerUsage> targetComputerUsages) {
        // The first usage targeting the computer wins even if its destination guid is null, in
        // which case the caller skips the restore setup.
        for (TargetComputerUsage usage : targetComputerUsages) {
            if (usage.getTargetGuid() == c.getGuid()) {
                return usage.getDestinationGuid();
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can iterate it without holding the lock.
     */
    public List<Computer> getProviderServers() {
        final List<Computer> servers;
        synchronized (providerSocial) {
            servers = new ArrayList<Computer>();
            for (final Computer computer : providerSocial.getComputers()) {
                if (computer.isServer()) {
                    servers.add(computer);
                }
            }
        }
        return servers;
    }

    /**
     * @return true if any provider destinations have null address
     */
    public boolean hasNullAddressDestinations() {
        List<Computer> computers = providerSocial.getComputers();
        return SocialNetworkModel.hasNullAddressDestinations(computers);
    }

    /**
     * Keeps only usages that have a destination guid, in a new list.
     */
    public List<TargetComputerUsage> getProviderDestinationUsages() {
        synchronized (providerSocial) {
            final List<TargetComputerUsage> serverUsages = new ArrayList<TargetComputerUsage>();
            for (final TargetComputerUsage usage : providerSocial.getTargetComputerUsages()) {
                if (usage.getDestinationGuid() != null) {
                    serverUsages.add(usage);
                }
            }
            return serverUsages;
        }
    }

    public void log() {
        log.info("ProviderSocialNetworkModel.providerClusterGuid=" + providerClusterGuid);
        providerSocial.log();
        log.info("ProviderSocialNetworkModel =END=");
    }
}
