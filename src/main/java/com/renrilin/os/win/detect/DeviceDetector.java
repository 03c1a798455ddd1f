/*
 * Detects removable storage devices on Windows and the drive-letter volumes on them, and reports
 * both to subscribed callbacks. At start the detector window is started, then present volume
 * interfaces are scanned for devices and filesystem roots are scanned for volumes. After that, the
 * window drives updates through the IDetectorWindowCallback methods. A device's details come from
 * several sources: its interface path (split on '#' and '&'), a storage-property query for bus
 * type and serial, a length query for capacity, and, for unrecognised storage paths, a SetupAPI
 * disk-class search matched by device number. deviceMap and volumeMap hold shared state: a volume
 * is tied to its device by device number when added, and by devicePath when removal is requested.
 */
package com.renrilin.os.win.detect;

import com.renrilin.detect.BusType;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionVolume;
import com.renrilin.detect.IDeviceDetectedCallback;
import com.renrilin.detect.IDeviceDetector;
import com.renrilin.jna.platform.win32.Kernel32_2;
import com.renrilin.jna.platform.win32.SetupApi2;
import com.renrilin.jna.platform.win32.Winioctl2;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.SetupApi;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Winioctl;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the public detector and as the receiver of window notifications; the window is
 * given this instance so its events come back here.
 */
public class DeviceDetector implements IDeviceDetector, IDetectorWindowCallback {

    private static final Logger log = LoggerFactory.getLogger(DeviceDetector.class);

    /**
     * Callbacks are notified in subscription order; nothing prevents the same callback being added
     * twice, and it is then notified twice.
     */
    private List<IDeviceDetectedCallback> callbacks = new ArrayList<IDeviceDetectedCallback>();
    /**
     * Sentinel that DeviceData fields start with; parseVendorAndName only overwrites fields still
     * equal to it, and getProperty returns it when a property is absent.
     */
    private static final String UNKNOWN = "unknown";
    /**
     * Keyed by the trimmed, lowercased device path; entries are added when a device is added and
     * removed when it is removed.
     */
    private final Map<String, DeviceData> deviceMap = new HashMap<String, DeviceData>();
    /**
     * Keyed by the volume string exactly as passed to detectorVolumeAdded, e.g. "E:" without a
     * trailing backslash.
     */
    private final Map<String, VolumeData> volumeMap = new HashMap<String, VolumeData>();

    private final DetectorWindow window;

    public DeviceDetector() {
        window = new DetectorWindow(this);
    }

    @Override
    public void start() {
        log.debug("Starting DeviceDetector");
        // The window is started before the scan because the scan registers each removable device
        // with it through registerDevice.
        window.start();
        startupScan();
    }

    @Override
    public void stop() {
        log.debug("Stopping DeviceDetector");
        // Only the window is stopped; recorded devices, volumes and subscribers are kept.
        window.stop();
    }

