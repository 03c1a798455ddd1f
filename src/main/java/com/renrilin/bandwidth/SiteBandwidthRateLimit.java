/*
 * Picks a bandwidth cap from a JSON sites configuration by matching the client computer and the
 * current backup target against configured networks, destination GUIDs and LAN status. start()
 * subscribes to settings events and parses the sites setting, and handleSettingsEvent re-parses it
 * on change. The limit counts as active only while the parsed configuration exists and is enabled.
 * getBandwidthRate takes the first enabled site whose client networks contain the client's local
 * or public address, then the first matching destination inside it. A destination's rate wins over
 * its site's rate, and with no site match the default site's LAN or WAN rate applies; rates are
 * configured in kilobits per second and returned as bytes per second.
 */
package com.renrilin.bandwidth;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager.ServiceType;
import com.renrilin.bandwidth.NetworkUtilizationSites.Destination;
import com.renrilin.bandwidth.NetworkUtilizationSites.Site;
import com.renrilin.bandwidth.NetworkUtilizationSites.TransferRate;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Session;
import com.renrilin.net.CIDRUtils;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.utils.Formatter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Limit bandwidth to a rate that is used for backups to specific destinations in specific sites
 */
public class SiteBandwidthRateLimit extends AbstractBandwidthRateLimit {

    private static final Logger log = LoggerFactory.getLogger(SiteBandwidthRateLimit.class, "DTR::  Site:: ");

    @VisibleForTesting
    static final String DEVICE_NETWORK_UTILIZATION_SITES = "device_network_utilization_sites";

    public SiteBandwidthRateLimit(CPService app) {
        super(app);
    }

    /**
     * Null when the setting is blank, while a failed parse keeps the previous value; isActive and
     * getBandwidthRate both depend on it.
     */
    @VisibleForTesting
    NetworkUtilizationSites sites = null;

    @Override
    long getUserAwayBandwidth() {
        return getBandwidthRate(false);
    }

    @Override
    long getUserPresentBandwidth() {
        return getBandwidthRate(true);
    }

    long getBandwidthRate(boolean userIsPresent) {
        // Callers must check isActive first: an inactive limit throws IllegalArgumentException,
        // and a null sites throws NullPointerException.
        Preconditions.checkArgument(isActive());
        Preconditions.checkNotNull(sites);

        long rateInBytesPerSecond = 0;

        // Precedence is destination rate, then site rate, then default site rate; a site that
        // matches but has no matching destination uses its own rate.
        Site site = findFirstMatchingSite(sites.getSites());
        if (site != null) {
            Destination destination = findFirstMatchingDestination(site.getDestinations());
            if (destination != null) {
                log.debug("Using destinationRate - {}", destination.getDestinationRate());
                rateInBytesPerSecond = getTransferRate(destination.getDestinationRate(), userIsPresent);
            } else {
                log.debug("Using siteRate - {}", site.getSiteRate());
                rateInBytesPerSecond = getTransferRate(site.getSiteRate(), userIsPresent);
            }
        } else {
            log.debug("Using default rate - {}", sites.getDefaultSite());
            rateInBytesPerSecond = getDefaultSiteRate(sites.getDefaultSite(), userIsPresent);
        }

        return rateInBytesPerSecond;
    }

