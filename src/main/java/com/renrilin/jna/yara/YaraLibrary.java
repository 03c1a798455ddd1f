/*
 * Declares the JNA mapping of the Yara native library, loaded once into INSTANCE, with each
 * c42_yr_* method bound to the native function of the same name. Opaque pointer types keep handles
 * apart: c42_yr_compiler_create returns a YR_COMPILER, which the add and get_rules calls take.
 * get_rules in turn yields the YR_RULES that the scan and destroy calls take.
 */
package com.renrilin.jna.yara;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * JNA bindings for the Yara native library.
 */
public interface YaraLibrary extends Library {

    public static final String JNA_LIBRARY_NAME = "yara";
    /**
     * Interface fields are implicitly static and final, so the library loads when the interface is
     * first initialised. A missing library makes that initialisation fail.
     */
    public static final YaraLibrary INSTANCE = Initializer.Initialize();

    static class Initializer {
        public static YaraLibrary Initialize() {
            String libName = YaraLibrary.JNA_LIBRARY_NAME;
            // Only 64-bit Windows looks for yara64; every other combination uses the plain library
            // name.
            if (SystemProperties.getOs() == Os.Windows && SystemProperties.isArch64bit()) {
                libName = "yara64";
            }

            // JNA builds a proxy implementing this interface that forwards each method to the
            // loaded library.
            return (YaraLibrary) Native.loadLibrary(libName, YaraLibrary.class);
        }
    }
    
    /**
     * Holds only a native address. The no-argument constructor lets JNA create instances when a
     * native call returns this type.
     */
    static class YR_COMPILER extends PointerType {
        public YR_COMPILER(Pointer address) {
            super(address);
        }

        public YR_COMPILER() {
            super();
        }
    }

    static class YR_RULES extends PointerType {
        public YR_RULES(Pointer address) {
            super(address);
        }

        public YR_RULES() {
            super();
        }
    }

    static class YR_RULE extends PointerType {
        public YR_RULE(Pointer address) {
            super(address);
        }

        public YR_RULE() {
            super();
        }
    }
    
    // Callbacks
    public static interface YR_CALLBACK_FUNC extends Callback {
        /**
         * Invoked from native code with one of YARA_CALLBACK_MESSAGE_VALUES, and answered with one
         * of YARA_CALLBACK_RETURN_VALUES. The Java callback object must stay reachable for the
         * whole scan, since JNA does not keep it alive.
         */
        int apply(int messageType, Pointer messageData, String userData);
    }
    
    public static interface YR_THROTTLE_CALLBACK_FUNC extends Callback {
        void apply();
    }
    
    // Native functions
    public int c42_yr_initialize();
    public void c42_yr_finalize_thread();
    public int c42_yr_finalize();
    /**
     * The status goes into the buffer because the return value carries the handle. The buffer
     * needs room for at least one int.
     */
    public YR_COMPILER c42_yr_compiler_create(IntBuffer errorCode);
    public void c42_yr_compiler_destroy(YR_COMPILER compiler);
    public int c42_yr_compiler_add_string(YR_COMPILER compiler, String ruleString, String namespace);
    public int c42_yr_compiler_add_file(YR_COMPILER compiler, String filePath, String namespace);
    public YR_RULES c42_yr_compiler_get_rules(YR_COMPILER compiler, IntBuffer errorCode);
    /**
     * NativeLong makes bufferSize match the width of the platform's C long. The count is the
     * number of bytes to scan from the buffer.
     */
    public int c42_yr_rules_scan_mem(YR_RULES rules, ByteBuffer buffer, NativeLong bufferSize, int flags, YR_CALLBACK_FUNC callback,
            Pointer userData, int timeout);
    public int c42_yr_rules_scan_mem_throttled(YR_RULES rules, ByteBuffer buffer, NativeLong bufferSize, int flags, YR_CALLBACK_FUNC callback,
            Pointer userData, int timeout, YR_THROTTLE_CALLBACK_FUNC throttleCallback);
    public int c42_yr_rules_scan_file(YR_RULES rules, String filename, int flags, YR_CALLBACK_FUNC callback, String namespace,
            int timeout);
    public int c42_yr_rules_scan_file_throttled(YR_RULES rules, String filename, int flags, YR_CALLBACK_FUNC callback, String namespace,
            int timeout, YR_THROTTLE_CALLBACK_FUNC throttleCallback);
    public int c42_yr_rules_destroy(YR_RULES rules);
    public String c42_yr_get_fully_qualified_rule_name(YR_RULE rule);
    
    //memory helpers
    public void c42_yr_free(Pointer ptr);
}
