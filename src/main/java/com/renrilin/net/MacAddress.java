package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;

/**
 * Utility class to get the mac address of network interfaces on the machine.
 */
public class MacAddress {

	private static final Logger log = LoggerFactory.getLogger(MacAddress.class);
	
	private static final String MAC_ADDR_SEP = ":";

	/**
	 * Get the mac address of the network interface if available.
	 * 
	 * @param ni NetworkInterface
	 * @return Mac address
	 */
	public static String getMacAddress(NetworkInterface ni) {

		String mac = null;
		try {
			log.debug("MAC:: os.name=" + SystemProperties.getOs());
			// Each platform runs a different external command; any exception is logged and yields
			// null rather than propagating.
			if (SystemProperties.isOs(Os.Windows)) {
				mac = getWindowsMacAddress(ni);
			} else if (SystemProperties.isOs(Os.Macintosh)) {
				// requireActive is false, so the macOS address is returned whether or not the
				// interface reports active.
				mac = getOSXMacAddress(ni, false);
			} else if (SystemProperties.isOs(Os.Linux)) {
				mac = getLinuxMacAddress(ni);
			} else {
				log.warn("MAC:: Unable to get network mac address, OS not supported (os={}).", SystemProperties.getOs());
			}
		} catch (Exception e) {
			log.warn("MAC:: Unable to get network mac address", e);
		}
		return mac;
	}

	/**
	 * Transform 00-EF-8F-96-A1-77 to 00:EF:8F:96:A1:77; empty input becomes null.
	 */
	private static String transform(String mac) {
		if (LangUtils.hasValue(mac)) {
			// Separators become colons and hex is uppercased, e.g. "00-ef-8f-96-a1-77" gives
			// "00:EF:8F:96:A1:77".
			mac = mac.replaceAll("[-]", MAC_ADDR_SEP).toUpperCase();
		} else {
			mac = null;
		}
		return mac;
	}

	private static String getWindowsMacAddress(NetworkInterface ni) throws Exception {
		// ipconfig lists every adapter, so the match is by display name inside the output.
		InputStream is = Runtime.getRuntime().exec("ipconfig /all").getInputStream();
		return getWindowsMacAddress(ni.getDisplayName(), is);
	}

	/*
	 * Pull the mac address for the interface from the ipconfig data.
	 */
	protected static String getWindowsMacAddress(String interfaceName, InputStream is) throws Exception {
		log.debug("MAC:: getWindowsMacAddress for interface: {}", interfaceName);

		String mac = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));

		// Move to the display name the interface we are interested using.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			log.trace("MAC:: LINE:: " + line);
			// Matches the first line ending with the display name; a name that is a suffix of
			// another adapter's name can match the wrong section.
			if (line.endsWith(interfaceName)) {
				log.debug("MAC:: FOUND interface");
				// We are in the section about the interface,
				// start the physical address check.
				line = in.readLine().trim();
				log.debug("MAC:: Physical address LINE:: " + line);

				// We have the line look like:
				// Physical Address. . . . . . . . . : 00-14-22-0F-11-26
				mac = line.substring(line.indexOf(':') + 1).trim();
				log.debug("MAC:: Physical address, mac=" + mac);
				break;
			}
		}

		mac = transform(mac);
		log.debug("MAC:: mac=" + mac);
		return mac;
	}

	private static String getLinuxMacAddress(NetworkInterface ni) throws Exception {
		InputStream is = Runtime.getRuntime().exec("/sbin/ifconfig " + ni.getName()).getInputStream();
		return getLinuxMacAddress(ni.getName(), is);
	}

	/*
	 * Pull the mac address for the interface from the ifconfig data.
	 */
	protected static String getLinuxMacAddress(String interfaceName, InputStream is) throws Exception {
		log.debug("MAC:: getLinuxMacAddress for interface: {}", interfaceName);

		String mac = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));

		// Move to the line holding the hardware address.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			log.trace("MAC:: LINE:: " + line);
			// Takes the first HWaddr line in the output; ifconfig is run for this interface only,
			// so the first is expected to belong to it.
			int hwInd = line.toLowerCase().indexOf("hwaddr");
			if (hwInd > -1) {
				log.debug("MAC:: FOUND interface - LINE: " + line);
				// Example line.
				// eth0 Link encap:Ethernet HWaddr 80:00:07:B3:00:03
				// We are in the first line of the section for the interface
				// we are interested in.
				mac = line.substring(hwInd + 6).trim();
				break;
			}
		}

		mac = transform(mac);
		log.debug("MAC:: mac=" + mac);
		return mac;
	}

	protected static String getOSXMacAddress(NetworkInterface ni, boolean requireActive) throws Exception {
		InputStream is = Runtime.getRuntime().exec("/sbin/ifconfig " + ni.getName()).getInputStream();
		return getOSXMacAddress(ni.getName(), is, requireActive);
	}

	/*
	 * Pull the mac address for the interface from the ifconfig data.
	 */
	protected static String getOSXMacAddress(String interfaceName, InputStream is, boolean requireActive)
			throws Exception {
		log.debug("MAC:: getOSXMacAddress for interface: {}", interfaceName);

		String mac = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));

		// Move to the line holding the hardware address.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			log.trace("MAC:: LINE:: " + line);
			// "ether" is found as a substring anywhere on a lowercased line; the first match wins.
			int hwInd = line.toLowerCase().indexOf("ether");
			if (hwInd > -1) {
				log.debug("MAC:: FOUND interface - LINE: " + line);
				// Example line.
				// en0: flags=8863<UP,BROADCAST,SMART,RUNNING,SIMPLEX,MULTICAST>
				// mtu 1500 ether 00:16:cb:ad:62:98
				mac = line.substring(hwInd + 5).trim();

				// Check if the interface is active.
				if (requireActive) {
					boolean active = false;

					line = in.readLine(); // Get the next line
					// Scans the rest of the output for a line ending in " active"; reaching the
					// end leaves active false and the MAC is dropped.
					while (line != null & !active) {
						log.trace("MAC:: LINE:: " + line);
						if (line.toLowerCase().endsWith(" active")) {
							active = true;
						} else {
							line = in.readLine();
						}
					}

					// If the interface is not active don't return the mac.
					if (!active) {
						mac = null;
					}
				}
				break;
			}
		}

		mac = transform(mac);
		log.debug("MAC:: getOSXMacAddress for interface {} = {}", interfaceName, mac);
		return mac;
	}
}