    /**
     * For kilobits per second use metric system 1,000 multiplier
     */
    @VisibleForTesting
    static long convertKilobitsToBytes(long kilobits) {
        // Example: 8 kilobits per second is 8 x 125 = 1000 bytes per second; BigInteger keeps
        // products above Long.MAX_VALUE / 125 from wrapping, and they are clamped to
        // Long.MAX_VALUE instead.
        BigInteger bytes = BigInteger.valueOf(kilobits).multiply(BigInteger.valueOf(125));
        // If we overflow the scale of a Long, return the extreme value
        if (bytes.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) == 1) {
            return Long.MAX_VALUE;
        }
        // Negative inputs below Long.MIN_VALUE / 125 clamp to Long.MIN_VALUE in the same way.
        if (bytes.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) == -1) {
            return Long.MIN_VALUE;
        }
        return bytes.longValue();
    }

    @VisibleForTesting
    static long getTransferRate(TransferRate rate, boolean userIsPresent) {
        // Presence picks between the two kilobit figures; a null TransferRate would throw
        // NullPointerException here.
        long kilobits = userIsPresent ? rate.getUserPresentKilobitsPerSecond() : rate
                                              .getUserAwayKilobitsPerSecond();
        return convertKilobitsToBytes(kilobits);
    }

    /**
     * Finds first matching site or returns null
     */
    @VisibleForTesting
    NetworkUtilizationSites.Site findFirstMatchingSite(List<Site> sites) {
        // A null or empty list means no site match, so the caller falls back to the default site.
        if (CollectionUtils.isEmpty(sites)) {
            return null;
        }

        // Get client's information
        Computer computer = app.getMyComputer();
        // Without client computer information no site can match, and the caller falls back to the
        // default site.
        if (computer == null) {
            log.warn("Site mismatch - could not get client computer information");
            return null;
        }

        log.debug("Client computer used for matching sites (guid:{} address:{}, publicAddress:{})", computer.getGuid(),
                computer.getAddress(), computer.getPublicAddress());

        // List order matters: the first enabled site whose client networks contain either the
        // local or the public address wins, and later sites are not examined.
        for (Site site : sites) {
            log.debug("Checking if site matches (name:{} client networks:{}, enabled:{})", site.getName(),
                    site.getClientNetworks(), site.getEnabled());
            if (site.getEnabled()) {
                if (checkNetworksContain(site.getClientNetworks(), computer.getAddress(), computer.getPublicAddress())) {
                    log.debug("Site match - site is enabled and within client networks");
                    return site;
                } else {
                    log.debug("Site mismatch - client networks do not match network of client (site networks:{}, client networks:{}",
                            site.getClientNetworks(), Arrays.asList(computer.getAddress(), computer.getPublicAddress()));
                }
            } else {
                log.debug("Site mismatch - site is disabled");
            }
        }

        return null;
    }

    /**
     * Finds first matching destination or returns null
     */
    @VisibleForTesting
    Destination findFirstMatchingDestination(List<Destination> destinations) {
        // A null or empty list means no destination match, so the caller uses the site rate.
        if (CollectionUtils.isEmpty(destinations)) {
            return null;
        }

        // Get current backup target's information
        Computer computer = app.getBackupController().getCurrentBackupTargetComputer();
        Long destinationGuid = computer!=null?computer.getDestinationGuid():null;
        Session session = computer!=null?app.getPeer().getSessionForComputer(computer):null;
        ILocation location = session!=null?session.getRemoteLocation():null;
        boolean isLan = isCurrentBackupEntitySiteLocal();

        log.debug("Current backup target computer used for matching destinations ({})",
                computer!=null?String.format("guid:%d, address:%s, publicAddress:%s", computer.getGuid(),
                computer.getAddress(), computer.getPublicAddress()):null);
        log.debug("Current backup target location used for matching destinations ({})", 
                location!=null?location.getAddress():null);
        log.debug("Current backup target lan status used for matching destinations (status:{})", isLan ? "lan" : "wan");

        for (Destination destination : destinations) {

            log.debug("Checking if destination matches:{}", destination);

            // Each destination is matched by one criterion, chosen by which field is filled: the
            // GUID list first, then server networks, then the LAN flag. A destination with GUIDs
            // never falls back to its networks or LAN flag, even when the GUIDs do not match.
            if (CollectionUtils.isNotEmpty(destination.getDestinationUids())) {
                if (destinationGuid != null) {
                    if (destination.getDestinationUids().contains(destinationGuid)) {
                        log.debug("Destination match - destination guids match a current backup target destination guid");
                        return destination;
                    } else {
                        log.debug(
                                "Destination mismatch - destination's guids do not contain guid of current backup target (destination guids:{}, target guid:{})",
                                destination.getDestinationUids(), destinationGuid);
                    }
                } else {
                    log.debug(
                            "Destination mismatch - destination matching on guids but could not retrieve guid of current backup target (target guid:{})",
                            destinationGuid);
                }

            } else if (CollectionUtils.isNotEmpty(destination.getServerNetworks())) {
                if (location != null) {
                    // Only the address of the session's remote location is checked here, not the
                    // addresses recorded on the target computer.
                    if (checkNetworksContain(destination.getServerNetworks(), location.getAddress()) ) {
                        log.debug("Destination match - destination server networks match current backup target location");
                        return destination;
                    } else {
                        log.debug(
                                "Destination mismatch - destination server networks do not match current backup target location (destination networks:{}, target network:{})",
                                destination.getServerNetworks(), location.getAddress());
                    }
                } else {
                    log.debug(
                            "Destination mismatch - destination matching on server networks but could not find location of current backup target (target location:{})",
                            location);
                }
            } else if (destination.getLan() != null) {
                // Example: a destination with lan=true matches only while the current backup
                // entity is site-local.
                if (destination.getLan().booleanValue() == isLan) {
                    log.debug("Destination match - destination lan status matches current backup target lan status");
                    return destination;
                } else {
                    log.debug(
                            "Destination mismatch - destination lan status does not match current backup target lan status (expected:{}, actual:{})", destination
                                    .getLan().booleanValue() ? "lan" : "wan", isLan ? "lan" : "wan");
                }
            } else {
                // A destination with none of the three fields set can never match and is skipped.
                log.warn("Destination mismatch - destination not matching on expected fields");
            }
        }

        return null;
    }

    @VisibleForTesting
    boolean checkNetworksContain(Collection<String> networks, String... addresses) {
        // No addresses, or a null network list, gives false.
        if (addresses.length == 0 || networks == null) {
            return false;
        }

        for (String network : networks) {
            if (network.contains("/")) {
                try {
                    CIDRUtils cidrUtil = new CIDRUtils(network);

                    for (String address : addresses) {
                        try {
                            if (cidrUtil.isInRange(address)) {
                                return true;
                            }
                        } catch (UnknownHostException e) {
                            // Address is not valid, ignore
                        }
                    }
                } catch (IllegalArgumentException e) {
                    log.warn("Invalid CIDR network notation {}", network);
                }
            } else {
                // Other entries must equal an address exactly as strings, so a null address never
                // matches them.
                for (String address : addresses) {
                    if (network.equals(address)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @VisibleForTesting
    long getDefaultSiteRate(NetworkUtilizationSites.DefaultSite defaultSite, boolean userIsPresent) {
        // LAN versus WAN picks which default rate applies, and presence then picks the figure
        // within it.
        boolean lan = isCurrentBackupEntitySiteLocal();
        TransferRate transferRate = lan ? defaultSite.getLanRate() : defaultSite.getWanRate();

        long rateInBytesPerSecond = getTransferRate(transferRate, userIsPresent);

        // This formatting, as bits with decimal units, is used only for the log; the returned
        // value stays in bytes per second.
        String rateString = Formatter.getSizeStringAsBits(rateInBytesPerSecond, com.renrilin.io.Byte.Type.Decimal, false);
        String lanWan = lan ? "LAN" : "WAN";
        String userPresentString = userIsPresent ? "User present" : "User away";
        log.debug("{} - DefaultSite, {}, {}", rateString, lanWan, userPresentString);
        log.debug(defaultSite.toString());

        return rateInBytesPerSecond;
    }

    @Override
    void start() {
        ISettingsManager settings = app.getSettingsManager();

        app.getEventBus().register(this);

        // A null result from the settings manager is blank, so setSitesSetting clears sites and
        // the limit starts inactive.
        String sitesSetting = settings.getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SITES, null);
        setSitesSetting(sitesSetting);
        
    }

    @Override
    void stop() {
        app.getEventBus().unregister(this);
    }

    @Override
    boolean isActive() {
        // Both a parsed configuration and its enabled flag are required, so clearing the setting
        // to blank deactivates the limit.
        return sites != null && sites.getEnabled();
    }

    private void setSitesSetting(String sitesSetting) {
        if (StringUtils.isBlank(sitesSetting)) {
            sites = null;
            return;
        }
        try {
            sites = NetworkUtilizationSitesJSONAdapter.fromJson(sitesSetting);
        } catch (Exception e) {
            log.warn("Unable to set sites bandwidth rate limit, reason: {}", e.toString());
            log.debug("", e);
        }
    }

    @Subscribe
    public void handleSettingsEvent(SettingsUpdateNotification event) {
        try {

            SettingValue updated = event.getUpdatedGeneralSettingForKey(DEVICE_NETWORK_UTILIZATION_SITES);
            if (updated != null) {
                log.debug("Sites setting updated.");
                setSitesSetting(updated.value);
            }
            // The idle check runs after every settings notification, whether or not the sites key
            // was in it.
            app.getBackupController().idleCheck();

        } catch (Exception e) {
            log.warn("Unable to set sites bandwidth rate limit, failed to handle settings event={}", event, e);
        }
    }

    @Override
    public String toString() {
        return String.format("isActive=%s, sites=%s", isActive(), sites);
    }

    @Override
    ServiceType getType() {
        return ServiceType.SITE;
    }
}
