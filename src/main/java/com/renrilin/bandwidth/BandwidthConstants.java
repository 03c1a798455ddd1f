/*
 * Holds a shared string key for device network utilization sites.
 */
package com.renrilin.bandwidth;

public final class BandwidthConstants {
    public static final String DEVICE_NETWORK_UTILIZATION_SITES = "device_network_utilization_sites";
}
