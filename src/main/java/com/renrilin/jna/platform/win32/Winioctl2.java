/*
 * Supplies the IOCTL codes, bus type values and JNA structures needed to ask a Windows storage
 * device for its descriptor and its length. STORAGE_PROPERTY_QUERY is the input buffer,
 * STORAGE_DESCRIPTOR_HEADER and STORAGE_DEVICE_DESCRIPTOR read the output, and
 * GET_LENGTH_INFORMATION holds the disk size. Each structure has a Pointer constructor that reads
 * native memory into its fields at once, plus a ByReference subclass for passing it as a pointer.
 */
package com.renrilin.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winioctl;

import java.util.Arrays;
import java.util.List;

public interface Winioctl2 extends Winioctl {
    public static final int IOCTL_STORAGE_QUERY_PROPERTY = 0x002D1400;
    public static final int IOCTL_DISK_GET_LENGTH_INFO = 0x0007405c;

    /**
     * Values compared against STORAGE_DEVICE_DESCRIPTOR.BusType to tell how a device is attached.
     */
    public static final int BusTypeScsi = 0x1;
    public static final int BusType1394 = 0x4;
    public static final int BusTypeUsb = 0x7;
    public static final int BusTypeSata = 0xB;
    public static final int BusTypeSd = 0xC;
    public static final int BusTypeMmc = 0xD;

    public static class STORAGE_PROPERTY_QUERY extends Structure {
        public int PropertyId;
        public int QueryType;
        /**
         * One-byte placeholder for a variable-length trailing array, so the mapped size covers
         * only its first byte.
         */
        public byte[] AdditionalParameters = new byte[1];

        public static class ByReference extends STORAGE_PROPERTY_QUERY implements Structure.ByReference {
            public ByReference() { }
            public ByReference(Pointer memory) { super(memory); }
        }

        public STORAGE_PROPERTY_QUERY() {
            super();
        }

        /**
         * Calls read() right after binding to memory so the fields show what native code wrote;
         * the ByReference Pointer constructor reaches this path too.
         */
        public STORAGE_PROPERTY_QUERY(Pointer memory) {
            super(memory);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("PropertyId", "QueryType", "AdditionalParameters");
        }
    }


    public static class STORAGE_DEVICE_DESCRIPTOR extends Structure {
        public int Version;
        public int Size;
        public byte DeviceType;
        public byte DeviceTypeModifier;
        public byte RemovableMedia;
        public byte CommandQueueing;
        /**
         * These offsets point to strings stored after the fixed fields, so reading one needs the
         * structure's native pointer plus the offset, not these Java fields.
         */
        public int VendorIdOffset;
        public int ProductIdOffset;
        public int ProductRevisionOffset;
        public int SerialNumberOffset;
        public int BusType;
        public int RawPropertiesLength;
        /**
         * Only one byte is mapped here; the remaining RawPropertiesLength bytes must be read from
         * native memory past this structure.
         */
        public byte[] RawDeviceProperties = new byte[1];

        public static class ByReference extends STORAGE_DEVICE_DESCRIPTOR implements Structure.ByReference {
            public ByReference() { }
            public ByReference(Pointer memory) { super(memory); }
        }

        public STORAGE_DEVICE_DESCRIPTOR() {
                // ALIGN_NONE packs the fields with no padding: 4+4+1+1+1+1 bytes, then six 4-byte
                // ints, then the one-byte array, giving a size of 37.
                super(ALIGN_NONE);
        }

        public STORAGE_DEVICE_DESCRIPTOR(Pointer memory) {
            super(memory, ALIGN_NONE);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Version", "Size", "DeviceType", "DeviceTypeModifier",
                    "RemovableMedia", "CommandQueueing", "VendorIdOffset", "ProductIdOffset",
                    "ProductRevisionOffset", "SerialNumberOffset", "BusType", "RawPropertiesLength", "RawDeviceProperties");
        }
    }

    public static class STORAGE_DESCRIPTOR_HEADER extends Structure {
        public int Version;
        /**
         * Size reports the byte size of the full descriptor, so a query into this small header can
         * size the buffer for a second, full query.
         */
        public int Size;

        public static class ByReference extends STORAGE_DESCRIPTOR_HEADER implements Structure.ByReference {
            public ByReference() {
            }

            public ByReference(Pointer memory) {
                super(memory);
            }
        }

        public STORAGE_DESCRIPTOR_HEADER() {
            super();
        }

        public STORAGE_DESCRIPTOR_HEADER(Pointer memory) {
            super(memory);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Version", "Size");
        }
    }

    public static class GET_LENGTH_INFORMATION extends Structure {
        /**
         * LARGE_INTEGER holds a signed 64-bit byte count.
         */
        public WinNT.LARGE_INTEGER Length;

        public static class ByReference extends GET_LENGTH_INFORMATION implements Structure.ByReference {
            public ByReference() {
            }

            public ByReference(Pointer memory) {
                super(memory);
            }
        }

        public GET_LENGTH_INFORMATION() {
            super();
        }

        public GET_LENGTH_INFORMATION(Pointer memory) {
            super(memory);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Length");
        }
    }
}
