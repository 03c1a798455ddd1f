/*
 * Decides whether a local address should be excluded, but only on Windows and macOS; on any other
 * OS isBlackListed returns false. It finds the interface that owns the address and matches that
 * interface's name, display name and MAC addresses against one pattern list. If that doesn't
 * match, it matches the OS-reported current Wi-Fi SSID against a second list. An exception during
 * the check is logged and the address passes. MAC comparisons accept either colons or dashes as
 * separators.
 */
package com.ixlatra.common.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Network;
import com.renrilin.os.CPNative;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;

public class NetworkBlacklist {

    private static final Logger log = LoggerFactory.getLogger(NetworkBlacklist.class);

    /**
     * This returns true only when the network check or, after it fails, the wireless check
     * matches. No interface, no match or an exception all give false.
     */
    public static boolean isBlackListed(String address, PatternList networkInterfacesExcludes, PatternList wirelessExcludes, CPNative nativeHelper) {
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
            try {
                // is non-null if we find one.
                NetworkInterface ni = Network.getNetworkInterfaceForAddress(address);
                if (ni != null) {
                    boolean networkExcluded = isNetworkExcluded(ni, networkInterfacesExcludes);
                    if (networkExcluded) {
                        log.info("NetworkBlacklist:: BLACKLISTED by network  (address={}, interface={}, excludes={})", address, ni.getName(), networkInterfacesExcludes);
                        return true;
                    } else {
                        boolean wirelessExcluded = isWirelessExcluded(ni, wirelessExcludes, nativeHelper);
                        if (wirelessExcluded) {
                            log.info("NetworkBlacklist:: BLACKLISTED by wireless  (address={}, interface={}, excludes={})", address, ni.getName(), wirelessExcludes);
                            return true;
                        } else {
                            log.info("NetworkBlacklist:: PASSED, no matching exclude  (address={}, interface={}, excludes={})", address, ni.getName(), wirelessExcludes);
                        }
                    }
                } else {
                    log.info("NetworkBlacklist:: PASSED, no network interface for address  (address={})", address);
                }
            } catch (Exception e) {
                // Exceptions, including those from nativeHelper or the pattern lists, are
                // swallowed, so a failing check never excludes the address.
                DebugException d = new DebugException("Exception checking network blacklist! address=" + address + ", " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
        return false;
    }

    private static boolean isNetworkExcluded(NetworkInterface ni, PatternList networkInterfacesExcludes) throws Exception {
        String niName = ni.getName();
        String niDisplayName = ni.getDisplayName();

        // A match on either the name or the display name is enough.
        boolean excluded = networkInterfacesExcludes.match(niName) || networkInterfacesExcludes.match(niDisplayName);
        if (excluded) {
            log.debug(
                    "NetworkBlacklist:: Blacklisted by network interface name  (interfaceName={}, interfaceDisplayName={}, excludes={})",
                    niName, niDisplayName, networkInterfacesExcludes);
            return true;
        }

        // The list holds either this interface's MAC or, on macOS when it has none, the MACs of
        // every active interface. A match on any of them excludes this interface.
        Collection<String> macAddresses = getHardwareAddressStrings(ni);
        for (String mac : macAddresses) {
            boolean macAddressExcluded = isMacAddressExcluded(networkInterfacesExcludes, mac);
            if (macAddressExcluded) {
                log.debug("NetworkBlacklist:: Blacklisted by network mac address  (mac={}, excludes={})", mac, networkInterfacesExcludes);
                return true;
            }
        }

        log.debug(
                "NetworkBlacklist:: Not blacklisted by interface either name or mac  (interfaceName={}, interfaceDisplayName={}, macAddresses={}, excludes={})",
                niName, niDisplayName, macAddresses, networkInterfacesExcludes);
        return false;
    }

    private static boolean isWirelessExcluded(NetworkInterface ni, PatternList wirelessExcludes, CPNative nativeHelper) throws Exception {
        // The wireless check needs exactly two entries, SSID and MAC. A null result or any other
        // length means no wireless exclusion.
        String[] currentSSIDAndMAC = nativeHelper.currentSSIDAndMAC();
        if (currentSSIDAndMAC != null && currentSSIDAndMAC.length == 2) {
            // Wireless info shared by the native helper.
            String currentSSID = currentSSIDAndMAC[0];
            String macForSSID = currentSSIDAndMAC[1];
            log.debug("NetworkBlacklist:: Wireless SSID info from OS  (currentSSID={}, macForSSID={})", currentSSID, macForSSID);
            // Does current SSID match an excluded wireless network?
            boolean match = wirelessExcludes.match(currentSSID);
            if (!match) {
                log.debug(
                        "NetworkBlacklist:: Not blacklisted by wireless, current SSID doesn't match any excluded wireless networks  (currentSSID={}, excludes={})",
                        currentSSID, wirelessExcludes);
                return false;
            }
            // Make sure the SSID's mac address is the one used by this interface.
            String niMac = Network.getHardwareAddressString(ni);
            // An SSID match excludes the interface when the interface MAC is unavailable or equals
            // the SSID's MAC. For example, "AA-BB-CC-DD-EE-FF" and "aa:bb:cc:dd:ee:ff" count as
            // equal through macsMatch.
            if (!LangUtils.hasValue(niMac) || macsMatch(macForSSID, niMac)) {
                // If no niMac can't compare .. just block.
                return true;
            } else {
                log.debug(
                        "NetworkBlacklist:: Not blacklisted by wireless, current SSID mac isn't being used  (currentSSID={}, ssidMac={}, usedMac={}, excludes={})",
                        currentSSID, macForSSID, niMac, wirelessExcludes);
            }
        } else {
            log.debug("NetworkBlacklist:: Not blacklisted by wireless, no SSID returned by OS.");
        }
        return false;
    }

    private static Collection<String> getHardwareAddressStrings(NetworkInterface ni) throws Exception {
        Collection<String> macAddresses = new ArrayList<String>();

        // On Windows an interface with no MAC gives an empty list, so the MAC loop can't exclude
        // it.
        String niMac = Network.getHardwareAddressString(ni);
        if (niMac != null) {
            macAddresses.add(niMac);
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            // No mac for this interface, fall back to the macs of all active interfaces.
            macAddresses = Network.getHardwareAddressOfActiveInterfaces();
            log.debug("NetworkBlacklist:: Found active interfaces (macAddresses={}).", macAddresses);
        } else {
            log.warn("Unable to determine if mac address should be excluded, no mac address.");
        }

        return macAddresses;
    }

    /**
     * See if the given excludes match the given mac address, written with colons or dashes.
     */
    static boolean isMacAddressExcluded(PatternList excludes, String niMac) {
        // Trying the raw, colon and dash forms lets a pattern written with one separator catch a
        // MAC reported with the other. Case isn't changed here, unlike in macsMatch.
        boolean matchMac = excludes.match(niMac) || excludes.match(macWithColons(niMac)) ||
                excludes.match(macWithDashes(niMac));
        if (matchMac) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the two specified MAC addresses are case-insensitively equivalent ignoring the difference of colon (:) vs dash
     * (-).
     */
    static boolean macsMatch(String mac1, String mac2) {
        // A null on either side never matches.
        if (mac1 == null || mac2 == null) {
            return false;
        }
        mac1 = mac1.toLowerCase();
        mac2 = mac2.toLowerCase();
        boolean match = mac1.equals(mac2);
        if (match) {
            return true;
        }
        // Lowercasing first and then turning dashes into colons makes "AA-BB" and "aa:bb" both
        // become "aa:bb".
        boolean match1 = macWithColons(mac1).equals(macWithColons(mac2));
        if (match1) {
            return true;
        }
        boolean match2 = macWithDashes(mac1).equals(macWithDashes(mac2));
        return match2;
    }

    /**
     * Returns the mac with dashes replaced by colons.
     */
    static String macWithColons(String mac) {
        // Mixed forms come out uniform, so "aa-bb:cc" becomes "aa:bb:cc".
        return mac.replace('-', ':');
    }

    /**
     * Returns the mac with colons replaced by dashes.
     */
    static String macWithDashes(String mac) {
        return mac.replace(':', '-');
    }

}
