/*
 * Gathers facts about the local machine's networking: whether any non-loopback interface has an
 * address, a name for the computer, a LAN address to send from, the default gateway, MAC
 * addresses, and raw netstat or ifconfig text. Answers come from java.net.NetworkInterface and
 * InetAddress, or from OS commands picked per platform from the nested command-array interfaces
 * and run through SystemCommandRunner or Runtime.exec. All methods are static and share no mutable
 * state, so they can be called in any order. Most catch their own failures, log them and return
 * null, false or an empty string. getComputerName and getLanHostAddress chain several of the other
 * methods as fallbacks.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Network {

    /**
     * Placed between each pair of two-digit hex octets by getHardwareAddressString(byte[]); it has
     * package access.
     */
    static final String MAC_ADDR_SEP = ":";
    private static final Logger log = LoggerFactory.getLogger(Network.class);
    /**
     * Name prefix that isConnected treats as loopback, so both "lo" and "lo0" are skipped.
     */
    private static final String LOOPBACK = "lo";
    /**
     * Last-resort result of getComputerName when every lookup yields no value.
     */
    private static final String DEFAULT_COMPUTER_NAME = "Computer";

    /**
     * Per-OS argument arrays for netstat(); on Mac and Linux the command run is lsof with network
     * and -c process filters, not netstat itself.
     */
    private interface NetstatCommand {

        String[] Mac = new String[] { "lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java" };
        String[] Linux = new String[] { "lsof", "-Pn", "-a", "-i", "-c", "Crash", "-c", "java" };
        String[] Windows = new String[] { "netstat", "-anop", "tcp" };
        String[] Solaris = new String[] { "netstat", "-P tcp", "-anp" };
    }

    /**
     * Per-OS commands that ifconfig() runs to dump interface configuration text.
     */
    private interface IfconfigCommand {

        String[] Mac = new String[] { "/sbin/ifconfig" };
        String[] Linux = new String[] { "/sbin/ifconfig" };
        String[] Windows = new String[] { "ipconfig", "/all" };
        String[] Solaris = new String[] { "/sbin/ifconfig", "-a" };
    }

    /**
     * Per-OS commands that getOsComputerName() runs; there is no Windows entry because that branch
     * reads the COMPUTERNAME environment variable instead.
     */
    private interface ComputerNameCommand {

        String[] Mac = new String[] { "scutil", "--get", "ComputerName" };
        String[] Linux = new String[] { "hostname" };
        String[] Solaris = new String[] { "hostname" };
    }

    /**
     * Returns true as soon as one interface whose name does not start with "lo" has at least one
     * assigned address; an interface with no addresses does not count. A SocketException is
     * printed and yields false.
     */
    public static boolean isConnected() {
        boolean connected = false;
        try {
            Enumeration<NetworkInterface> iterfaces = NetworkInterface.getNetworkInterfaces();
            while (iterfaces.hasMoreElements()) {
                NetworkInterface itef = iterfaces.nextElement();
                // ignore loopback
                if (itef.getName().startsWith(LOOPBACK)) {
                    continue;
                }
                // find interfaces with assigned addresses
                Enumeration<InetAddress> addresses = itef.getInetAddresses();
                if (addresses.hasMoreElements()) {
                    connected = true;
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return connected;
    }

    public static String getComputerName() {
        // Fallback order: COMPUTERNAME through SystemProperties, then the OS command or
        // environment lookup, then the local host name, then the local host address, then
        // "Computer"; each step runs only if the previous one gave no value.
        String name = SystemProperties.getOptional("COMPUTERNAME");
        if (!LangUtils.hasValue(name)) {
            name = getOsComputerName();
        }
        if (!LangUtils.hasValue(name)) {
            try {
                // A failed lookup is swallowed so the chain moves on to the host address.
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {}
        }
        if (!LangUtils.hasValue(name)) {
            name = getComputerHostAddress();
        }
        if (!LangUtils.hasValue(name)) {
            name = DEFAULT_COMPUTER_NAME;
        }

        // Apple uses the Bonjour name which has .local on the end of the name!
        if (SystemProperties.isOs(Os.Macintosh)) {
            int index = name.indexOf(".local");
            if (index > 0) {
                name = name.substring(0, index);
            }
        }

        return name;
    }

    public static String getComputerHostAddress() {
        try {
            // Returns null rather than throwing, so getComputerName and getLanHostAddress can
            // treat it as one more fallback.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Unable to get computer's host address!");
            return null;
        }
    }

    /**
     * Guava's InetAddresses.forString only parses IP literals, so a hostname is rejected with
     * IllegalArgumentException instead of being resolved; returns null when no interface owns that
     * address.
     */
    public static NetworkInterface getNetworkInterfaceForAddress(String address) throws IOException {
        InetAddress inetAddress = InetAddresses.forString(address);
        return NetworkInterface.getByInetAddress(inetAddress);
    }

    public static String netstat() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        // Starts empty, so on an unsupported OS nothing is run and the method returns "".
        String[] cmd = new String[0];
        try {
            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = NetstatCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = NetstatCommand.Linux;
            } else if (SystemProperties.isOs(Os.Windows)) {
                cmd = NetstatCommand.Windows;
            } else if (SystemProperties.isOs(Os.Solaris)) {
                cmd = NetstatCommand.Solaris;
            }

            if (cmd.length > 0) {
                // The runner writes the command's standard output into outBuf and its standard
                // error into errBuf, which the method reads afterwards.
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                // Error output is only logged at info level; whatever stdout was captured is still
                // returned.
                if (errBuf.length() > 0) {
                    log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) {
            // Any Throwable is logged at warn, and the partial or empty output is returned instead
            // of an exception.
            DebugException d = new DebugException("Exception running netstat cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        return outBuf.toString();
    }

    public static String getOsComputerName() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[0];
        try {
            if (SystemProperties.isOs(Os.Windows)) {
                // Windows answers straight from the environment without running a command;
                // System.getenv gives null when the variable is unset.
                return System.getenv("COMPUTERNAME");
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = ComputerNameCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = ComputerNameCommand.Linux;
            } else if (SystemProperties.isOs(Os.Solaris)) {
                cmd = ComputerNameCommand.Solaris;
            }

            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("getOsComputerName(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) {
            log.warn("Exception running getOsComputerName cmd=" + Arrays.asList(cmd) + ", " + e);
        }
        // Strips every CR and LF, so output "build-box\n" becomes "build-box"; on an unsupported
        // OS or after a failure the result is "".
        return outBuf.toString().replaceAll("\\r|\\n", "");
    }

    public static String ifconfig() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[0];
        try {
            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = IfconfigCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = IfconfigCommand.Linux;
            } else if (SystemProperties.isOs(Os.Windows)) {
                cmd = IfconfigCommand.Windows;
            } else if (SystemProperties.isOs(Os.Solaris)) {
                cmd = IfconfigCommand.Solaris;
            }

            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        // Trimmed so callers get no leading or trailing blank lines.
        return outBuf.toString().trim();
    }

    /**
     * Reads the routing table printed by "netstat -rn" line by line and returns the gateway of the
     * first route it recognizes; returns null if no line matches or the command fails with
     * IOException.
     */
    public static String getRouterIP() {
        Process result = null;
        try {
            result = Runtime.getRuntime().exec("netstat -rn");
            BufferedReader in = new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line = null;
            while (true) {
                line = in.readLine();
                if (line == null) {
                    break;
                }
                // Lowercasing lets the "default" check match however the platform capitalizes it.
                line = line.trim().toLowerCase();
                StringTokenizer st = new StringTokenizer(line);
                if (!st.hasMoreTokens()) {
                    log.trace("Skipping empty line for netstat.");
                    continue;
                }
                String firstColumn = st.nextToken();
                if (firstColumn.startsWith("default")) {
                    String defaultGateway = st.nextToken();

                    return defaultGateway;
                }

                // Any other line is used only when InetAddressUtil.isWildcardAddress accepts its
                // first column; every other line is skipped.
                if (!InetAddressUtil.isWildcardAddress(firstColumn)) {
                    log.trace("Line does not match known gateway pattern for netstat. {}", line);
                    continue;
                }

                // skip the netmask column (Linux lists the gateway before the netmask)
                if (!SystemProperties.isOs(Os.Linux)) {
                    st.nextToken();
                }

                // On Linux this is the second column; elsewhere the netmask column was skipped
                // above, so it is the third.
                return st.nextToken();
            }

        } catch (IOException e) {
            log.warn("Exception getting router ip!", e);
        } finally {
            // Closes all three process streams and destroys the process on every exit path,
            // including the early returns inside the loop.
            try {
                if (result != null) {
                    IOUtil.close(result.getOutputStream());
                    IOUtil.close(result.getInputStream());
                    IOUtil.close(result.getErrorStream());
                    result.destroy();
                }
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception destroying netstat process! " + e, e);
                log.warn(d.getMessage(), d);
            }
        }

        return null;
    }

    /**
     * Returns the first reachable address that is neither loopback nor link local, checking interfaces in name order.
     * Falls back to {@link com.renrilin.net.Network#getComputerHostAddress}.
     * 
     * @return - the host address that we should send from when making a direct connection
     */
    public static String getLanHostAddress() {
        String hostAddress = null;
        try {
            // for each interface
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // place the interfaces in a treemap so they are checked in name order
            TreeMap<String, NetworkInterface> sorted = new TreeMap<String, NetworkInterface>();
            while (interfaces.hasMoreElements()) {
                NetworkInterface itef = interfaces.nextElement();
                sorted.put(itef.getName(), itef);
            }

            for (NetworkInterface itef : sorted.values()) {
                // Once an address is found the outer loop stops, so later interfaces are never
                // probed.
                if (hostAddress != null) break;

                // find interfaces with assigned addresses
                Enumeration<InetAddress> ie = itef.getInetAddresses();
                // check the addresses in reverse enumeration order
                List<InetAddress> reversed = new ArrayList<InetAddress>();
                while (ie.hasMoreElements()) {
                    InetAddress addr = ie.nextElement();
                    reversed.add(addr);
                }
                Collections.reverse(reversed);

                for (InetAddress addr : reversed) {
                    // ignore loop back and link local addresses
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        try {
                            // ignore unreachable addresses
                            if (addr.isReachable(250)) {
                                hostAddress = addr.getHostAddress();
                                break;
                            }
                        } catch (IOException e) {
                            log.warn("IOException testing isReachable for addr=" + addr + ", " + e);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("SocketException getting network interfaces! " + e);
        }
        // Reached when no interface had a reachable candidate or enumeration failed; this fallback
        // can itself return null.
        if (hostAddress == null) {
            hostAddress = getComputerHostAddress();
        }
        return hostAddress;
    }

    // Returns whether the given address resolves to one of this machine's own addresses.
    public static boolean isValidAddress(String address) {
        // Addresses are kept as strings and matched with List.contains, so the comparison is on
        // exact textual form; duplicates in the list are harmless.
        List<String> addresses = new ArrayList<String>();
        String workingAddress = HostAndPortUtil.getHostText(address);
        InetAddress temp;
        Enumeration<NetworkInterface> en;
        try {
            // If the address is a hostname, get the string representation of the
            // first address, or just return the host address
            temp = InetAddress.getByName(workingAddress);
            workingAddress = temp.getHostAddress();

            try {
                InetAddress localhost = InetAddress.getLocalHost();

                if (localhost != null) {
                    addresses.add(localhost.getHostAddress());
                    InetAddress[] allIpAddresses = InetAddress.getAllByName(localhost.getCanonicalHostName());
                    // The canonical host name's addresses are added only when it resolves to more
                    // than one address.
                    if ((allIpAddresses != null) && (allIpAddresses.length > 1)) {
                        for (int i = 0; i < allIpAddresses.length; i++) {
                            addresses.add(allIpAddresses[i].getHostAddress());
                        }
                    }
                }
            } catch (UnknownHostException e) {
                log.warn("VALIDATING ADDRESS :: ERROR :: Unable to resolve local host", e);
            }

            // add the addresses of every interface as well
            en = NetworkInterface.getNetworkInterfaces();
            while ((en != null) && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> eIP = ni.getInetAddresses();
                while (eIP.hasMoreElements()) {
                    InetAddress inetAddr = eIP.nextElement();
                    addresses.add(inetAddr.getHostAddress());
                }
            }

        } catch (UnknownHostException e) {
            log.warn("VALIDATING ADDRESS :: ERROR :: Validating Host Address", e);
        } catch (SocketException e) {
            log.warn("VALIDATING ADDRESS :: ERROR :: Unable to retrieve network interfaces", e);
        }

        log.debug("VALIDATING ADDRESS :: Working Address: {}", workingAddress);
        log.debug("VALIDATING ADDRESS :: Valid Addresses: {}", addresses);
        return addresses.contains(workingAddress);
    }

    /**
     * On Java 6 or later, prefers NetworkInterface.getHardwareAddress, formatted by the byte
     * overload. If that returns null or the runtime is older, MacAddress.getMacAddress is asked
     * instead. Any Throwable gives null.
     */
    public static String getHardwareAddressString(NetworkInterface nis) {
        try {
            boolean compatible = SystemProperties.isJava6OrLater();
            if (compatible) {
                byte[] mac = nis.getHardwareAddress();
                if (mac != null) {
                    String macAddress = getHardwareAddressString(mac);
                    log.info("MAC:: ni.macAddress=" + macAddress);
                    return macAddress;
                }
                log.debug("MAC:: NetworkInterface.getHardwareAddress returned null, using MacAddress.");
            } else {
                log.debug("MAC:: not Java 1.6 compatible, using MacAddress.");
            }

            String macAddress = MacAddress.getMacAddress(nis);
            log.info("MAC:: os.macAddress=" + macAddress);
            return macAddress;

        } catch (Throwable t) {
            // fail soft
            log.warn("MAC:: Unable to get network mac address", t);
            return null;
        }
    }

    /**
     * Formats each byte as two lowercase hex digits joined by ":"; bytes count as unsigned, so
     * {0x0A, (byte) 0xFF, 0x01} gives "0a:ff:01". Null or empty input returns null.
     */
    public static String getHardwareAddressString(byte[] mac) {
        if (mac != null && mac.length >= 1) {
            StringBuffer macAddress = new StringBuffer("");
            String sep = "";
            for (byte o : mac) {
                macAddress.append(sep).append(String.format("%02x", o));
                sep = MAC_ADDR_SEP;
            }
            return macAddress.toString();
        }
        return null;
    }

    /**
     * Returns a collection of mac addresses for *UP* interfaces.  Meaning, if eth0 is down, it will not be included in
     * this collection!
     * <p/>
     * NOTE: Addresses will be formatted with String.format("%02x") to ensure a nice lowercased 0 padded xx:xx:xx:xx:xx
     * format
     * 
     * @return collection of mac addresses
     * @throws Exception when the network interfaces cannot be read
     */
    public static Collection<String> getHardwareAddressOfActiveInterfaces() throws Exception {
        // On older runtimes isUp and getHardwareAddress are never called;
        // MacAddress.getOSXMacAddress(ni, true) supplies each address and no state filter is
        // applied here.
        boolean compatible = SystemProperties.isJava6OrLater();
        log.debug("MAC:: Getting active mac addresses (compatible={}).", compatible);

        List<String> addresses = new ArrayList<String>();

        // A SocketException from the enumeration propagates to the caller. Results follow
        // enumeration order and are not de-duplicated, so two up interfaces sharing a MAC both add
        // it.
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            if (ni == null) {
                continue;
            }

            if (compatible && !ni.isUp()) {
                log.debug("MAC::   SKIP interface {} while getting active mac addresses, not active.", ni.getName());
                continue;
            }

            if (compatible) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    String macString = getHardwareAddressString(mac);
                    addresses.add(macString);
                    log.debug("MAC::   FOUND active interface {} with mac address {}.", ni.getName(), macString);
                } else {
                    log.debug("MAC::   SKIP interface {} while getting active mac addresses, no mac address.",
                        ni.getName());
                }
            } else {
                String mac = MacAddress.getOSXMacAddress(ni, true);
                if (LangUtils.hasValue(mac)) {
                    log.debug("MAC::   FOUND active interface {} with mac address {}.", ni.getName(), mac);
                    addresses.add(mac);
                } else {
                    log.debug("MAC::   SKIP interface {} while getting active mac addresses, no mac address.",
                        ni.getName());
                }
            }
        }

        return addresses;
    }

    /**
     * Diagnostic entry point that prints every probe above, then each interface's name, display
     * name, hardware address and assigned addresses, to stdout.
     */
    public static void main(String args[]) {
        System.out.println("java.version=" + SystemProperties.getOptional("java.version"));
        System.out.println("\nis connected=" + isConnected());
        String result = netstat();
        System.out.println("netstat\n" + result);
        result = ifconfig();
        System.out.println("ifconfig\n" + result);

        String routerIP = getRouterIP();
        System.out.println("routerIP=" + routerIP);

        String publicHostAddress = getLanHostAddress();
        System.out.println("publicHostAddress=" + publicHostAddress);

        String osComputerName = getOsComputerName();
        System.out.println("osComputerName=" + osComputerName);

        System.out.println("--------------");

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                System.out
                    .println("\r\r-------------------------------------------------------------------------------------");
                System.out.println("Name: " + ni.getName());
                System.out.println("Display name: " + ni.getDisplayName());
                byte[] hardwareAddress = ni.getHardwareAddress();
                if (hardwareAddress != null) {
                    System.out.println("Hardware address: " + ByteArray.asHex(ni.getHardwareAddress()));
                } else {
                    System.out.println("Hardware address: NULL");
                }

                System.out.println("Hardware address string: " + getHardwareAddressString(ni));

                System.out.println("\n  " + ni);
                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    System.out.println("  " + inetAddress);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }
}