    @Override
    public void subscribe(IDeviceDetectedCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unsubscribe(IDeviceDetectedCallback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    private void startupScan() {

        // Devices must be scanned before volumes, because detectorVolumeAdded looks up already
        // recorded devices by number; in the other order, every volume would carry UNKNOWN device
        // data.
        scanForDevices();
        scanForVolumes();

    }

    private void scanForDevices() {
        WinNT.HANDLE hDeviceInfo = null;

        try {

            // DIGCF_DEVICEINTERFACE makes the GUID an interface class, so the list holds present
            // devices exposing the volume interface.
            hDeviceInfo =
                SetupApi2.INSTANCE.SetupDiGetClassDevs(
                    SetupApi2.GUID_DEVINTERFACE_VOLUME,
                    Pointer.NULL,
                    Pointer.NULL,
                    SetupApi.DIGCF_PRESENT | SetupApi.DIGCF_DEVICEINTERFACE);

            if (hDeviceInfo == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Error calling SetupDiGetClassDevs: {}", Kernel32_2.INSTANCE.GetLastError());
                return;
            }
            // check each present volume interface for a removable device
            EnumDeviceInterfaces(hDeviceInfo, null, SetupApi2.GUID_DEVINTERFACE_VOLUME, new IDeviceEnumCallback() {
                @Override
                public boolean HandleDeviceInterface(String devicePathToCheck) {
                    // Only devices on a removable bus are recorded, registered for notifications
                    // and reported as added.
                    if (isDeviceRemovable(devicePathToCheck)) {
                        prepareDeviceInfo(true, devicePathToCheck);
                    }
                    // Returning true would stop the enumeration and make EnumDeviceInterfaces
                    // return this path.
                    return false; // keep enumerating
                }

            });

        } catch (Exception e) {
            log.warn("Error scanning for removable devices", e);
        } finally {
            // The list is released on every path, including exceptions thrown from the enumeration
            // callback.
            if (hDeviceInfo != null) {
                SetupApi2.INSTANCE.SetupDiDestroyDeviceInfoList(hDeviceInfo);
            }
        }

    }

    private void scanForVolumes() {
        // A root such as "E:\" becomes "E:" and then "\\.\E:", a raw volume name that CreateFile
        // opens; removable ones are reported with the short form "E:".
        for (File fileRoot : File.listRoots()) {
            String root = fileRoot.getPath();
            if (root.endsWith("\\")) {
                root = root.substring(0, root.length() - 1);
            }
            String volumeName = "\\\\.\\" + root;
            if (isDeviceRemovable(volumeName)) {
                detectorVolumeAdded(root);
            }
        }
    }

    /**
     * Walks every interface of deviceGuid in the list, limited to one device when deviceInfoData
     * is non-null. Each interface is resolved to its device path with a size call followed by a
     * data call, and the path is passed to the callback. The first path the callback accepts is
     * returned; otherwise the method returns null once enumeration stops.
     */
    private String EnumDeviceInterfaces(
            WinNT.HANDLE hDeviceInfo,
            Pointer deviceInfoData,
            Guid.GUID deviceGuid,
            IDeviceEnumCallback callback) {

        SetupApi.SP_DEVICE_INTERFACE_DATA devIntData = new SetupApi.SP_DEVICE_INTERFACE_DATA();
        // SetupAPI checks cbSize against the structure size, so it must be set before the first
        // call.
        devIntData.cbSize = devIntData.size();

        int index = 0;
        // The post-increment makes the first call use index 0; the loop also ends at the first
        // failing call, not only at the end of the list.
        while (SetupApi2.INSTANCE.SetupDiEnumDeviceInterfaces(hDeviceInfo, deviceInfoData, deviceGuid, index++,
                devIntData)) {
            // Copies the native fields filled by the call into the Java structure.
            devIntData.read();

            // call once to get size of buffer required
            IntByReference size = new IntByReference(0);

            // The first call passes no buffer and size 0; it is expected to fail and report the
            // required byte count in size. Any other error skips this interface.
            if (!SetupApi2.INSTANCE.SetupDiGetDeviceInterfaceDetail(hDeviceInfo, devIntData, null, 0, size, null)) {
                int lastError = Kernel32_2.INSTANCE.GetLastError();
                if (lastError != 122) // error 122 is a buffer too small error, which is what we want in this case
                {
                    log.warn("Error calling SetupDiGetDeviceInterfaceDetail(size); error: {}", lastError);
                    continue;
                }
            }

            int buf_size = size.getValue();
            Pointer buffer = new Memory(buf_size);

            // The detail structure is laid over the buffer, and write() pushes its Java fields
            // into native memory so the call sees them before filling in the rest.
            SetupApi2.SP_DEVICE_INTERFACE_DETAIL_DATA devIntDetail = new SetupApi2.SP_DEVICE_INTERFACE_DETAIL_DATA(buffer, buf_size);
            devIntDetail.write();

            if (!SetupApi2.INSTANCE.SetupDiGetDeviceInterfaceDetail(hDeviceInfo, devIntData, buffer, buf_size, null,
                    null)) {
                int lastError = Kernel32_2.INSTANCE.GetLastError();
                // A failed call whose last error is 0 is still treated as success, and the detail
                // is read.
                if (lastError != 0)
                {
                    log.warn("Error calling SetupDiGetDeviceInterfaceDetail(data); error: {}", lastError);
                    continue;
                }
            }

            devIntDetail.read();

            // prepareDeviceInfo trims the path built here before using it as a map key.
            String devicePathToCheck = new String(devIntDetail.devicePath);

            log.debug("----> DeviceInterface: {}; DevPath: {}", devIntData.InterfaceClassGuid.toGuidString(),
                    devicePathToCheck);

            if (callback.HandleDeviceInterface(devicePathToCheck)) {
                return devicePathToCheck;
            }
        }
        return null;
    }

    /**
     * With genericRead false no access rights are requested, which is enough for the device-number
     * query in getDeviceNumber. Read and write sharing leave the device open to other handles.
     */
    private WinNT.HANDLE openDevice(String deviceName, boolean genericRead) {
        return Kernel32_2.INSTANCE.CreateFile(
                deviceName,
                genericRead ? WinNT.GENERIC_READ : 0x0,
                WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
                null,
                WinNT.OPEN_EXISTING,
                0,
                null);

    }

    /**
     * True only when the device opens and its storage descriptor reports a 1394, USB, SD or MMC
     * bus; a device that cannot be opened counts as not removable.
     */
    private boolean isDeviceRemovable(String deviceName) {

        WinNT.HANDLE hFile = WinBase.INVALID_HANDLE_VALUE;

        try {

            hFile = openDevice(deviceName, true);
            if (hFile == WinBase.INVALID_HANDLE_VALUE) {
                int rc = Kernel32_2.INSTANCE.GetLastError();
                log.debug("Cannot open device: {}; error: {}", deviceName, rc);
                return false;
            }

            // This DeviceData is only used to read the bus type and is discarded afterwards.
            DeviceData data = new DeviceData(deviceName);
            data = getDeviceProperties(data, hFile);

            int busType = data.nativeBusType;

            // native bus types: 1394 (4), USB (7), SD (12), MMC (13)
            if (busType == Winioctl2.BusType1394 ||
                    busType == Winioctl2.BusTypeUsb ||
                    busType == Winioctl2.BusTypeSd ||
                    busType == Winioctl2.BusTypeMmc) {
                return true;
            }

            return false;
        } finally {
            Kernel32_2.INSTANCE.CloseHandle(hFile);
        }

    }

    /**
     * Stores the window's notification handle on the device so deviceRemoveRequested can later
     * find the device by handle.
     */
    protected void registerDevice(DeviceData data, String deviceName) {
        data.deviceHandle = window.registerDevice(deviceName);
    }

    /**
     * On add, builds full device data, registers it with the window, stores it and notifies
     * subscribers. On remove, it prefers the stored entry, which still holds vendor, serial and
     * capacity. Without one, it rebuilds the data from the path with ignoreUnknown true, so no
     * disk-class search runs for a device that is gone. Exceptions, including those from
     * subscribers, are logged at debug level and swallowed.
     */
    private void prepareDeviceInfo(boolean isAdd, String deviceName) {

        try {
            deviceName = deviceName.trim();
            // Lowercasing makes paths that differ only in case, e.g. from the scan and from a
            // notification, map to one entry.
            String deviceNameKey = deviceName.toLowerCase();
            if (isAdd) {
                log.debug("Device added: {}; hash: {}", deviceName, deviceNameKey.hashCode());

                DeviceData data = new DeviceData(deviceName);
                data = getDeviceData(data, deviceName, false);
                data = getBusAndSize(data, deviceName);

                // For the scsi class, the serial from the storage descriptor replaces the one
                // parsed from the path, with its characters reversed: "4321" becomes "1234".
                if (data.deviceClass.equalsIgnoreCase("scsi")) {
                    data.serialNumber = new StringBuilder(data.ioSerialNumber).reverse().toString();
                }

                registerDevice(data, deviceName);
                // Stored after registerDevice so the map entry already carries its notification
                // handle.
                deviceMap.put(deviceNameKey, data);

                deviceAdded(data);
            } else {
                log.debug("Device removed: {}; hash: {}", deviceName, deviceNameKey.hashCode());

                DeviceData data;
                if (deviceMap.containsKey(deviceNameKey)) {
                    data = deviceMap.remove(deviceNameKey);
                }
                else {
                    data = new DeviceData(deviceName);
                    data = getDeviceData(data, deviceName, true);
                }

                deviceRemoved(data);
            }
        } catch (Exception e) {
            log.debug("Error preparing device info", e);
        }
    }

    private DeviceData getDeviceData(DeviceData data, String deviceName, boolean ignoreUnknown) {

        data.deviceNumber = getDeviceNumber(deviceName);

        String[] parts = deviceName.split("#");
        if (parts.length < 3) {
            log.debug("Device name does not have enough parts to parse: {}", deviceName);
            return data;
        }

        String deviceClass = parts[0];
        if (deviceClass.length() < 5) {
            log.debug("Invalid device class for: {}", deviceName);
            return data;
        }

        deviceClass = deviceClass.substring(4);
        data.deviceClass = deviceClass;

        // For the storage class, parts[2] tells which layout the rest of the path uses; any other
        // layout falls back to the disk-class search unless ignoreUnknown is set.
        if (deviceClass.equalsIgnoreCase("storage")) {
            String deviceType = parts[2].toLowerCase();
            if (deviceType.contains("usbstor")) {
                data = parseVendorAndName(data, parts[3]);
                data.serialNumber = parseSerialNumber(parts[4]);
            }
            else if (deviceType.contains("scsi")) {
                data = parseVendorAndName(data, parts[3]);
                data.serialNumber = parseSerialNumber(parts[5]);
            }
            else if (!ignoreUnknown) {
                // findDeviceData calls back into this method with ignoreUnknown true, which ends
                // the recursion at this branch.
                data = findDeviceData(data, deviceName);
            }
        }

        else if (deviceClass.equalsIgnoreCase("usbstor")) {
            data = parseVendorAndName(data, parts[1]);
            data.serialNumber = parseSerialNumber(parts[2]);
        }

        else if (deviceClass.equalsIgnoreCase("scsi")) {
            data = parseVendorAndName(data, parts[1]);
            data.serialNumber = parseSerialNumber(parts[2]);
        }

        else {
            log.debug("Unsupported device class for: {}", deviceName);
            return data;
        }

        return data;
    }

    /**
     * Fields already filled, e.g. by getVendorAndNameAdvanced, are kept. Otherwise the vendor
     * drops a 4-character prefix and the name drops a 5-character prefix, with underscores turned
     * into spaces: "disk&ven_ab&prod_usb_key&rev_1" gives vendor "ab" and name "usb key". Fewer
     * than three '&' parts leave data unchanged.
     */
    private DeviceData parseVendorAndName(DeviceData data, String text) {
        // Linux_File-Stor_Gadget&0403&0003
        // VEND_SAMSUNG&PROD_FLASH_DISK&REV_9.08

        String[] parts = text.split("&");
        if (parts.length < 3) {
            log.debug("Unable to parse vendor and name from: {}", text);
            return data;
        }

        if (data.vendor.equals(UNKNOWN)) {
            String vendor = parts[1];
            if (vendor.length() > 4) {
                vendor = vendor.substring(4).replace('_', ' ');
                data.vendor = vendor;
            }
        }

        if (data.name.equals(UNKNOWN)) {
            String name = parts[2];
            if (name.length() > 5) {
                data.name = name.substring(5).replace('_', ' ');
            }
        }

        return data;
    }

    /**
     * Keeps the text before the first '&', turns underscores into spaces and trims: "12_34&0"
     * gives "12 34".
     */
    private String parseSerialNumber(String text) {
        String sn = text;
        if (sn.contains("&")) {
            sn = sn.split("&")[0];
        }

        sn = sn.replace('_', ' ');
        sn = sn.trim();

        return sn;
    }

    /**
     * Opens the interface into a new, empty device list and reads the registry properties of the
     * first device in it. The friendly name falls back to the device description, and a generic
     * manufacturer string becomes UNKNOWN so parseVendorAndName can still fill the vendor. When a
     * device is found, vendor and name are always overwritten.
     */
    private DeviceData getVendorAndNameAdvanced(DeviceData data, String deviceName) {

        WinNT.HANDLE hDeviceInfo = null;

        try {

            hDeviceInfo =
                SetupApi2.INSTANCE.SetupDiCreateDeviceInfoList(null, null);

            if (hDeviceInfo == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Error calling SetupDiCreateDeviceInfoList for {}; error: {}", deviceName,
                        Kernel32_2.INSTANCE.GetLastError());
                return data;
            }

            SetupApi.SP_DEVINFO_DATA deviceInfoData = new SetupApi.SP_DEVINFO_DATA();
            deviceInfoData.cbSize = deviceInfoData.size();

            // A failure is only logged; the enumeration below then finds no device and data is
            // returned unchanged.
            if (!SetupApi2.INSTANCE.SetupDiOpenDeviceInterface(hDeviceInfo, deviceName, 0, null)) {
                log.warn("Error calling SetupDiOpenDeviceInterface for {}; error: {}", deviceName,
                        Kernel32_2.INSTANCE.GetLastError());
            }

            int index = 0;
            // This is an if, not a loop, so only the first device in the list is read.
            if (SetupApi2.INSTANCE.SetupDiEnumDeviceInfo(hDeviceInfo, index++, deviceInfoData)) {
                deviceInfoData.read();

                String friendlyName = getProperty(hDeviceInfo, deviceInfoData, SetupApi2.SPDRP_FRIENDLYNAME);
                if (friendlyName.equalsIgnoreCase(UNKNOWN)) {
                    friendlyName = getProperty(hDeviceInfo, deviceInfoData, SetupApi2.SPDRP_DEVICEDESC);
                }
                String manufacturer = getProperty(hDeviceInfo, deviceInfoData, SetupApi2.SPDRP_MFG);
                if (manufacturer.equalsIgnoreCase("(Standard disk drives)")) {
                    manufacturer = UNKNOWN;
                }

                data.vendor = manufacturer;
                data.name = friendlyName;
            }

        } catch (Exception e) {
            log.warn("Error getting vendor and device name", e);
        }

        // Runs after the catch, so the list is released even when an exception occurred.
        if (hDeviceInfo != null) {
            SetupApi2.INSTANCE.SetupDiDestroyDeviceInfoList(hDeviceInfo);
        }

        return data;
    }

    /**
     * Device numbers 0 and below, including the -1 failure value from getDeviceNumber, skip the
     * search. Otherwise each present disk is checked for an interface with the same device number.
     * On the first match, registry names are fetched for that disk path, the path is parsed again
     * with ignoreUnknown true, and the search stops.
     */
    protected DeviceData findDeviceData(DeviceData data, String deviceName) {

        WinNT.HANDLE hDeviceInfo = null;

        try {

            if (data.deviceNumber <= 0) {
                return data;
            }

            hDeviceInfo =
                SetupApi2.INSTANCE.SetupDiGetClassDevs(
                    SetupApi2.GUID_DEVINTERFACE_DISK,
                    Pointer.NULL,
                    Pointer.NULL,
                    SetupApi.DIGCF_PRESENT | SetupApi.DIGCF_DEVICEINTERFACE);

            if (hDeviceInfo == WinBase.INVALID_HANDLE_VALUE) {
                log.warn("Error calling SetupDiGetClassDevs for: {}; error: {}", deviceName,
                        Kernel32_2.INSTANCE.GetLastError());
                return data;
            }

            SetupApi.SP_DEVINFO_DATA deviceInfoData = new SetupApi.SP_DEVINFO_DATA();
            deviceInfoData.cbSize = deviceInfoData.size();

            int index = 0;
            while (SetupApi2.INSTANCE.SetupDiEnumDeviceInfo(hDeviceInfo, index++, deviceInfoData)) {
                deviceInfoData.read();

                String friendlyName = getProperty(hDeviceInfo, deviceInfoData, SetupApi2.SPDRP_DEVICEDESC);

                log.debug("--> DeviceInst: {}; guid: {}; Desc: {}", deviceInfoData.DevInst,
                        deviceInfoData.InterfaceClassGuid.toGuidString(),
                        friendlyName);

                String devicePath = EnumDevices(hDeviceInfo, deviceInfoData, SetupApi2.GUID_DEVINTERFACE_DISK, data.deviceNumber);
                if (devicePath != null) {
                    // The return value is not needed because data is changed in place. This runs
                    // before getDeviceData so that registry names take precedence over names
                    // parsed from the path.
                    getVendorAndNameAdvanced(data, devicePath);
                    data = getDeviceData(data, devicePath, true);
                    break;
                }

            }

        } catch (Exception e) {
            log.warn("Error finding device data", e);
        }

        if (hDeviceInfo != null) {
            SetupApi2.INSTANCE.SetupDiDestroyDeviceInfoList(hDeviceInfo);
        }

        return data;
    }

    /**
     * Passing the SP_DEVINFO_DATA memory limits the interface walk to this one device; the walk
     * stops at the first interface whose device number equals deviceNumToMatch. An interface that
     * cannot be opened yields -1 and never matches a positive number.
     */
    private String EnumDevices(
            WinNT.HANDLE hDeviceInfo,
            SetupApi.SP_DEVINFO_DATA deviceInfoData,
            Guid.GUID deviceGuid,
            final int deviceNumToMatch) {
        log.debug("----> {}", deviceGuid.toGuidString());
        String devicePath = EnumDeviceInterfaces(hDeviceInfo, deviceInfoData.getPointer(), deviceGuid, new IDeviceEnumCallback() {
            @Override
            public boolean HandleDeviceInterface(String devicePathToCheck) {
                int deviceNum = getDeviceNumber(devicePathToCheck);
                return deviceNum == deviceNumToMatch;
            }

        });
        return devicePath;
    }

    /**
     * Reuses getDeviceProperties for the bus type and device serial, then queries the disk length
     * for capacity in bytes. If the device cannot be opened or the length query fails, capacity
     * stays 0.
     */
    protected DeviceData getBusAndSize(DeviceData data, String deviceName) {

        WinNT.HANDLE hFile = openDevice(deviceName, true);
        if (hFile == WinBase.INVALID_HANDLE_VALUE) {
            getLastError("Cannot open device: " + deviceName);
            return data;
        }

        try {
            data = getDeviceProperties(data, hFile);

            IntByReference dwBytesReturned = new IntByReference(0);
            Winioctl2.GET_LENGTH_INFORMATION gli = new Winioctl2.GET_LENGTH_INFORMATION();
            if (Kernel32_2.INSTANCE.DeviceIoControl(
                    hFile,
                    Winioctl2.IOCTL_DISK_GET_LENGTH_INFO,
                    null,
                    0,
                    gli.getPointer(),
                    gli.size(),
                    dwBytesReturned,
                    Pointer.NULL)) {

                gli.read();
                data.capacity = gli.Length.getValue();
            }
            else {
                log.warn("Error calling DeviceIoControl for {}; error: {}", deviceName,
                        Kernel32_2.INSTANCE.GetLastError());
            }

        } finally {
            Kernel32_2.INSTANCE.CloseHandle(hFile);
        }

        return data;
    }

    /**
     * Two calls: the first fills only the descriptor header, whose Size gives the full descriptor
     * length; the second fills a buffer of that size. A SerialNumberOffset of 0 means the
     * descriptor carries no serial, so ioSerialNumber keeps its previous value.
     */
    private DeviceData getDeviceProperties(DeviceData data, WinNT.HANDLE hFile) {
        // Set the query type and access type for the query.
        Winioctl2.STORAGE_PROPERTY_QUERY spq = new Winioctl2.STORAGE_PROPERTY_QUERY();
        spq.PropertyId = 0;
        spq.QueryType = 0;

        Winioctl2.STORAGE_DESCRIPTOR_HEADER header = new Winioctl2.STORAGE_DESCRIPTOR_HEADER();
        IntByReference dwBytesReturned = new IntByReference(0);
        if (Kernel32_2.INSTANCE.DeviceIoControl(
                hFile,
                Winioctl2.IOCTL_STORAGE_QUERY_PROPERTY,
                spq.getPointer(),
                spq.size(),
                header.getPointer(),
                header.size(),
                dwBytesReturned,
                Pointer.NULL)) {
            header.read();

            Pointer buffer = new Memory(header.Size);
            if (Kernel32_2.INSTANCE.DeviceIoControl(
                    hFile,
                    Winioctl2.IOCTL_STORAGE_QUERY_PROPERTY,
                    spq.getPointer(),
                    spq.size(),
                    buffer,
                    header.Size,
                    dwBytesReturned,
                    Pointer.NULL)) {

                Winioctl2.STORAGE_DEVICE_DESCRIPTOR descriptor = new Winioctl2.STORAGE_DEVICE_DESCRIPTOR(buffer);

                data.nativeBusType = descriptor.BusType;
                data.busType = Convert(descriptor.BusType);
                if (descriptor.SerialNumberOffset != 0) {
                    // Reads a NUL-terminated narrow string that starts at the offset within the
                    // same buffer.
                    String serialNumber = buffer.getString(descriptor.SerialNumberOffset);
                    if (serialNumber != null) {
                        serialNumber = serialNumber.trim();
                        data.ioSerialNumber = serialNumber;
                    }
                }

            }
            else {
                log.warn("Error calling DeviceIoControl (bus): {}", Kernel32_2.INSTANCE.GetLastError());
            }
        }
        else {
            log.debug("Error calling DeviceIoControl (size): {}", Kernel32_2.INSTANCE.GetLastError());
        }

        return data;
    }

    /**
     * Maps native bus codes to the portable BusType. Codes without a case, MMC among them, are
     * logged and become UNKNOWN.
     */
    private BusType Convert(int nativeBus) {

        switch (nativeBus) {
        case Winioctl2.BusTypeScsi:
            return BusType.SCSI;
        case Winioctl2.BusType1394:
            return BusType.FIREWIRE;
        case Winioctl2.BusTypeUsb:
            return BusType.USB;
        case Winioctl2.BusTypeSata:
            return BusType.SATA;
        case Winioctl2.BusTypeSd:
            return BusType.SD;
        default:
            log.debug("Unknown bus type: {}", nativeBus);
            return BusType.UNKNOWN;
        }

    }

    /**
     * The first call, without a buffer, only reports the required size. A size of 0 means the
     * property could not be read, and UNKNOWN is returned, which callers test for their fallbacks.
     * Otherwise the second call fills the buffer and decodes it by its registry type.
     */
    private String getProperty(WinNT.HANDLE hDeviceInfo, SetupApi.SP_DEVINFO_DATA devInfoData, int property) {

        String desc = UNKNOWN;
        IntByReference size = new IntByReference(0);

        SetupApi2.INSTANCE.SetupDiGetDeviceRegistryProperty(hDeviceInfo, devInfoData, property, null, null, 0, size);
        int buf_size = size.getValue();

        if (buf_size <= 0) {
            getLastError(Integer.toString(property));
            return desc;
        }

        IntByReference propertyRegDataType = new IntByReference(0);
        Pointer buffer = new Memory(buf_size);
        if (SetupApi2.INSTANCE.SetupDiGetDeviceRegistryProperty(hDeviceInfo, devInfoData, property, propertyRegDataType,
                buffer, buf_size, null)) {
            desc = extractDataFromRegistryLookup(propertyRegDataType.getValue(), buf_size, buffer);
        }

        return desc;

    }

    /**
     * Strings are read as UTF-16 up to the first NUL, so REG_NONE data is also read as text.
     * Binary data becomes hex over all requiredSize bytes, DWORD and QWORD values are read in
     * native byte order, and any other type yields null.
     */
    private String extractDataFromRegistryLookup(int regDataType, int requiredSize, Pointer ptr) {
        String retValue = null;
        switch (regDataType) {
        case com.sun.jna.platform.win32.WinNT.REG_NONE:
        case com.sun.jna.platform.win32.WinNT.REG_SZ:
        case com.sun.jna.platform.win32.WinNT.REG_EXPAND_SZ:

            retValue = ptr.getWideString(0);
            break;
        case com.sun.jna.platform.win32.WinNT.REG_BINARY:
            retValue = ByteArray.asHex(ptr.getByteArray(0, requiredSize));
            break;
        case com.sun.jna.platform.win32.WinNT.REG_DWORD:
            retValue = Integer.toString(ptr.getInt(0));
            break;
        case com.sun.jna.platform.win32.WinNT.REG_QWORD:
            retValue = Long.toString(ptr.getLong(0));
            break;
        default:
            log.warn("Unhandled registry data type: {}" + regDataType);
        }
        return retValue;
    }

    /**
     * Returns the storage device number, or -1 if the device cannot be opened or the query fails.
     * A volume is tied to its disk by equal numbers in detectorVolumeAdded and findDeviceData.
     */
    protected int getDeviceNumber(String deviceName) {
        int deviceNumber = -1;

        WinNT.HANDLE hFile = openDevice(deviceName, false);
        if (hFile == WinBase.INVALID_HANDLE_VALUE) {
            getLastError("Cannot open device: " + deviceName);
            return deviceNumber;
        }

        try {

            IntByReference dwBytesReturned = new IntByReference(0);
            Winioctl.STORAGE_DEVICE_NUMBER sdn = new Winioctl.STORAGE_DEVICE_NUMBER();
            if (Kernel32_2.INSTANCE.DeviceIoControl(
                    hFile,
                    Winioctl.IOCTL_STORAGE_GET_DEVICE_NUMBER,
                    Pointer.NULL,
                    0,
                    sdn.getPointer(),
                    sdn.size(),
                    dwBytesReturned,
                    Pointer.NULL)) {
                sdn.read();
                deviceNumber = sdn.DeviceNumber;

            }
            else {
                log.warn("Error retrieving device number for {}; error: {}", deviceName,
                        Kernel32_2.INSTANCE.GetLastError());
            }
        } finally {
            Kernel32_2.INSTANCE.CloseHandle(hFile);
        }
        return deviceNumber;
    }

    /**
     * Logs only a nonzero last error; every caller in this class ignores the returned code.
     */
    private int getLastError(String msg) {
        int rc = Kernel32_2.INSTANCE.GetLastError();
        if (rc != 0) {
            log.warn("Windows API error: {}; msg: {}", rc, msg);
        }

        return rc;
    }

    private void volumeAdded(DetectionVolume volume) {
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleVolumeAdded(volume);
        }
    }

