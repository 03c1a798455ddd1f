/*
 * Binds Java to the DiskArbitration framework through JNA: sessions, callback registration and
 * unregistration, disk descriptions and dissenters. DADiskRef converts a disk's description
 * dictionary into a flat String map through CoreFoundationLibrary and caches it. For USB and SATA
 * disks it also finds the matching IOKit registry entry and adds a "DeviceSerialNumber" entry. The
 * getters on DADiskRef all read from that cached map. A single serial dispatch queue is created
 * when the interface is initialized and is shared by every user of the interface.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;

public interface DiskArbitrationLibrary extends Library {
    /**
     * Loaded once, when the interface is initialized.
     */
    DiskArbitrationLibrary INSTANCE = (DiskArbitrationLibrary) Native.loadLibrary("DiskArbitration",
            DiskArbitrationLibrary.class);

    /**
     * Created once, the first time the interface is used, and shared. Because the libdispatch
     * queue is serial, blocks submitted to it run one at a time.
     */
    IOKitLibrary.DispatchQueue queue = IOKitLibrary.INSTANCE.dispatch_queue_create(
            "com.renrilin.crashplan.diskarbitrationlibrary.queue", IOKitLibrary.DISPATCH_QUEUE_SERIAL);

    // Session and callbacks
    // =================================
    DASessionRef DASessionCreate(Pointer allocator);

    /**
     * JNA frees the native stub for a Callback once its Java object is garbage-collected, so the
     * caller must keep each registered callback strongly reachable until it is unregistered.
     */
    void DARegisterDiskAppearedCallback(DASessionRef session, Pointer match, DADiskAppearedCallback callback,
            Pointer context);

    void DARegisterDiskDisappearedCallback(DASessionRef session, Pointer match, DADiskDisappearedCallback callback,
            Pointer context);

    void DARegisterDiskDescriptionChangedCallback(DASessionRef session, Pointer match, Pointer watch,
            DADiskDescriptionChangedCallback callback, Pointer context);

    void DARegisterDiskMountApprovalCallback(DASessionRef session, CoreFoundationLibrary.CFDictionaryRef match,
            DADiskMountApprovalCallback callback, Pointer context);

    void DARegisterDiskUnmountApprovalCallback(DASessionRef session, CoreFoundationLibrary.CFDictionaryRef match,
            DADiskUnmountApprovalCallback callback, Pointer context);

    void DARegisterDiskEjectApprovalCallback(DASessionRef session, CoreFoundationLibrary.CFDictionaryRef match,
            DADiskEjectApprovalCallback callback, Pointer context);

    /**
     * One overload per callback interface. Unregistering needs the same callback object and
     * context that were used to register.
     */
    void DAUnregisterCallback(DASessionRef session, DADiskAppearedCallback callback, Pointer context);

    void DAUnregisterCallback(DASessionRef session, DADiskDisappearedCallback callback, Pointer context);

    void DAUnregisterCallback(DASessionRef session, DADiskDescriptionChangedCallback callback, Pointer context);

    void DAUnregisterApprovalCallback(DASessionRef session, DADiskMountApprovalCallback callback, Pointer context);

    void DAUnregisterApprovalCallback(DASessionRef session, DADiskUnmountApprovalCallback callback, Pointer context);

    void DAUnregisterApprovalCallback(DASessionRef session, DADiskEjectApprovalCallback callback, Pointer context);

    /**
     * The callbacks registered on this session run on the queue given here.
     */
    void DASessionSetDispatchQueue(DASessionRef session, IOKitLibrary.DispatchQueue queue);

    // Disk
    // =================================
    CoreFoundationLibrary.CFDictionaryRef DADiskCopyDescription(DADiskRef disk);

    // Dissenter
    // =================================
    DADissenterRef DADissenterCreate(Pointer allocator, int status, CoreFoundationLibrary.CFStringRef string);

    // Valid return codes for Disk Arbitration calls
    int kDAReturnSuccess = (0);
    /**
     * The error codes are consecutive, each one greater than the one before.
     */
    int kDAReturnError = (-119930879);
    int kDAReturnBusy = (-119930878);
    int kDAReturnBadArgument = (-119930877);
    int kDAReturnExclusiveAccess = (-119930876);
    int kDAReturnNoResources = (-119930875);
    int kDAReturnNotFound = (-119930874);
    int kDAReturnNotMounted = (-119930873);
    int kDAReturnNotPermitted = (-119930872);
    int kDAReturnNotPrivileged = (-119930871);
    int kDAReturnNotReady = (-119930870);
    int kDAReturnNotWritable = (-119930869);
    int kDAReturnUnsupported = (-119930868);

    // Mount Options
    int kDADiskMountOptionDefault = (0);
    int kDADiskMountOptionWhole = (1);

    int kDADiskRenameOptionDefault = (0);

    // Unmount Options
    int kDADiskUnmountOptionDefault = (0);
    int kDADiskUnmountOptionForce = (0x00080000);
    int kDADiskUnmountOptionWhole = (1);

    int kDADiskEjectOptionDefault = (0);

    int kDADiskClaimOptionDefault = (0);

    String UNKNOWN = "unknown";

    // Classes
    // =================================

    public static class DASessionRef extends PointerType {
        public DASessionRef(Pointer pointer) {
            super(pointer);
        }

        public DASessionRef() {
            super();
        }
    }

    /**
     * Disk event callbacks receive the disk and the context pointer given at registration.
     */
    public interface DADiskAppearedCallback extends Callback {
        void apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskDisappearedCallback extends Callback {
        void apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskDescriptionChangedCallback extends Callback {
        void apply(DADiskRef disk, Pointer context);
    }

    /**
     * Approval callbacks return a DADissenterRef, which DADissenterCreate builds from one of the
     * kDAReturn codes and an optional message.
     */
    public interface DADiskMountApprovalCallback extends Callback {
        DADissenterRef apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskUnmountApprovalCallback extends Callback {
        DADissenterRef apply(DADiskRef disk, Pointer context);
    }

    public interface DADiskEjectApprovalCallback extends Callback {
        DADissenterRef apply(DADiskRef disk, Pointer context);
    }

    public static class DADiskRef extends PointerType {
        /**
         * Cache for toHashMap, set on the first call. It belongs to this wrapper instance, so a
         * new DADiskRef for the same disk builds the map again.
         */
        protected HashMap<String, String> diskInformation = null;

        public DADiskRef(Pointer pointer) {
            super(pointer);
        }

        public DADiskRef() {
            super();
        }

        @SuppressWarnings("unchecked")
        public HashMap<String, String> toHashMap() {
            // Return previously generated diskDescription if one exists (caches the lookup)
            // As a sanity check return a clone of the cached value so it cannot be modified
            // independently.
            if (diskInformation != null)
                return (HashMap<String, String>) diskInformation.clone();

            // The description is a Copy result and belongs to this code, so it is released once it
            // has been flattened into Java strings.
            CoreFoundationLibrary.CFDictionaryRef descRef = DiskArbitrationLibrary.INSTANCE.DADiskCopyDescription(this);
            HashMap<String, String> diskInformation = descRef.toHashMap();
            CoreFoundationLibrary.INSTANCE.CFRelease(descRef.getPointer());

            // Run device specific operations to get serial number when possible
            String deviceProtocol = diskInformation.get("DADeviceProtocol");
            // Without a protocol there is no serial lookup; the map is cached as it is.
            if (deviceProtocol == null) {
                this.diskInformation = diskInformation;
                return diskInformation;
            } else if (deviceProtocol.equalsIgnoreCase("USB")) {
                String serialNumber = getUSBSerialNumber(diskInformation);
                if (serialNumber != null) {
                    diskInformation.put("DeviceSerialNumber", serialNumber);
                }
            } else if (deviceProtocol.equalsIgnoreCase("SATA")) {
                String serialNumber = getSATASerialNumber(diskInformation);
                if (serialNumber != null) {
                    diskInformation.put("DeviceSerialNumber", serialNumber);
                }
            }
            this.diskInformation = diskInformation;
            return diskInformation;
        }

        /**
         * Shortens the IOKit device path to the USB device node. For example
         * "IOService:/A/PCI0/XHC1/AppleUSBXHCI/Disk@1/Mass/Media" becomes
         * "IOService:/A/PCI0/XHC1/AppleUSBXHCI/Disk@1". If no component starts with "appleusb",
         * every component except the last is kept.
         */
        private String getUSBSerialNumber(HashMap<String, String> diskInformation) {
            String serialNumber = null;
            String devicePath = diskInformation.get("DADevicePath");

            // Extract the corresponding usb device path
            String trimmedDevicePath = null;
            if (devicePath != null) {
                String[] devicePathComponents = devicePath.split("/");
                // Splitting "/" gives no components, so the path stays null and
                // propertiesForDevicePath returns null.
                trimmedDevicePath = devicePathComponents.length > 0 ? devicePathComponents[0] : null;
                // The loop stops before the last component, so components[i + 1] always exists
                // when an AppleUSB match appends it.
                for (int i = 1; i < devicePathComponents.length - 1; i++) {
                    trimmedDevicePath += "/" + devicePathComponents[i];
                    if (devicePathComponents[i].toLowerCase().startsWith("appleusb")) {
                        // Need to add next path component to trimmed device path when we see AppleUSB
                        trimmedDevicePath += "/" + devicePathComponents[i + 1];
                        break;
                    }
                }
            }

            HashMap<String, String> properties = propertiesForDevicePath(trimmedDevicePath);
            if (properties != null) {
                // The key is as it appears in the flattened properties map, and surrounding
                // whitespace is trimmed from the value.
                serialNumber = properties.get("USB Serial Number");
                if (serialNumber != null) {
                    serialNumber = serialNumber.trim();
                }
            }

            if (serialNumber != null) {
                diskInformation.put("DeviceSerialNumber", serialNumber);
            }

            return serialNumber;
        }

        /**
         * Uses the full device path. The key "Device Characteristics_Serial Number" is produced
         * when toHashMap flattens the nested "Device Characteristics" dictionary.
         */
        private String getSATASerialNumber(HashMap<String, String> diskInformation) {
            String serialNumber = null;
            String devicePath = diskInformation.get("DADevicePath");
            HashMap<String, String> properties = propertiesForDevicePath(devicePath);
            if (properties != null) {
                String dc = properties.get("Device Characteristics_Serial Number");
                if (dc != null) {
                    serialNumber = dc.trim();
                }
            }

            if (serialNumber != null) {
                diskInformation.put("DeviceSerialNumber", serialNumber);
            }

            return serialNumber;
        }

        /**
         * Builds a one-entry matching dictionary (IOPathMatch to the path), looks up the single
         * matching IOKit service, and copies its registry properties into a flattened map. Returns
         * null for a null path, no match, a failed copy, or empty output.
         */
        private HashMap<String, String> propertiesForDevicePath(String devicePath) {
            if (devicePath == null)
                return null;
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            IOKitLibrary iokitLibrary = IOKitLibrary.INSTANCE;

            Pointer[] keys = new Pointer[] { CoreFoundationLibrary.CFStringRef.CFSTR("IOPathMatch").getPointer() };
            Pointer[] values = new Pointer[] { CoreFoundationLibrary.CFStringRef.CFSTR(devicePath).getPointer() };
            // Null callbacks mean the dictionary does not retain its keys and values, so they are
            // released only after the lookup has used them.
            CoreFoundationLibrary.CFDictionaryRef matchDictionary = cfl.CFDictionaryCreate(null, keys, values,
                    new NativeLong(1), null, null);

            // IOServiceGetMatchingService consumes one reference to the matching dictionary, so
            // matchDictionary is not released here.
            int ioService = iokitLibrary.IOServiceGetMatchingService(IOKitLibrary.kIOMasterPortDefault, matchDictionary);
            cfl.CFRelease(keys[0]);
            cfl.CFRelease(values[0]);
            // Zero means no service matched the path.
            if (ioService == 0) {
                return null;
            }

            PointerByReference devicePropertiesPtr = new PointerByReference();
            int err = iokitLibrary.IORegistryEntryCreateCFProperties(ioService, devicePropertiesPtr, null, 0);
            // The service object is released as soon as its properties have been copied, before
            // the error code is checked.
            iokitLibrary.IOObjectRelease(ioService);
            // Any nonzero kern_return_t means the copy failed.
            if (err != 0) {
                return null;
            }
            if (devicePropertiesPtr.getValue() != null) {
                CoreFoundationLibrary.CFDictionaryRef deviceProperties = new CoreFoundationLibrary.CFDictionaryRef(
                        devicePropertiesPtr.getValue());
                HashMap<String, String> map = deviceProperties.toHashMap();
                // The properties dictionary is a Create result, so it is released after
                // flattening.
                cfl.CFRelease(deviceProperties.getPointer());
                return map;
            }
            return null;
        }

        public String getBusType() {
            // After the first call, toHashMap returns a new clone each time, so every getter call
            // copies the whole map.
            return toHashMap().get("DADeviceProtocol");
        }

        public String getSerialNumber() {
            return toHashMap().get("DeviceSerialNumber");
        }

        public long getCapacity() {
            String capacityString = toHashMap().get("DAMediaSize");
            long capacity = 0;
            try {
                // A missing key (parseLong(null)) or a non-numeric value yields 0; a present value
                // looks like "500107862016".
                capacity = Long.parseLong(capacityString);
            } catch (Exception e) {
                capacity = 0;
            }
            return capacity;
        }

        public String getModel() {
            String model = toHashMap().get("DADeviceModel");
            // A missing model becomes "unknown"; a blank model is trimmed to "", unlike the
            // vendor.
            model = (model == null ? "unknown" : model);
            return model.trim();
        }

        public boolean getIsPhysicalDevice() {
            try {
                HashMap<String, String> diskDescription = toHashMap();
                // A missing key throws NullPointerException, which is caught and gives false;
                // values are "true" or "false" because CFBooleans are converted through
                // Boolean.toString.
                return diskDescription.get("DAMediaWhole").equals("true");
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * @return Filesystem Path or <bold>null</bold> if no filesystem.
         */
        public String getVolumePath() {
            String volumePath = toHashMap().get("DAVolumePath");
            if (volumePath == null)

                return null;
            else
                return volumePath;
        }

        public boolean isRemovable() {
            try {
                HashMap<String, String> diskDescription = toHashMap();

                // A missing DAMediaEjectable counts as not ejectable.
                boolean removable = false;
                String ejectableString = diskDescription.get("DAMediaEjectable");
                if (ejectableString != null) {
                    removable = ejectableString.equals("true");
                }

                // A missing DADeviceInternal counts as external, so such a disk reports removable.
                boolean internal = false;
                String internalString = diskDescription.get("DADeviceInternal");
                if (internalString != null) {
                    internal = internalString.equals("true");
                }

                // It's removable if it's ejectable OR it's external
                return removable || !internal;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * @return true if the disk description marks the volume as a network volume, <bold>false</bold>
         *         otherwise.
         */
        public boolean isNetwork() {
            try {
                HashMap<String, String> diskDescription = toHashMap();

                // A missing DAVolumeNetwork gives false.
                boolean network = false;
                String networkString = diskDescription.get("DAVolumeNetwork");
                if (networkString != null) {
                    network = networkString.equals("true");
                }

                return network;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * @return Vendor string or <bold>"unknown"</bold> if it can't be determined.
         */
        public String getVendor() {
            String vendor = toHashMap().get("DADeviceVendor");
            vendor = (vendor == null ? "unknown" : vendor);
            vendor = vendor.trim();
            // A vendor that is blank after trimming, such as "  ", also becomes "unknown".
            vendor = (vendor.isEmpty() ? "unknown" : vendor);
            return vendor;
        }

        public String getDevicePath() {
            return toHashMap().get("DADevicePath");
        }

        public String getMediaPath() {
            return toHashMap().get("DAMediaPath");
        }
    }

    public static class DADissenterRef extends PointerType {
        public DADissenterRef(Pointer pointer) {
            super(pointer);
        }

        public DADissenterRef() {
            super();
        }
    }
}
