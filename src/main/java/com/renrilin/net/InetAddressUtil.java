package com.renrilin.net;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class InetAddressUtil {
    private static final Logger log = LoggerFactory.getLogger(InetAddressUtil.class);

    public static final int MAX_PORT = 65535;

    public static final String WILD4 = "0.0.0.0";
    public static final String WILD6 = "::";

    public static final String LOOPBACK4 = "127.0.0.1";
    public static final String LOOPBACK6 = "::1";
    public static final String LOOPBACK_NAME = "localhost";

	public static final int ADDR_LEN_4 = 4;
	public static final int ADDR_LEN_6 = 16;

    // This pattern matches a IPv6 scope ID in the address string. (i.e. "%eth1")
    public static final Pattern V6_SCOPE_ID_PATTERN = Pattern.compile("(?i)%[a-z0-9]+$");

    /**
     * Check if the string represents a wildcard address. This should never result in a DNS lookup because isValidIP
     * checks if the address is a valid IP literal.
     */
    public static boolean isWildcardAddress(String address) {

        // Only IP literals reach getByName, so hostnames return false instead of resolving.
        if (!isValidIP(address)) {
            return false;
        } else {
            try {
                return InetAddress.getByName(address).isAnyLocalAddress();
            } catch (UnknownHostException e) {
                // This should never happen since we have already checked that it is a valid ip address.
                log.trace("Failed to check for wildcard ip address {}. {}", address, e.getMessage());
                return false;
            }
        }
    }

    /**
     * Check if the string represents a loopback address or "localhost". This should never result in a DNS lookup
     * because only valid IP literals are resolved.
     */
    public static boolean isLoopbackAddress(String host) {

        // Exact, case-sensitive match on "localhost"; other names that resolve to loopback are not
        // recognised.
        if (LOOPBACK_NAME.equals(host)) {
            return true;
        }

        if (!isValidIP(host)) {
            return false;
        } else {
            try {
                return InetAddress.getByName(host).isLoopbackAddress();
            } catch (UnknownHostException e) {
                // This should never happen since we have already checked that it is a valid ip address.
                log.trace("Failed to check for loopback ip address {}. {}", host, e.getMessage());
                return false;
            }
        }
    }

	public static String getAddressString(byte[] addr) throws UnknownHostException {
		return getAddress(addr).getHostAddress();
	}

	public static InetAddress getAddress(byte[] addr) throws UnknownHostException {
		return InetAddress.getByAddress(addr);
	}

	public static InetAddress forString(String ipAddress) throws UnknownHostException {
		// Unlike isWildcardAddress, any hostname passed here is resolved through DNS.
		return InetAddress.getByName(ipAddress);
	}
	
    public static InetAddress forStringUnchecked(String ipAddress) {
        try {
            return InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            // Turns a lookup failure into an unchecked exception for callers that cannot handle
            // UnknownHostException.
            throw new DebugRuntimeException("Issue while looking up ipAddress={}", ipAddress, e);
        }
    }

	public static byte[] getAddressBytes(String address) throws UnknownHostException {
		return InetAddress.getByName(address).getAddress();
	}

	public static boolean isSiteLocal(InetAddress ia) {
		return ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
	}
	
	/**
	 * If the provided IP address contains an IPv6 Scope ID (i.e. "%eth0") remove it from the address.
	 * 
	 * @param ipAddress The IPv6 address that potentially contains a scope id.
	 * @return The IPv6 address with the scope ID removed.
	 */
	public static String removeScopeId(String ipAddress) {
	    return ipAddress == null ? null : V6_SCOPE_ID_PATTERN.matcher(ipAddress).replaceAll("");
	}

	/**
	 * Return true if the supplied potentialIP is an IPv4 or an IPv6 address. False otherwise.
	 */
	public static boolean isValidIP(String potentialIP) {
	    // Strip scope ID if present.
	    String strippedIP = removeScopeId(potentialIP);
		// isUriInetAddress also accepts bracketed IPv6 such as "[::1]".
		return InetAddresses.isInetAddress(strippedIP) || InetAddresses.isUriInetAddress(strippedIP);
	}

	public static boolean isValidHostnameOrIP(String hostOrIP) {
		// Empty or null input is rejected before the Guava checks see it.
		return LangUtils.hasValue(hostOrIP) && (InternetDomainName.isValid(hostOrIP) || isValidIP(hostOrIP));
	}

	/**
	 * Requires a port; wildcard addresses are not allowed.
	 */
	public static boolean isValidAddress(String address) {
		return isValidAddress(address, true, false, true);
	}

	public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed) {
		return isValidAddress(address, portRequired, wildcardAllowed, true);
	}

	/**
	 * Comprehensive check of address format.
	 */
	public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed, boolean localhostAllowed) {

        if (!LangUtils.hasValue(address)) {
			return false;
		}

		HostAndPort hostAndPort = null;
		try {
			// This parses the host and optional port from the address string. Malformed input throws.
			hostAndPort = HostAndPort.fromString(address);
        } catch (Exception e) {
			return false;
		}

		// Grab only the host portion.
		String host = hostAndPort.getHost();
		if (!isValidHostnameOrIP(host)) {
			return false;
		}

		// Check for valid port.
		if (portRequired && (!hostAndPort.hasPort() || !(hostAndPort.getPort() > 0))) {
			return false;
		}

		// The wildcard and loopback checks use the host text, which for IPv6 has its brackets
		// already removed.
		if (!wildcardAllowed && InetAddressUtil.isWildcardAddress(host)) {
			return false;
		}

		if (!localhostAllowed && InetAddressUtil.isLoopbackAddress(host)) {
			return false;
		}

		return true;
	}

	/**
	 * Convert any loopback addresses to "localhost"
	 */
	public static String convertLoopbackAddress(String address) {

		if (InetAddressUtil.isLoopbackAddress(address)) {
			return InetAddressUtil.LOOPBACK_NAME;
		} else {
			return address;
		}
    }

    /**
     * Trim out spaces in the hostPort address
     *
     * @param address in the form host:port
     */
    public static String getTrimmedHostPort(String address) {
        if (!LangUtils.hasValue(address)) {
            return address;
        }
        // Removes only ASCII spaces; tabs and other whitespace are kept.
        return address.replaceAll(" ", "");
    }

	public static boolean isValidPort(int port) {
		// 0 counts as valid here; 65535 is the upper bound.
		return port >= 0 && port <= MAX_PORT;
	}

}