    private void volumeRemoved(DetectionVolume volume) {
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleVolumeRemoved(volume);
        }
    }

    /**
     * A throwing callback ends the loop early; when called from prepareDeviceInfo, the exception
     * is caught and logged there.
     */
    private void deviceAdded(DeviceData data) {
        DetectionDevice device = buildDevice(data);
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleDeviceAdded(device);
        }
    }

    private void deviceRemoved(DeviceData data) {
        DetectionDevice device = buildDevice(data);
        for (IDeviceDetectedCallback callback : callbacks) {
            callback.handleDeviceRemoved(device);
        }

    }

    /**
     * Only the portable fields are exposed; the device number, class, native bus type and
     * notification handle stay internal.
     */
    private DetectionDevice buildDevice(DeviceData data) {
        DetectionDevice.Builder builder = new DetectionDevice.Builder();
        builder.busType(data.busType);
        builder.capacity(data.capacity);
        builder.deviceName(data.name);
        builder.serialNumber(data.serialNumber);
        builder.vendorName(data.vendor);

        return builder.build();
    }

    /**
     * Mutable record filled step by step while a device is identified; every string starts as
     * UNKNOWN so later steps can tell whether a field is still unset.
     */
    protected static class DeviceData {
        public final String devicePath;
        public BusType busType;
        public String serialNumber;
        public long capacity;
        public String vendor;
        public String name;
        public int nativeBusType;
        public String ioSerialNumber;
        public String deviceClass;
        public int deviceNumber;
        public WinUser.HDEVNOTIFY deviceHandle;

        public DeviceData(String devicePath) {
            // Lowercased, so it matches the form of the deviceMap key.
            this.devicePath = devicePath.toLowerCase();
            this.busType = BusType.UNKNOWN;
            this.serialNumber = UNKNOWN;
            this.capacity = 0;
            this.vendor = UNKNOWN;
            this.name = UNKNOWN;
            this.nativeBusType = 0;
            this.ioSerialNumber = UNKNOWN;
            this.deviceClass = UNKNOWN;
            this.deviceHandle = null;
            this.deviceNumber = 0;
        }
    }

    /**
     * Links a volume to the devicePath of the device it was matched to, or to UNKNOWN when no
     * device was found.
     */
    protected static class VolumeData {
        public final String volumePath;
        public final String devicePath;
        public final DetectionVolume volume;

        public VolumeData(String volumePath, String devicePath, DetectionVolume volume) {
            this.volumePath = volumePath;
            this.devicePath = devicePath;
            this.volume = volume;
        }
    }

    /**
     * Returns the first recorded device with this number in HashMap iteration order, or null if
     * none has it.
     */
    private DeviceData findDevice(int deviceNumber) {
        for (DeviceData dd : deviceMap.values()) {
            if (dd.deviceNumber == deviceNumber) {
                return dd;
            }
        }
        return null;
    }

    /**
     * Expects a short volume such as "E:". A device number above 0 links the volume to a recorded
     * device; otherwise the volume carries UNKNOWN device data. Subscribers receive the name with
     * a trailing backslash, e.g. "E:\". Adding the same volume again replaces the earlier entry.
     */
    @Override
    public void detectorVolumeAdded(String volume) {
        DeviceData dd = new DeviceData(UNKNOWN);
        String volumeName = "\\\\.\\" + volume;
        int deviceNumber = getDeviceNumber(volumeName);
        if (deviceNumber > 0) {
            DeviceData found = findDevice(deviceNumber);
            if (found != null) {
                dd = found;
            }
        }
        else {
            log.warn("No device number found for volume: {}", volumeName);
        }

        volumeName = volume;
        if (!volumeName.endsWith("\\")) {
            volumeName += "\\";
        }

        DetectionVolume dv = new DetectionVolume(volumeName, this.buildDevice(dd));
        VolumeData volumeData = new VolumeData(volume, dd.devicePath, dv);
        // Keyed without the added backslash, so detectorVolumeRemoved must be given the same short
        // form.
        volumeMap.put(volume, volumeData);
        volumeAdded(dv);
    }

    @Override
    public void detectorVolumeRemoved(String volume) {
        // Volumes that were never added are ignored without notifying anyone.
        VolumeData dv = volumeMap.remove(volume);
        if (dv != null) {
            volumeRemoved(dv.volume);
        }
    }

    @Override
    public void detectorDeviceAdded(String deviceInstanceId) {
        prepareDeviceInfo(true, deviceInstanceId);
    }

    @Override
    public void detectorDeviceRemoved(String deviceInstanceId) {
        prepareDeviceInfo(false, deviceInstanceId);
    }

    /**
     * Unregisters the notification first, then finds the device holding this handle and asks
     * subscribers to release each of its volumes. The device stays in deviceMap until
     * detectorDeviceRemoved arrives.
     */
    @Override
    public void deviceRemoveRequested(WinUser.HDEVNOTIFY notifyHandle) {
        window.unregisterDevice(notifyHandle);
        DeviceData deviceData = null;
        for (DeviceData d : deviceMap.values()) {
            // Handles are matched by their pointer value, not by object identity. An entry whose
            // deviceHandle is null does not match.
            if (notifyHandle.equals(d.deviceHandle)) {
                deviceData = d;
                break;
            }
        }

        if (deviceData == null) {
            return;
        }

        for (VolumeData vd : volumeMap.values()) {
            // == compares references; it matches because each VolumeData stores the same
            // devicePath object as the DeviceData it was built from.
            if (vd.devicePath == deviceData.devicePath) {
                for (IDeviceDetectedCallback callback : callbacks) {
                    callback.handleVolumeRemovalRequest(vd.volume);
                }
            }
        }
    }

    /**
     * Return true to stop the enumeration and make EnumDeviceInterfaces return that path; return
     * false to continue.
     */
    private interface IDeviceEnumCallback {
        boolean HandleDeviceInterface(String devicePath);
    }
}
