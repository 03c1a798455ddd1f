package com.renrilin.bandwidth;

import com.renrilin.net.CIDRUtils;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.utils.XSSFilter;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Network utilization sites data bean. Instances are validated on construction and after deserialization.
 * </p>
 * 
 */
public class NetworkUtilizationSites {
    @Since(1.0)
    private List<Site> sites;
    @Since(1.0)
    private final DefaultSite defaultSite;
    @Since(1.0)
    private final Boolean enabled;
    @Since(1.0)
    private final Double version;

    /**
     * Constructor.
     * 
     * @param sites
     *            {@link List} one or more {@link Site}'s user can define. Optional field.
     * @param defaultSite
     *            {@link DefaultSite} user can define. Required field.
     * @param enabled
     *            {@link boolean} user can define. Required field. This is the master/high level switch for the
     *            NetworkUtilizationSites policy
     */
    public NetworkUtilizationSites(List<Site> sites, final DefaultSite defaultSite, final boolean enabled) {
        this.sites = sites;
        this.defaultSite = defaultSite;
        this.enabled = enabled;
        this.version = NetworkUtilizationSitesVersions.LATEST;

        validate();
    }

    /**
     * Validates the properties
     */
    protected void validate() {
        // Gson fills fields by reflection and skips constructors, so a deserialized object reaches
        // this check with whatever version the JSON carried. The exact double comparison rejects
        // anything other than 1.0, so a JSON version of 1.5 fails here even though Gson was
        // configured with it.
        Preconditions.checkArgument(this.version == NetworkUtilizationSitesVersions.V_1_0, "Version (" + this.version
            + ") is not supported");

        // A missing sites list is treated as an empty one.
        if (this.sites == null) {
            // Replacing null with an empty list changes the object in place, which is why sites is
            // the only non-final field. After validate, getSites never returns null, but equals
            // and hashCode see an empty list rather than null from then on.
            this.sites = new ArrayList<Site>();
        }
        // Each Site is validated again here because deserialized Sites never ran their own
        // constructors. A null element in the list throws NullPointerException rather than
        // IllegalArgumentException.
        for (Site s: sites) {
            s.validate();
        }

        // Checks run in order: the version first, then every site, then defaultSite and enabled.
        // The first failure decides which message is reported.
        Preconditions.checkArgument(defaultSite != null, "defaultSite is null");
        Preconditions.checkArgument(enabled != null, "Top level enabled flag is null");
        // This runs only after the null check above, so defaultSite.validate is never called on
        // null.
        this.defaultSite.validate();
    }

    /**
     * Gets the {@link List} of {@link Site}'s associated with this {@link NetworkUtilizationSites}.
     * 
     * @return {@link List} of {@link Site}'s
     */
    public final List<Site> getSites() {
        return sites;
    }

    /**
     * Gets the {@link DefaultSite} associated with this {@link NetworkUtilizationSites}.
     * 
     * @return {@link DefaultSite}
     */
    public final DefaultSite getDefaultSite() {
        return defaultSite;
    }

    /**
     * Gets the global top level enabled flag.
     * 
     * @return a {@link boolean} representing the global top level enabled flag.
     */
    public final boolean getEnabled() {
        // Unboxing the Boolean is safe only on validated instances, because validate rejects a
        // null enabled flag.
        return enabled;
    }

