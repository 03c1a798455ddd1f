/*
 * Watches disk arrival, removal, volume-path changes and unmount requests through a macOS Disk
 * Arbitration session and turns them into add and remove events for subscribed
 * IDeviceDetectedCallback listeners. start creates the session, registers five native callbacks
 * and then attaches a dispatch queue, after which the native side invokes the callbacks; stop
 * unregisters them, detaches the queue and releases the session. Only removable, non-network disks
 * are tracked, with devices keyed by device path in deviceMap and volumes keyed by media path in
 * volumeMap. Mount requests are only logged, and unmount requests reach listeners as removal
 * requests; the code refuses neither.
 */
package com.renrilin.os.mac.detect;

import com.renrilin.detect.BusType;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionVolume;
import com.renrilin.detect.IDeviceDetectedCallback;
import com.renrilin.detect.IDeviceDetector;
import com.renrilin.jna.mac.CoreFoundationLibrary;
import com.renrilin.jna.mac.DiskArbitrationLibrary;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskAppearedCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskDescriptionChangedCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskDisappearedCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskMountApprovalCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskRef;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADiskUnmountApprovalCallback;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DADissenterRef;
import com.renrilin.jna.mac.DiskArbitrationLibrary.DASessionRef;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDetector implements IDeviceDetector {
	
	private static final Logger log = LoggerFactory.getLogger(DeviceDetector.class);

    /**
     * Listeners are notified in subscription order, and a callback subscribed twice is notified
     * twice because subscribe does not check for duplicates.
     */
    private List<IDeviceDetectedCallback> callbacks = new ArrayList<IDeviceDetectedCallback>();
	
	/**
	 * A null value means no session is running; start and stop both key off it.
	 */
	private DASessionRef sessionRef;
	
    /**
     * Held in fields so the JNA callback objects stay reachable while native code may call them,
     * and so stop can pass the same instances to the unregister calls.
     */
    private DADiskAppearedCallback diskAppearedCallback;
    private DADiskDescriptionChangedCallback diskDescriptionChangedCallback;
    private DADiskDisappearedCallback diskDisappearedCallback;
    private DADiskMountApprovalCallback diskMountApprovalCallback;
    private DADiskUnmountApprovalCallback diskUnmountApprovalCallback;
    
    private final Map<String, DetectionDevice> deviceMap = new HashMap<String, DetectionDevice>();
    private final Map<String, DetectionVolume> volumeMap = new HashMap<String, DetectionVolume>();

    public DeviceDetector() {
    }
    
    @Override
    public void start() {
    	// Guards against a second start creating another session while one is live.
    	if (sessionRef == null) {
    		startWatchers();
    	}
    }
    
    @Override
	public void stop() {
    	try {
    		if (sessionRef != null && sessionRef.getPointer() != null ) {
        		DiskArbitrationLibrary.INSTANCE.DAUnregisterCallback(sessionRef, diskAppearedCallback, null);
        		DiskArbitrationLibrary.INSTANCE.DAUnregisterCallback(sessionRef, diskDescriptionChangedCallback, null);
        		DiskArbitrationLibrary.INSTANCE.DAUnregisterCallback(sessionRef, diskDisappearedCallback, null);
        		DiskArbitrationLibrary.INSTANCE.DAUnregisterApprovalCallback(sessionRef, diskMountApprovalCallback, null);
        		DiskArbitrationLibrary.INSTANCE.DAUnregisterApprovalCallback(sessionRef, diskUnmountApprovalCallback, null);
        		// Detaching the queue stops callback delivery before the session is released.
        		DiskArbitrationLibrary.INSTANCE.DASessionSetDispatchQueue(sessionRef, null);
         		CoreFoundationLibrary.INSTANCE.CFRelease(sessionRef.getPointer());
        	}
    	} catch (Exception e) {
    		// don't let any exceptions escape here, logging just as an FYI in case we think
    		// we had a failure
    		log.warn(e.getMessage());
    	} finally {
    		// Cleared even when cleanup throws, so a later start can always create a fresh
    		// session.
    		sessionRef = null;
    	}
	}

    @Override
    public void subscribe(IDeviceDetectedCallback callback) {
        if(callback!=null) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unsubscribe(IDeviceDetectedCallback callback) {
        if(callback!=null) {
            callbacks.remove(callback);
        }
    }

    private void startWatchers() {
    	
    	sessionRef = DiskArbitrationLibrary.INSTANCE.DASessionCreate(null);
    	
		diskAppearedCallback = new DADiskAppearedCallback() {
			public void apply(DADiskRef disk, Pointer context) {
				// Fixed or network disks are only logged and never touch the maps or listeners.
				if(disk.isRemovable() && !disk.isNetwork()) {
					log.debug("diskAppeared: " + disk.toHashMap());
					// If this device path is already known, the stored device is returned without
					// notifying again, so its volume is linked to the first DetectionDevice
					// instance.
					DetectionDevice device = deviceAdded(disk.getDevicePath(), getDevice(disk));
					String volumePath = disk.getVolumePath();
					// Only mount points under /Volumes/ count as volumes. For example,
					// "/Volumes/STICK" is reported, while a disk with no volume path adds only the
					// device.
					if(volumePath!=null && volumePath.startsWith("/Volumes/")) {
						volumeAdded(disk.getMediaPath(), new DetectionVolume(volumePath, device));
					}
				} else {
					log.debug("[IGNORED] diskAppeared: " + disk.toHashMap());
				}
			}
		};
        DiskArbitrationLibrary.INSTANCE.DARegisterDiskAppearedCallback(sessionRef, null, diskAppearedCallback, null);
        
        diskDisappearedCallback = new DADiskDisappearedCallback() {
			public void apply(DADiskRef disk, Pointer context) {
				if(disk.isRemovable() && !disk.isNetwork()) {
					log.debug("diskDisappeared: " + disk.toHashMap());
					deviceRemoved(disk.getDevicePath());
					if(disk.getVolumePath()!=null) {
						volumeRemoved(disk.getMediaPath());
					}
				} else {
					log.debug("[IGNORED] diskDisappeared: " + disk.toHashMap());
				}
			}
		};
        DiskArbitrationLibrary.INSTANCE.DARegisterDiskDisappearedCallback(sessionRef, null, diskDisappearedCallback, null);
        
        diskDescriptionChangedCallback = new DADiskDescriptionChangedCallback() {
			public void apply(DADiskRef disk, Pointer context) {
				if(!disk.isRemovable() || disk.isNetwork()) {
					log.debug("[IGNORED] diskDescriptionChanged: " + disk.toHashMap());
					return;
				}
				log.debug("diskDescriptionChanged: " + disk.toHashMap());
				String volumePath = disk.getVolumePath();
				// A disk mounted under /Volumes/ is added or re-added, notifying listeners again;
				// any other path, including null after an unmount, removes the volume, and
				// listeners hear of that only if its media path was tracked.
				if(volumePath!=null && volumePath.startsWith("/Volumes/")) {
					volumeAdded(disk.getMediaPath(), new DetectionVolume(volumePath, getDevice(disk)));
				} else {
					volumeRemoved(disk.getMediaPath());
				}
			}
		};
        // Passes the volume-path description key as the watch list, so this callback fires only
        // when a disk's volume path changes.
        DiskArbitrationLibrary.INSTANCE.DARegisterDiskDescriptionChangedCallback(sessionRef, null, NativeLibrary.getInstance("DiskArbitration").getGlobalVariableAddress("kDADiskDescriptionWatchVolumePath").getPointer(0), diskDescriptionChangedCallback, null);
		
        diskMountApprovalCallback = new DADiskMountApprovalCallback() {
			public DADissenterRef apply(DADiskRef disk, Pointer context) {
				log.debug("diskMountApprovalRequested: " + disk.toHashMap());
				// Returning null approves the mount.
				return null;
			}
		};
        DiskArbitrationLibrary.INSTANCE.DARegisterDiskMountApprovalCallback(sessionRef, null, diskMountApprovalCallback, null);
        
        diskUnmountApprovalCallback = new DADiskUnmountApprovalCallback() {
			public DADissenterRef apply(DADiskRef disk, Pointer context) {
				log.debug("diskUnmountApproval: " + disk.toHashMap());
				String mediaPath = disk.getMediaPath();
				if(mediaPath!=null) {
					// Listeners get a removal request before the unmount happens; the null return
					// below still lets it proceed.
					ejectRequested(mediaPath);
				}
				return null;
			}
		};
        DiskArbitrationLibrary.INSTANCE.DARegisterDiskUnmountApprovalCallback(sessionRef, null, diskUnmountApprovalCallback, null);

        // The queue is attached last, so all five callbacks are registered before any can be
        // delivered.
        DiskArbitrationLibrary.INSTANCE.DASessionSetDispatchQueue(sessionRef, DiskArbitrationLibrary.queue);
        
    }

    /**
     * Builds a new DetectionDevice on every call; the description-change path uses it directly,
     * without looking it up in deviceMap.
     */
    private DetectionDevice getDevice(DADiskRef disk) {
		DetectionDevice.Builder deviceBuilder = new DetectionDevice.Builder();
		deviceBuilder.busType(getBusType(disk));
		deviceBuilder.serialNumber(disk.getSerialNumber());
		deviceBuilder.capacity(disk.getCapacity());
		deviceBuilder.deviceName(disk.getModel());
		deviceBuilder.vendorName(disk.getVendor());
		return deviceBuilder.build();
    }

    /**
     * For example, "usb" or "Usb" gives USB, while "NVMe" or null gives UNKNOWN.
     */
    private static BusType getBusTypeFromString(String busTypeDescription) {
        // maps the disk's bus description to a BusType, ignoring case; anything else is UNKNOWN

        if (busTypeDescription == null) {
            return BusType.UNKNOWN;
        }

        if (busTypeDescription.equalsIgnoreCase("USB")) {
            return BusType.USB;
        }

        if (busTypeDescription.equalsIgnoreCase("PCI")) {
            return BusType.PCI;
        }

        if (busTypeDescription.equalsIgnoreCase("SATA")) {
            return BusType.SATA;
        }

        if (busTypeDescription.equalsIgnoreCase("ThunderBolt")) {
            return BusType.THUNDERBOLT;
        }

        if (busTypeDescription.equalsIgnoreCase("FireWire")) {
            return BusType.FIREWIRE;
        }

        return BusType.UNKNOWN;
    }

    private BusType getBusType(DADiskRef disk) {
        String busTypeName = disk.getBusType();
        return getBusTypeFromString(busTypeName);
    }

    /**
     * put replaces any earlier volume stored under the same media path, and listeners are told
     * each time, even on a repeat.
     */
    private void volumeAdded(String mediaPath, DetectionVolume volume) {
    	volumeMap.put(mediaPath, volume);
    	for(IDeviceDetectedCallback callback : callbacks) {
    		callback.handleVolumeAdded(volume);
    	}
    }
    
    private void volumeRemoved(String mediaPath) {
    	DetectionVolume volume = volumeMap.remove(mediaPath);
    	if(volume!=null) {
    		for(IDeviceDetectedCallback callback : callbacks) {
        		callback.handleVolumeRemoved(volume);
        	}
    	}
    }
    
    /**
     * The first device seen for a path wins; later devices for that path are dropped without
     * notification.
     */
    private DetectionDevice deviceAdded(String devicePath, DetectionDevice device) {
    	if (deviceMap.containsKey(devicePath)) {
			return deviceMap.get(devicePath);
		} else {
	    	deviceMap.put(devicePath, device);
	    	for(IDeviceDetectedCallback callback : callbacks) {
	    		callback.handleDeviceAdded(device);
	        }
	    	return device;
		}
    }

    /**
     * Listeners are notified only when the path was tracked, so repeated or unknown removals are
     * silent.
     */
    private DetectionDevice deviceRemoved(String devicePath) {
    	DetectionDevice device = deviceMap.remove(devicePath);
    	if(device!=null) {
    		for(IDeviceDetectedCallback callback : callbacks) {
        		callback.handleDeviceRemoved(device);
        	}
    	}
    	return device;
    }
    
    /**
     * Removing the volume here means a later disappearance or unmount of the same media path finds
     * nothing in volumeMap, so listeners get no handleVolumeRemoved for it.
     */
    private void ejectRequested(String mediaPath) {
		DetectionVolume volume = volumeMap.remove(mediaPath);
		if(volume!=null) {
			for (IDeviceDetectedCallback callback : callbacks) {
		    	callback.handleVolumeRemovalRequest(volume);
		    }
		} 
    }

}
