package com.renrilin.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.SetupApi;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

/**
 * DEFAULT_OPTIONS chooses the ANSI or wide variants to match the w32.ascii setting, so the String
 * parameters follow that choice.
 */
public interface SetupApi2 extends SetupApi {

    /**
     * Instance of this API.
     */
    public static final SetupApi2 INSTANCE = (SetupApi2) Native.loadLibrary(
        "setupapi",
        SetupApi2.class,
        W32APIOptions.DEFAULT_OPTIONS
    );

    /**
     * This is the last error reported when SetupDiEnumDeviceInfo runs past the final index, which
     * is how enumeration loops end.
     */
    public static final int ERROR_NO_MORE_ITEMS = 259;

    public static final int SPDRP_DEVICEDESC = 0x00000000; // DeviceDesc (R/W)
    public static final int SPDRP_HARDWAREID = 0x00000001; // HardwareID (R/W)
    public static final int SPDRP_CLASSGUID = 0x00000008; // ClassGUID (R/W)
    public static final int SPDRP_MFG = 0x0000000B; // Mfg (R/W)
    public static final int SPDRP_FRIENDLYNAME = 0x0000000C; // FriendlyName (R/W)

    public static final int SPDRP_LOCATION_INFORMATION = 0x0000000D; // Location (R/W)
    public static final int SPDRP_PHYSICAL_DEVICE_OBJECT_NAME = 0x0000000E; // Physical Device Object Name (R)

    public static final int SPDRP_BUSTYPEGUID = 0x00000013; // BusTypeGUID (R)
    public static final int SPDRP_LEGACYBUSTYPE = 0x00000014; // LegacyBusType (R)
    public static final int SPDRP_ENUMERATOR_NAME = 0x00000016; // Enumerator (R)
    public static final int SPDRP_DEVTYPE = 0x00000019; // Device Type (R/W)
    public static final int SPDRP_LOCATION_PATHS = 0x00000023; // LocationPaths (R)


    // This aggregate is the class of all storage volume devices, which provides an abstraction for file system volumes.
    // Drivers that expose file system volumes export this device interface
    // to allow applications and system components to detect the presence of mounted file systems.
    public static final Guid.GUID GUID_DEVINTERFACE_VOLUME = new Guid.GUID("53F5630D-B6BF-11D0-94F2-00A0C91EFB8B");

    // Device interface class for disk devices.
    public static final Guid.GUID GUID_DEVINTERFACE_DISK = new Guid.GUID("53F56307-B6BF-11D0-94F2-00A0C91EFB8B");


    /**
     * The returned handle owns a device info set and should be destroyed by the caller.
     */
    public WinNT.HANDLE SetupDiCreateDeviceInfoList(
        Guid.GUID ClassGuid,
        WinNT.HANDLE hwndParent
    );

    public boolean SetupDiOpenDeviceInfo(
        WinNT.HANDLE DeviceInfoSet,
        String DeviceInstanceId,
        WinNT.HANDLE hwndParent,
        int OpenFlags, // DIOD_INHERIT_CLASSDRVS and DIOD_CANCEL_REMOVE
        SP_DEVINFO_DATA DeviceInfoData
    );

    public boolean SetupDiOpenDeviceInterface(
        WinNT.HANDLE DeviceInfoSet,
        String DeviceInterfaceId,
        int OpenFlags,
        SP_DEVICE_INTERFACE_DATA DeviceInterfaceData
    );

    public boolean SetupDiEnumDeviceInfo(
            WinNT.HANDLE deviceInfoSet,
            int memberIndex,
            SP_DEVINFO_DATA deviceInfoData
    );

    /**
     * deviceInstanceIdSize is the size of the buffer at deviceInstanceId; requiredSize reports how
     * large it needs to be.
     */
    public boolean SetupDiGetDeviceInstanceId(
            WinNT.HANDLE deviceInfoSet,
            SP_DEVINFO_DATA deviceInfoData,
            Pointer deviceInstanceId,
            int deviceInstanceIdSize,
            IntByReference requiredSize
    );

    /**
     * The structure is variable-length, and cbSize must hold the fixed header size, not the full
     * buffer size.
     */
    public class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure {

        public int cbSize;
        /**
         * This single-element array only gives the field a valid layout until the constructor
         * resizes it.
         */
        public char[] devicePath = new char[1]; // dummy array size

        public SP_DEVICE_INTERFACE_DETAIL_DATA(Pointer allocator, int memorySize) {
            // No padding is the default, which gives the 32-bit size of 6 (4 bytes plus one char).
            // On 64-bit, MSVC alignment makes size() return 8.
            super(allocator, ALIGN_NONE);
            if (is64Bit())
                setAlignType(Structure.ALIGN_MSVC);
            // size() is taken while devicePath still has one element, so cbSize is the header size
            // that the API expects.
            cbSize = size();

            // Fills the rest of the buffer with UTF-16 chars. For example, a 100-byte buffer gives
            // (100-4)/2 = 48 chars.
            devicePath = new char[(memorySize - 4) / (2)];
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList("cbSize", "devicePath");
        }

        public boolean is64Bit() {
            // This reads a JVM-specific property, and the code assumes it is present.
            String model = System.getProperty("sun.arch.data.model");
            return model.equals("64");
        }
    }
}