    /**
     * Gets the version number of the {@link NetworkUtilizationSites}.
     * 
     * @return {@link double} value version number of the {@link NetworkUtilizationSites}.
     */
    public final double getVersion() {
        // Unboxing cannot fail on a validated instance, because validate has already required
        // version to equal V_1_0.
        return version;
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals, so equal instances always produce equal
        // hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((defaultSite == null) ? 0 : defaultSite.hashCode());
        result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
        result = prime * result + ((sites == null) ? 0 : sites.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        NetworkUtilizationSites other = (NetworkUtilizationSites) obj;
        if (defaultSite == null) {
            if (other.defaultSite != null) {
                return false;
            }
        } else if (!defaultSite.equals(other.defaultSite)) {
            return false;
        }
        if (enabled == null) {
            if (other.enabled != null) {
                return false;
            }
        } else if (!enabled.equals(other.enabled)) {
            return false;
        }
        if (sites == null) {
            if (other.sites != null) {
                return false;
            }
        } else if (!sites.equals(other.sites)) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "NetworkUtilizationSites [sites=" + sites + ", defaultSite=" + defaultSite + ", enabled=" + enabled
            + ", version=" + version + "]";
    }

    /**
     * A site matches clients by network address and carries its own rate. It may also list
     * destinations that carry further rates of their own.
     */
    public static class Site {

        @Since(1.0)
        private Boolean enabled;
        @Since(1.0)
        private final String name;
        @Since(1.0)
        private final Collection<String> clientNetworks;
        @Since(1.0)
        private final List<Destination> destinations;
        @Since(1.0)
        private final TransferRate siteRate;

        /**
         * Constructor.
         * 
         * @param enabled
         *            {@link boolean} user can define. Required field. Provides a way to disable a site definition
         *            without having to remove it completely;
         * @param name
         *            {@link String} user can define. Required field. Name of the site.
         * @param clientNetworks
         *            {@link Collection} of one or more networks user can define. Required field. Client network
         *            address(es), either single addresses or CIDR notation.
         * @param destinations
         *            {@link List} of one or more destinations the user can define. Optional field.
         * @param siteRate
         *            {@link TransferRate} user defined override of the default rate. Required field.
         */
        public Site(final boolean enabled, final String name, final Collection<String> clientNetworks,
                final List<Destination> destinations, final TransferRate siteRate) {
            // The boolean argument is boxed, so after construction enabled is never null. Only
            // JSON that omits the flag reaches validate with null.
            this.enabled = enabled;
            this.name = name;
            this.clientNetworks = clientNetworks;
            this.destinations = destinations;
            this.siteRate = siteRate;

            // Validation runs last, after every field is assigned, so it sees the complete object.
            validate();
        }

        /**
         * Validates the properties
         */
        protected void validate() {

            // A missing enabled flag defaults to enabled.
            if (this.enabled == null) {
                // Filling in the default mutates the object, so enabled is not final. Two Sites
                // that differ only by a missing versus true flag compare equal once both are
                // validated.
                this.enabled = true;
            }
            Preconditions.checkArgument(name != null, "name is null");
            // This check follows the null check because name.length() would throw
            // NullPointerException on a null name.
            Preconditions.checkArgument(name.length() > 0, "name is empty");
            String filteredName = XSSFilter.text(name);
            // The name is accepted only if XSSFilter.text leaves it unchanged. Anything the filter
            // would alter is rejected rather than silently rewritten.
            Preconditions.checkArgument(name.equals(filteredName), "Name failed filter check");

            Preconditions.checkArgument(clientNetworks != null, "clientNetworks for site (" + name + ") is null");
            Preconditions.checkArgument(clientNetworks.size() > 0, "clientNetworks for site (" + name
                + ") is empty");
            // Each network must pass the text filter first and then the address syntax check. A
            // null entry throws NullPointerException inside XSSFilter or equals.
            for (String s: clientNetworks) {
                filteredName = XSSFilter.text(s);
                Preconditions.checkArgument(s.equals(filteredName), "Network for site (" + name
                    + ") failed filter check");
                Preconditions.checkArgument(isValidAddress(s), "Network (" + s + ") for site (" + name
                    + ") is not valid");
            }

            // Destinations are optional, so null and an empty list are both accepted. A null
            // element inside the list still throws NullPointerException.
            if (destinations != null) {
                for (Destination d: destinations) {
                    d.validate();
                }
            }

            Preconditions.checkArgument(siteRate != null, "siteRate for site (" + name + ") is null");
            siteRate.validate();
        }

        /**
         * Gets the enabled field associated with this {@link Site}
         * 
         * @return {@link boolean} enabled field.
         */
        public final boolean getEnabled() {
            // Unboxing is safe after validate, which replaces a null flag with true.
            return enabled;
        }

        /**
         * Gets the name associated with this {@link Site}
         * 
         * @return {@link String} name.
         */
        public final String getName() {
            return name;
        }

        /**
         * Gets the {@link Collection} of one or more client networks associated with this {@link Site}
         * 
         * @return {@link Collection} of client networks
         */
        public final Collection<String> getClientNetworks() {
            return clientNetworks;
        }

        /**
         * Gets the {@link List} of one or more destinations associated with this {@link Site}
         * 
         * @return {@link List} of destinations
         */
        public final List<Destination> getDestinations() {
            return destinations;
        }

        /**
         * Gets the {@link TransferRate} associated with this {@link Site}
         * 
         * @return {@link TransferRate}
         */
        public final TransferRate getSiteRate() {
            return siteRate;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((clientNetworks == null) ? 0 : clientNetworks.hashCode());
            result = prime * result + ((destinations == null) ? 0 : destinations.hashCode());
            result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((siteRate == null) ? 0 : siteRate.hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            Site other = (Site) obj;
            if (clientNetworks == null) {
                if (other.clientNetworks != null) {
                    return false;
                }
            } else if (!clientNetworks.equals(other.clientNetworks)) {
                return false;
            }
            if (destinations == null) {
                if (other.destinations != null) {
                    return false;
                }
            } else if (!destinations.equals(other.destinations)) {
                return false;
            }
            if (enabled == null) {
                if (other.enabled != null) {
                    return false;
                }
            } else if (!enabled.equals(other.enabled)) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            if (siteRate == null) {
                if (other.siteRate != null) {
                    return false;
                }
            } else if (!siteRate.equals(other.siteRate)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Site [enabled=" + enabled + ", name=" + name + ", clientNetworks=" + clientNetworks
                + ", destinations=" + destinations + ", siteRate=" + siteRate + "]";
        }
    }

    /**
     * Exactly one of destinationUids, serverNetworks or lan is set, and validate enforces this.
     * Each constructor fills one of them and leaves the other two null.
     */
    public static class Destination {

        @Since(1.0)
        private final Set<Long> destinationUids;
        @Since(1.0)
        private final Collection<String> serverNetworks;
        @Since(1.0)
        private final Boolean lan;
        @Since(1.0)
        private final TransferRate destinationRate;

        /**
         * Constructor.
         * 
         * @param destinationsUids
         *            {@link Set} of one or more destinationUids user can define. Required field. Destinations are
         *            always specified as a Set
         * @param destinationRate
         *            {@link TransferRate} user can define. Required field.
         * 
         */

        public Destination(final Set<Long> destinationsUids, final TransferRate destinationRate) {

            this.destinationUids = destinationsUids;
            // The unused selectors are set to null explicitly so that validate's exactly-one rule
            // holds.
            this.serverNetworks = null;
            this.lan = null;
            this.destinationRate = destinationRate;

            validate();

        }

        /**
         * Constructor.
         * 
         * @param serverNetworks
         *            {@link Collection} of one or more networks user can define. Required field. Server network
         *            address(es), either single addresses or CIDR notation.
         * @param destinationRate
         *            {@link TransferRate} user can define. Required field.
         * 
         */
        public Destination(final Collection<String> serverNetworks, final TransferRate destinationRate) {
            this.destinationUids = null;
            this.serverNetworks = serverNetworks;
            this.lan = null;
            this.destinationRate = destinationRate;

            validate();

        }

        /**
         * Constructor.
         * 
         * @param lan
         *            {@link boolean} user can define. Required field.
         * @param destinationRate
         *            {@link TransferRate} user can define. Required field.
         * 
         */
        public Destination(final boolean lan, final TransferRate destinationRate) {

            this.destinationUids = null;
            this.serverNetworks = null;
            // Both true and false count as a defined lan selector. Only null counts as absent.
            this.lan = lan;
            this.destinationRate = destinationRate;

            validate();
        }

        /**
         * Validates the properties
         */
        protected void validate() {

            // The branch order matters. The uids branch checks both of the others, the networks
            // branch checks only lan, and the else branch needs lan to be present. Together they
            // accept exactly one selector out of the three.
            if (this.destinationUids != null) { // we have been given a destinationUids field
                Preconditions.checkArgument(this.serverNetworks == null,
                    "Must define exactly one of the following destination fields: destinationUids, serverNetworks, lan");
                Preconditions.checkArgument(this.lan == null,
                    "Must define exactly one of the following destination fields: destinationUids, serverNetworks, lan");

                // An empty set is rejected even though it would satisfy the exactly-one rule.
                Preconditions.checkArgument(destinationUids.size() > 0, "destinationUids is empty");

            } else if (this.serverNetworks != null) { // we have been given serverNetworks
                Preconditions.checkArgument(this.lan == null,
                    "Must define exactly one of the following destination fields: destinationUids, serverNetworks, lan");
                Preconditions.checkArgument(serverNetworks.size() > 0, "serverNetworks is empty");

                // The network entries go through the same filter and address checks as Site client
                // networks.
                for (String s: serverNetworks) {
                    String filteredName = XSSFilter.text(s);
                    Preconditions.checkArgument(s.equals(filteredName), "Network failed filter check");
                    Preconditions.checkArgument(isValidAddress(s), String.format("Network (%s) is not valid", s));
                }

            } else { // we have been given a lan field
                Preconditions.checkArgument(lan != null,
                    "Must define exactly one of the following destination fields: destinationUids, serverNetworks, lan");
            }

            // No message is given, so a missing destinationRate throws IllegalArgumentException
            // with a null message.
            Preconditions.checkArgument(destinationRate != null);
            destinationRate.validate();
        }

        /**
         * Gets the {@link Set} of one or more destinationUids associated with this {@link Destination}
         * 
         * @return {@link Set} of destinationUids
         */
        public final Set<Long> getDestinationUids() {
            return destinationUids;
        }

        /**
         * Gets the one or more server network addresses associated with this {@link Destination}
         * 
         * @return an instance of {@link Collection} containing one or more server network addresses for this
         *         {@link Destination}.
         */
        public final Collection<String> getServerNetworks() {
            return serverNetworks;
        }

        /**
         * Gets the {@link boolean} flag associated with this {@link Destination}
         * 
         * @return a {@link boolean} flag associated with this {@link Destination}
         */
        public final Boolean getLan() {
            // This returns the boxed Boolean because lan is null whenever another selector is in
            // use.
            return lan;
        }

        /**
         * Gets the {@link TransferRate} associated with this {@link Destination}
         * 
         * @return {@link TransferRate} associated with this {@link Destination}
         */
        public final TransferRate getDestinationRate() {
            return destinationRate;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((destinationRate == null) ? 0 : destinationRate.hashCode());
            result = prime * result + ((destinationUids == null) ? 0 : destinationUids.hashCode());
            result = prime * result + ((lan == null) ? 0 : lan.hashCode());
            result = prime * result + ((serverNetworks == null) ? 0 : serverNetworks.hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            Destination other = (Destination) obj;
            if (destinationRate == null) {
                if (other.destinationRate != null) {
                    return false;
                }
            } else if (!destinationRate.equals(other.destinationRate)) {
                return false;
            }
            if (destinationUids == null) {
                if (other.destinationUids != null) {
                    return false;
                }
            } else if (!destinationUids.equals(other.destinationUids)) {
                return false;
            }
            if (lan == null) {
                if (other.lan != null) {
                    return false;
                }
            } else if (!lan.equals(other.lan)) {
                return false;
            }
            if (serverNetworks == null) {
                if (other.serverNetworks != null) {
                    return false;
                }
            } else if (!serverNetworks.equals(other.serverNetworks)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Destination [destinationUids=" + destinationUids + ", serverNetworks=" + serverNetworks + ", lan="
                + lan + ", destinationRate=" + destinationRate + "]";
        }

    }

    /**
     * The default rates are split by LAN and WAN. Both are required.
     */
    public static class DefaultSite {

        @Since(1.0)
        private final TransferRate lanRate;
        @Since(1.0)
        private final TransferRate wanRate;

        /**
         * Constructor.
         * 
         * @param lanRate
         *            {@link TransferRate} user can define. Required field.
         * @param wanRate
         *            {@link TransferRate} user can define. Required field.
         */
        public DefaultSite(final TransferRate lanRate, final TransferRate wanRate) {
            this.lanRate = lanRate;
            this.wanRate = wanRate;

            validate();
        }

        /**
         * Validates the properties
         */
        protected void validate() {
            Preconditions.checkArgument(lanRate != null, "lanRate is null");
            lanRate.validate();
            Preconditions.checkArgument(wanRate != null, "wanRate is null");
            wanRate.validate();
        }

        /**
         * Gets the LAN {@link TransferRate} associated with this {@link DefaultSite}
         * 
         * @return the LAN {@link TransferRate}
         */
        public final TransferRate getLanRate() {
            return lanRate;
        }

        /**
         * Gets the WAN {@link TransferRate} associated with this {@link DefaultSite}
         * 
         * @return the WAN {@link TransferRate}
         */
        public final TransferRate getWanRate() {
            return wanRate;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((lanRate == null) ? 0 : lanRate.hashCode());
            result = prime * result + ((wanRate == null) ? 0 : wanRate.hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            DefaultSite other = (DefaultSite) obj;
            if (lanRate == null) {
                if (other.lanRate != null) {
                    return false;
                }
            } else if (!lanRate.equals(other.lanRate)) {
                return false;
            }
            if (wanRate == null) {
                if (other.wanRate != null) {
                    return false;
                }
            } else if (!wanRate.equals(other.wanRate)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "DefaultSite [lanRate=" + lanRate + ", wanRate=" + wanRate + "]";
        }

    }

    /**
     * Rates are kilobits per second, one for when the user is present and one for when away. Zero
     * passes validation and negative values do not.
     */
    public static class TransferRate {

        @Since(1.0)
        private final Long userPresentKilobitsPerSecond;
        @Since(1.0)
        private final Long userAwayKilobitsPerSecond;

        /**
         * Constructor.
         * 
         * @param userPresentKilobitsPerSecond
         *            {@link long} user can define. Required field. Must not be negative.
         * @param userAwayKilobitsPerSecond
         *            {@link long} user can define. Required field. Must not be negative.
         */
        public TransferRate(final long userPresentKilobitsPerSecond, final long userAwayKilobitsPerSecond) {
            this.userPresentKilobitsPerSecond = userPresentKilobitsPerSecond;
            this.userAwayKilobitsPerSecond = userAwayKilobitsPerSecond;

            validate();
        }

        /**
         * Validates the properties
         */
        protected void validate() {
            Preconditions.checkArgument(userPresentKilobitsPerSecond != null, "userPresentKilobitsPerSecond is null");
            // The null check must come first, because comparing with 0 unboxes and would otherwise
            // throw NullPointerException.
            Preconditions.checkArgument(userPresentKilobitsPerSecond >= 0, "userPresentKilobitsPerSecond < 0");
            Preconditions.checkArgument(userAwayKilobitsPerSecond != null, "userAwayKilobitsPerSecond is null");
            Preconditions.checkArgument(userAwayKilobitsPerSecond >= 0, "userAwayKilobitsPerSecond < 0");
        }

        /**
         * Gets the user present {@link TransferRate} rate for this {@link TransferRate}
         * 
         * @return a {@link long} representing the user present {@link TransferRate} rate for this
         *         {@link TransferRate}
         */
        public long getUserPresentKilobitsPerSecond() {
            return userPresentKilobitsPerSecond;
        }

        /**
         * Gets the user away {@link TransferRate} rate for this {@link TransferRate}
         * 
         * @return a {@link long} representing the user away rate for this {@link TransferRate}
         */
        public long getUserAwayKilobitsPerSecond() {
            return userAwayKilobitsPerSecond;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result =
                    prime * result
                            + ((userPresentKilobitsPerSecond == null) ? 0 : userPresentKilobitsPerSecond.hashCode());
            result =
                    prime * result
                            + ((userAwayKilobitsPerSecond == null) ? 0 : userAwayKilobitsPerSecond.hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            TransferRate other = (TransferRate) obj;
            if (userPresentKilobitsPerSecond == null) {
                if (other.userPresentKilobitsPerSecond != null) {
                    return false;
                }
            } else if (!userPresentKilobitsPerSecond.equals(other.userPresentKilobitsPerSecond)) {
                return false;
            }
            if (userAwayKilobitsPerSecond == null) {
                if (other.userAwayKilobitsPerSecond != null) {
                    return false;
                }
            } else if (!userAwayKilobitsPerSecond.equals(other.userAwayKilobitsPerSecond)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "TransferRate [userPresentKilobitsPerSecond=" + userPresentKilobitsPerSecond
                + ", userAwayKilobitsPerSecond=" + userAwayKilobitsPerSecond + "]";
        }

    }

    // Addresses containing a slash are checked as CIDR networks, all others as single addresses.
    private static boolean isValidAddress(String address) {
        // A null address throws IllegalArgumentException here rather than NullPointerException at
        // contains.
        Preconditions.checkArgument(address != null);
        if (address.contains("/")) {
            try {
                new CIDRUtils(address);
                return true;
            } catch (Exception e){
                return false;
            }
        } else {
            return InetAddressUtil.isValidAddress(address, false, false, true);
        }
    }

    public static final class NetworkUtilizationSitesVersions {
        public static final double V_1_0 = 1.0;
        /**
         * The constructor stamps LATEST, and validate accepts only V_1_0. The two must move
         * together, or new instances will fail their own validation.
         */
        public static final double LATEST = V_1_0;

    }
}
