/*
 * Declares the IOKit calls that find a registry service by name and read its properties, with
 * plain int values standing for the port and object handles.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.PointerByReference;

/**
 * Wrapper class for IOKit framework defined in IOKitLib.h of Mac OS X.
 */
public interface IOKitLibrary extends Library {
    public static final int kIOMasterPortDefault = 0;
    public static final int DISPATCH_QUEUE_SERIAL = 0;

    public static final IOKitLibrary INSTANCE = (IOKitLibrary) Native.loadLibrary("IOKit",
            IOKitLibrary.class);
    public DispatchQueue dispatch_queue_create(String label, int attr);

    public static class DispatchQueue extends PointerType {
        public DispatchQueue(Pointer address) { super(address); }
        public DispatchQueue() { }
    }

    /**
     * Pass kIOMasterPortDefault as masterPort; a result of 0 means no service matched.
     */
    public int IOServiceGetMatchingService(int masterPort, CoreFoundationLibrary.CFDictionaryRef matching);
    public CoreFoundationLibrary.CFDictionaryRef IOServiceNameMatching(String name);
    /**
     * On a zero return, properties points to a newly created dictionary that the caller must
     * release; entry is the handle from IOServiceGetMatchingService, which is later freed with
     * IOObjectRelease.
     */
    public int IORegistryEntryCreateCFProperties(int entry, PointerByReference properties, Pointer allocator, int options);
    public int IOIteratorNext(int iterator);
    public int IOObjectRelease(int object);

}
