/*
 * Binds Java to the CoreFoundation framework through JNA and wraps its object references so they
 * can be turned into Java strings and maps. convertCFPointerToString looks up an object's runtime
 * type ID and hands it to the matching wrapper's toString, while CFDictionaryRef.toHashMap uses it
 * on every key and value and flattens nested dictionaries into one map. Every CF object made by a
 * Create or Copy call here is passed to CFRelease once its contents have been copied into Java.
 */
package com.renrilin.jna.mac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface CoreFoundationLibrary extends Library {
    static final Logger log = LoggerFactory.getLogger(CoreFoundationLibrary.class);
    static final String JNA_LIBRARY_NAME = "CoreFoundation";
    /**
     * Loaded once, when the interface is initialized; every helper below calls through this
     * instance, so if the framework cannot be loaded none of them work.
     */
    final static CoreFoundationLibrary INSTANCE = (CoreFoundationLibrary) Native.loadLibrary(
            CoreFoundationLibrary.JNA_LIBRARY_NAME, CoreFoundationLibrary.class);

    // Type IDs
    // =================================
    NativeLong CFGetTypeID(Pointer cf);

    /**
     * Each type ID getter is compared with CFGetTypeID of an object in the isCF helpers; both
     * sides are compared as long values because NativeLong's width depends on the platform.
     */
    NativeLong CFBooleanGetTypeID();

    NativeLong CFDictionaryGetTypeID();

    NativeLong CFNumberGetTypeID();

    NativeLong CFStringGetTypeID();

    NativeLong CFUUIDGetTypeID();

    NativeLong CFURLGetTypeID();

    // Misc
    // =================================
    Pointer CFCopyDescription(Pointer cf);

    /**
     * Under CoreFoundation's Create/Copy rule, objects returned by Create or Copy calls belong to
     * the caller and must be passed to CFRelease exactly once; Get calls return objects the caller
     * does not own.
     */
    Pointer CFRetain(Pointer cf);

    void CFRelease(Pointer cf);

    // CFBoolean
    // =================================
    byte CFBooleanGetValue(CFBooleanRef booleanRef);

    // CFDictionaryRef
    // =================================
    CFDictionaryRef CFDictionaryCreate(Pointer allocator, Pointer[] keys, Pointer[] values, NativeLong length,
            Pointer keyCallBacks, Pointer valueCallBacks);

    /**
     * The count sets the size of the two arrays passed to CFDictionaryGetKeysAndValues.
     */
    NativeLong CFDictionaryGetCount(CFDictionaryRef dictRef);

    /**
     * Both arrays need at least CFDictionaryGetCount slots; native code fills them in place, and
     * keys[i] pairs with values[i].
     */
    void CFDictionaryGetKeysAndValues(CFDictionaryRef dictRef, Pointer[] keysPtr, Pointer[] valuesPtr);

    /**
     * Get rule: the caller does not own the returned value, so get() does not release it.
     */
    Pointer CFDictionaryGetValue(CFDictionaryRef dictRef, CFStringRef key);

    // CFMutableDictionaryRef
    // =================================
    CFMutableDictionaryRef CFDictionaryCreateMutable(Pointer allocator, NativeLong capacity, Pointer keyCallBacks,
            Pointer valueCallBacks);

    // CFStringRef
    // =================================
    CFStringRef CFStringCreateWithCharacters(Void allocator, char[] chars, int len);

    /**
     * Copies range.len UTF-16 code units into buffer, which must hold 2 bytes per unit.
     */
    void CFStringGetCharacters(CFStringRef theString, CFRange.ByValue range, Pointer buffer);

    Pointer CFStringGetCharactersPtr(CFStringRef theString);

    /**
     * The length is counted in UTF-16 code units, not bytes.
     */
    int CFStringGetLength(CFStringRef theString);

    /**
     * The extra arguments go to native code as C varargs; the "%@" specifier prints a CF object's
     * description.
     */
    CFStringRef CFStringCreateWithFormat(Pointer allocator, Pointer formatOptions, CFStringRef formatString, Object...args);

    // CFURLRef
    // =================================
    CFStringRef CFURLGetString(CFURLRef anURL);

    /**
     * A Copy call, so the caller owns the result; toPathString releases it.
     */
    CFStringRef CFURLCopyPath(CFURLRef anURL);

    // CFUUIDRef
    // =================================
    CFStringRef CFUUIDCreateString(Pointer allocator, CFUUIDRef uuid);

    // Classes
    // =================================
    public static class CFTypeRef extends PointerType {
        public CFTypeRef(Pointer address) {
            super(address);
        }

        public CFTypeRef() {
            super();
        }

        /**
         * A null reference yields false before CFGetTypeID is called. The other isCF helpers
         * follow the same pattern, each with its own type ID.
         */
        public static boolean isCFBooleanRef(Pointer ref) {
            if (ref == null)
                return false;
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            return cfl.CFBooleanGetTypeID().longValue() == cfl.CFGetTypeID(ref).longValue();
        }

        public static boolean isCFDictionaryRef(Pointer ref) {
            if (ref == null)
                return false;
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            return cfl.CFDictionaryGetTypeID().longValue() == cfl.CFGetTypeID(ref).longValue();
        }

        public static boolean isCFNumberRef(Pointer ref) {
            if (ref == null)
                return false;
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            return cfl.CFNumberGetTypeID().longValue() == cfl.CFGetTypeID(ref).longValue();
        }

        public static boolean isCFStringRef(Pointer ref) {
            if (ref == null)
                return false;
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            return cfl.CFStringGetTypeID().longValue() == cfl.CFGetTypeID(ref).longValue();
        }

        public static boolean isCFUUIDRef(Pointer ref) {
            if (ref == null)
                return false;
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            return cfl.CFUUIDGetTypeID().longValue() == cfl.CFGetTypeID(ref).longValue();
        }

        public static boolean isCFURLRef(Pointer ref) {
            if (ref == null)
                return false;
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            return cfl.CFURLGetTypeID().longValue() == cfl.CFGetTypeID(ref).longValue();
        }

        /**
         * Convenience method that takes a CFType object and attempts to resolve it to a Java type, then returns it as a
         * String, or null if the type is not supported.
         */
        public static String convertCFPointerToString(Pointer ptr) {
            // Null input returns null without any native call.
            if (ptr == null)
                return null;
            String result = null;
            // Each test costs two native calls and the first match wins. Dictionaries are not
            // handled here, so they fall through to the warning and return null; toHashMap checks
            // for dictionaries before it calls this on a value.
            if (CFTypeRef.isCFBooleanRef(ptr)) {
                result = new CoreFoundationLibrary.CFBooleanRef(ptr).toString();
            } else if (CFTypeRef.isCFNumberRef(ptr)) {
                result = new CoreFoundationLibrary.CFNumberRef(ptr).toString();
            } else if (CFTypeRef.isCFStringRef(ptr)) {
                result = new CoreFoundationLibrary.CFStringRef(ptr).toString();
            } else if (CFTypeRef.isCFUUIDRef(ptr)) {
                result = new CoreFoundationLibrary.CFUUIDRef(ptr).toString();
            } else if (CFTypeRef.isCFURLRef(ptr)) {
                // URLs become a decoded filesystem path, not the full URL string.
                result = new CoreFoundationLibrary.CFURLRef(ptr).toPathString();
            } else {
                // Logs the numeric type ID of the unsupported object; the result stays null.
                log.warn(String.format("No matching type for type (%d)",
                        CoreFoundationLibrary.INSTANCE.CFGetTypeID(ptr).longValue()));
            }
            return result;
        }
    }

    /**
     * Java mirror of the native CFRange struct. JNA lays out its fields in the order getFieldOrder
     * gives.
     */
    public static class CFRange extends Structure {
        public long loc;
        public long len;

        public static class ByReference extends CFRange implements Structure.ByReference {
            public ByReference() {
            }

            /**
             * Maps onto the memory of the given struct at offset 0 rather than copying it, and
             * reads its current values.
             */
            public ByReference(CFRange struct) {
                super(struct.getPointer(), 0);
            }
        }

        public static class ByValue extends CFRange implements Structure.ByValue {
            public ByValue() {
            }

            public ByValue(CFRange struct) {
                super(struct.getPointer(), 0);
            }
        }

        public CFRange() {
            super();
        }

        /**
         * useMemory points this struct at existing native memory, and read() then copies the
         * native values into loc and len.
         */
        public CFRange(Pointer pointer, int arrayIndex) {
            useMemory(pointer, arrayIndex);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            // This order must match the native struct layout, location first.
            return Arrays.asList("loc", "len");
        }
    }

    public static class CFBooleanRef extends PointerType {
        public CFBooleanRef(Pointer address) {
            super(address);
        }

        public CFBooleanRef() {
            super();
        }

        /**
         * A native boolean comes back as a byte, and any nonzero value counts as true.
         */
        public Boolean toBoolean() {
            Byte b = new Byte(CoreFoundationLibrary.INSTANCE.CFBooleanGetValue(this));
            boolean boolValue = (b.intValue() != 0);
            Boolean value = new Boolean(boolValue);
            return value;
        }

        public String toString() {
            return toBoolean().toString();
        }
    }

    public static class CFDictionaryRef extends PointerType {
        public CFDictionaryRef(Pointer address) {
            super(address);
        }

        public CFDictionaryRef() {
            super();
        }

        /**
         * Flattens the dictionary into String keys and values. For example {"a": {"b": 1}, "c":
         * "x"} becomes {"a_b": "1", "c": "x"}.
         */
        public HashMap<String, String> toHashMap() {
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            NativeLong count = cfl.CFDictionaryGetCount(this);
            Pointer[] keys = new Pointer[count.intValue()];
            Pointer[] values = new Pointer[count.intValue()];
            // Native code fills the two pre-sized arrays in matching order.
            cfl.CFDictionaryGetKeysAndValues(this, keys, values);
            HashMap<String, String> map = new HashMap<String, String>(count.intValue());
            for (int i = 0; i < keys.length; i++) {
                String key = CoreFoundationLibrary.CFTypeRef.convertCFPointerToString(keys[i]);
                // Recursively add all values of any sub dictionaries to the current map
                if (CoreFoundationLibrary.CFTypeRef.isCFDictionaryRef(values[i])) {
                    // Deeper nesting chains the prefixes, so three levels give keys like "a_b_c".
                    HashMap<String, String> subMap = new CoreFoundationLibrary.CFDictionaryRef(values[i]).toHashMap();
                    for (Map.Entry<String, String> entry : subMap.entrySet()) {
                        String subKey = entry.getKey();
                        // Only map entries with non-null keys
                        if (subKey != null) {
                            // Prefix subKey with current key (if possible)
                            if (key != null) {
                                // A prefixed key can clash with a plain key of the same text;
                                // HashMap.put keeps whichever is stored last.
                                subKey = key + "_" + subKey;
                            }
                            map.put(subKey, entry.getValue());
                        }
                    }
                } else {
                    String value = CoreFoundationLibrary.CFTypeRef.convertCFPointerToString(values[i]);
                    // An entry whose key cannot be converted is logged and dropped, whatever its
                    // value.
                    if (key == null && value == null) {
                        CoreFoundationLibrary.log.warn("Failed to resolve both key and value");
                    } else if (key == null) {
                        CoreFoundationLibrary.log.warn(String.format("Failed to resolve key for value (%s)", value));
                    } else {
                        if (value == null) {
                            CoreFoundationLibrary.log.warn(String.format("Failed to resolve value for key (%s)", key));
                        }
                        // A null value is still stored, so containsKey reports true for that key.
                        map.put(key, value);
                    }
                }
            }
            return map;
        }

        public Pointer get(String key) {
            if (key == null)
                return null;

            // A temporary CF string serves as the lookup key and is released right after the
            // lookup; the returned value is not retained.
            CFStringRef cfKey = CFStringRef.CFSTR(key);
            Pointer value = CoreFoundationLibrary.INSTANCE.CFDictionaryGetValue(this, cfKey);
            CoreFoundationLibrary.INSTANCE.CFRelease(cfKey.getPointer());
            return value;
        }

        public String getStringForKey(String key) {
            // Returns null for a null key, a missing key, or a value type that
            // convertCFPointerToString does not support.
            return CFTypeRef.convertCFPointerToString(this.get(key));
        }
    }

    public static class CFMutableDictionaryRef extends PointerType {
        public CFMutableDictionaryRef(Pointer address) {
            super(address);
        }

        public CFMutableDictionaryRef() {
            super();
        }
    }

    public static class CFNumberRef extends PointerType {
        public CFNumberRef(Pointer address) {
            super(address);
        }

        public CFNumberRef() {
            super();
        }

        /**
         * Formats the number with "%@", which prints its description (for example "42"). Both CF
         * strings are created here, so both are released once the Java string has been built.
         */
        public String toString() {
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            CFStringRef cfFormatString = CFStringRef.CFSTR("%@");
            // JNA passes this PointerType as a raw pointer in the varargs slot.
            CFStringRef cfString = cfl.CFStringCreateWithFormat(null, null, cfFormatString, this);
            String string = cfString.toString();
            cfl.CFRelease(cfFormatString.getPointer());
            cfl.CFRelease(cfString.getPointer());
            return string;
        }
    }

    /**
     * Extends PointerByReference rather than PointerType; setPointer makes the wrapper hold an
     * existing CFStringRef address, and getPointer returns that address for CFRelease.
     */
    public static class CFStringRef extends PointerByReference {
        public CFStringRef() {
        };

        public CFStringRef(Pointer pointer) {
            setPointer(pointer);
        }

        /**
         * Creates a new CF string from the Java string's UTF-16 chars with the default (null)
         * allocator. The caller owns it and must CFRelease it. A null str throws
         * NullPointerException.
         */
        public static CFStringRef CFSTR(String str) {
            char[] chars = str.toCharArray();
            return CoreFoundationLibrary.INSTANCE.CFStringCreateWithCharacters(null, chars, chars.length);
        }

        public String toString() {
            int len = CoreFoundationLibrary.INSTANCE.CFStringGetLength(this);
            // Empty strings return "" and skip the buffer allocation and native copy.
            if (len < 1) {
                return "";
            }
            // Two bytes per code unit, so a 5-unit string needs a 10-byte buffer, which is decoded
            // as UTF-16LE.
            Memory m = new Memory(len * 2);
            CFRange.ByValue range = new CFRange.ByValue();
            range.len = len;
            range.loc = 0;
            CoreFoundationLibrary.INSTANCE.CFStringGetCharacters(this, range, m);
            return new String(m.getByteArray(0, (int) m.size()), StandardCharsets.UTF_16LE);
        }
    }

    public static class CFURLRef extends PointerType {
        public CFURLRef(Pointer address) {
            super(address);
        }

        public CFURLRef() {
            super();
        }

        public String toString() {
            // CFURLGetString follows the Get rule, so nothing is released here.
            return CoreFoundationLibrary.INSTANCE.CFURLGetString(this).toString();
        }

        public String toPathString() {
            CFStringRef str = CoreFoundationLibrary.INSTANCE.CFURLCopyPath(this);
            String path = str.toString();
            CoreFoundationLibrary.INSTANCE.CFRelease(str.getPointer());
            try {
                // '+' is first escaped to %2B because URLDecoder would turn it into a space; for
                // example "/a+b%20c" decodes to "/a+b c".
                path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch does not run in practice.
                return null;
            }
            return path;
        }
    }

    public static class CFUUIDRef extends PointerType {
        public CFUUIDRef(Pointer address) {
            super(address);
        }

        public CFUUIDRef() {
            super();
        }

        public String toString() {
            return toUUID().toString();
        }

        public UUID toUUID() {
            CoreFoundationLibrary cfl = CoreFoundationLibrary.INSTANCE;
            // The created string is parsed into a java.util.UUID and then released;
            // UUID.fromString throws IllegalArgumentException if the text is not in UUID form.
            CFStringRef cfString = cfl.CFUUIDCreateString(null, this);
            UUID uuid = UUID.fromString(cfString.toString());
            cfl.CFRelease(cfString.getPointer());
            return uuid;
        }
    }

}
