package com.renrilin.shareplan.planevent;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.shareplan.planevent.coordination.ISharePlanTimeProvider;
import com.google.common.annotations.VisibleForTesting;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Generates ids made of a timestamp, a device id and a sequence within the same millisecond. All ids are sortable
 * by the timestamp, while ids from different devices stay distinct.
 */
public class PlanEventIdGenerator {

    public static Logger log = LoggerFactory.getLogger(PlanEventIdGenerator.class);

    // bits 63-24 = timestamp (40 bits)
    private static final long timestampBits = 40L; // 40 bits for timestamp for roughly 34.9 year (35 years)
    // bits 23-9 = device id (15 bits)
    public static final long deviceIdBits = 15L; // 15 bits for device id, allows up to 32k devices
    // bits 8-0 = sequence number (9 bits)
    static final long sequenceBits = 9L; // 9 bits for sequence, allows up to 512 events per bucket (millisecond)
    /**
     * The timestamp occupies bits 24 and up, so it is shifted past the 15 device bits and 9
     * sequence bits (15 + 9 = 24).
     */
    private final long timestampLeftShift = deviceIdBits + sequenceBits;
    private final long deviceIdShift = sequenceBits;
    /**
     * 2^40 ms is about 1.1e12 ms, roughly 34.9 years; the timestamp relative to the epoch is
     * reduced modulo this value.
     */
    private final long maxTimestamp = 1L << timestampBits;
    /**
     * 512 sequence values per millisecond, numbered 0 to 511.
     */
    private final long sequenceMax = 1L << sequenceBits;
    // Set milestone to July 1, 2013
    private final long epoch = 1372636800000L;

    private final ISharePlanTimeProvider spTime;
    /**
     * -1 guarantees that the first call sees a new millisecond and resets the sequence to
     * sequenceStart.
     */
    private volatile long lastTimestamp = -1L;
    private volatile long sequence = 0L;
    private final long deviceId;
    /**
     * A random starting sequence means two generators that share a device id are unlikely to emit
     * the same first id in the same millisecond.
     */
    private final long sequenceStart;

    /**
     * Prefers a device id derived from a MAC address; if none is found or the lookup throws, falls
     * back to the device guid.
     */
    public static PlanEventIdGenerator create(ISharePlanTimeProvider spTimeProvider, long deviceGuid) {
        try {
            Long deviceId = generateDeviceIdFromMacAddress();
            if (deviceId != null) {
                return new PlanEventIdGenerator(spTimeProvider, deviceId);
            }
            log.warn("MAC address unavailable, defaulting to device guid.");
        }
        catch (java.lang.Exception e) {
            log.warn("MAC address unavailable, defaulting to device guid.", e);
        }

        return createFromDeviceGuid(spTimeProvider, deviceGuid);
    }

    public static PlanEventIdGenerator createFromDeviceGuid(ISharePlanTimeProvider spTimeProvider, long deviceGuid) {
        return new PlanEventIdGenerator(spTimeProvider, generateDeviceIdFromDeviceGuid(deviceGuid));
    }

    static PlanEventIdGenerator createFromMacAddress(ISharePlanTimeProvider spTimeProvider) throws UnknownHostException,
        SocketException {
        return new PlanEventIdGenerator(spTimeProvider, generateDeviceIdFromMacAddress());
    }

    private PlanEventIdGenerator(ISharePlanTimeProvider spTimeProvider, long deviceId) {
        this.spTime = spTimeProvider;
        this.deviceId = deviceId;
        // Picks a value in [0, 512); the per-millisecond cycle counts forward from here and wraps
        // modulo 512.
        this.sequenceStart = SecureRandomUtil.getNewInstance().nextInt((int) sequenceMax);
    }

    /**
     * Synchronized because lastTimestamp and sequence are read and updated together; the result
     * must be monotonic per generator while the wall clock never runs backwards.
     */
    public synchronized long nextId() {
        long timestamp = spTime.currentTime().getTime();

        // Time moved backwards; move the time ahead so as not to generate duplicate ids.
        if (timestamp < lastTimestamp) {
            log.warn("Detecting time moving backwards, setting timestamp ahead to avoid duplicate ids");
            // Bumping past lastTimestamp keeps ids increasing while the clock is behind, and each
            // call advances it by another 1 ms.
            timestamp = lastTimestamp + 1;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) % sequenceMax;
            // Returning to the start value means all 512 values have been used in this
            // millisecond.
            if (sequence == sequenceStart) {
                // sequence exhausted for this millisecond, wait for the next one
                timestamp = tilNextMillis(lastTimestamp);
            }
        }
        else {
            // A new millisecond restarts at the random offset instead of at 0.
            sequence = sequenceStart;
        }

        // When the clock has gone backwards, this stores a time ahead of the real clock, so later
        // calls keep moving forward from it.
        lastTimestamp = timestamp;

        // The rolling timestamp wraps around every 2^40 ms.
        long id = ((timestamp - epoch) % maxTimestamp) << this.timestampLeftShift | this.deviceId << this.deviceIdShift
            | sequence;
        return id;
    }

    /**
     * Uses the last two bytes of the first interface with a non-empty hardware address, giving 16
     * bits that are shifted right by 1 into 15. Example: ...:12:34 gives 0x1234 >> 1 = 0x091A.
     * Returns null when there is no such interface.
     */
    static Long generateDeviceIdFromMacAddress() throws UnknownHostException, SocketException {
        long deviceId = 0L;

        // lets get local mac address first
        Long mac = null;
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

        if (interfaces == null) {
            return null;
        }

        while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();
            byte[] hardwareAddress = iface.getHardwareAddress();
            // Loopback and some virtual interfaces report a null or empty hardware address, so
            // they are skipped.
            if (hardwareAddress == null || hardwareAddress.length == 0) {
                continue;
            }

            // The 0xFF masks undo sign extension of Java's signed bytes; an address of only one
            // byte would fail on the length - 2 index.
            mac = (0xFFL & hardwareAddress[hardwareAddress.length - 1]) | (0xFF00L & ((long) hardwareAddress[hardwareAddress.length - 2] << 8));
            break;
        }

        if (mac != null) {
            deviceId = ((mac >> 1));
        }
        else {
            return null;
        }

        return deviceId;
    }

    /**
     * Example: guid bits 24-31 = 0xAB and low byte 0xCD give 0xABCD >> 1 = 0x55E6, which fits in
     * 15 bits.
     */
    @VisibleForTesting
    public static long generateDeviceIdFromDeviceGuid(long deviceGuid) {
        // Combine byte 5 and the last byte of the guid into 16 bits
        long guidPart5Byte = (deviceGuid & 0xFF000000L) >> 16;
        long guidPart8bit = deviceGuid & 0xFFL;

        long newPart = guidPart5Byte | guidPart8bit;

        // Throw away the lowest bit since we are only expecting 15 bits.
        return newPart >> 1;
    }

    /**
     * Busy-waits, polling the time provider until it passes lastTimestamp.
     */
    protected long tilNextMillis(long lastTimestamp) {
        long ts = spTime.currentTime().getTime();
        while (ts <= lastTimestamp) {
            ts = spTime.currentTime().getTime();
        }
        return ts;
    }

    long getSequenceMax() {
        return sequenceMax;
    }
}
