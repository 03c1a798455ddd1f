/*
 * Binds the LevelDB C API into Java through JNA direct mapping: each static native method maps to
 * the C function of the same name in a library registered when the class loads. Opaque LevelDB
 * handles are typed as PointerType subclasses so that a database, an iterator and an options
 * object cannot be passed in place of one another. size_t and size_t_ptr follow the platform's
 * native word size for lengths. Errors come back through a PointerByReference that the C side
 * fills with an error string when a call fails. Callback interfaces let Java code act as a custom
 * comparator.
 */
package com.renrilin.jna.leveldb;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Callback;
import com.sun.jna.IntegerType;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public class LevelDBJNA {
    private static final Logger log = LoggerFactory.getLogger(LevelDBJNA.class);

    static {
    	// jna.encoding has to be set before Native.register, because JNA uses it to convert String
    	// arguments such as database names into native bytes.
    	if(SystemProperties.getOs() == Os.Windows) {
            // Make sure UTF8 chars work on windows.
            SystemProperties.setProperty("jna.encoding", "utf8");
    	}
        // The library name is chosen by JVM architecture, so a 64-bit JVM looks for leveldb64 and
        // a 32-bit JVM looks for leveldb. If neither is found, registration fails and the class
        // cannot be initialised.
        final String libName = SystemProperties.isArch64bit() ? "leveldb64" : "leveldb";
        Native.register(libName);
        // Calling the version functions here also confirms that binding succeeded, since this is
        // the first native call made after registration.
        log.info("LevelDB version {}.{} loaded", leveldb_major_version(), leveldb_minor_version());
    }

    /**
     * Values for leveldb_options_set_compression: 0 turns block compression off and 1 selects
     * Snappy.
     */
    public static final int leveldb_no_compression = 0;
    public static final int leveldb_snappy_compression = 1;

    // This class cannot be instantiated
    private LevelDBJNA() {
    }

    /**
     * Returns a handle to the opened database. On failure, errptr receives a C string that must be
     * freed with leveldb_free. String names are converted using jna.encoding.
     */
    public static native leveldb_t leveldb_open(
        leveldb_options_t options,
        String name,
        PointerByReference errptr);
    
    public static native void leveldb_close(
        leveldb_t db);
    
    /**
     * Key and value lengths are passed separately from the arrays, so a length shorter than the
     * array writes only a prefix of it.
     */
    public static native void leveldb_put(
        leveldb_t db,
        leveldb_writeoptions_t options,
        byte[] key, size_t keylen,
        byte[] val, size_t vallen,
        PointerByReference errptr);
    
    public static native void leveldb_delete(
        leveldb_t db,
        leveldb_writeoptions_t options,
        byte[] key, size_t keylen,
        PointerByReference errptr);
    
    public static native void leveldb_write(
        leveldb_t db,
        leveldb_writeoptions_t options,
        leveldb_writebatch_t batch,
        PointerByReference errptr);
    
    /**
     * Returns a C-allocated copy of the value, with its length written into vallen. A missing key
     * yields a null pointer. A non-null result belongs to the caller and must be released with
     * leveldb_free.
     */
    public static native Pointer leveldb_get(
        leveldb_t db,
        leveldb_readoptions_t options,
        byte[] key, size_t keylen,
        size_t_ptr vallen,
        PointerByReference errptr);
    
    /**
     * num_ranges says how many start/limit key pairs are read from the key and length arguments.
     * One estimated size for each range is written through sizes.
     */
    public static native void leveldb_approximate_sizes(
        leveldb_t db,
        int num_ranges,
        PointerByReference range_start_key, size_t_ptr range_start_key_len,
        PointerByReference range_limit_key, size_t_ptr range_limit_key_len,
        LongByReference sizes);
    
    public static native leveldb_iterator_t leveldb_create_iterator(
        leveldb_t db,
        leveldb_readoptions_t options);
    
    /**
     * In LevelDB, a null start key means the beginning of the key space and a null limit key means
     * the end of the key space.
     */
    public static native void leveldb_compact_range(
        leveldb_t db,
        byte[] start_key, size_t start_key_len,
        byte[] limit_key, size_t limit_key_len);
    
    public static native void leveldb_destroy_db(
        leveldb_options_t options,
        String name,
        PointerByReference errptr);
    
    public static native void leveldb_repair_db(
        leveldb_options_t options,
        String name,
        PointerByReference errptr);

    /* Iterator */
    public static native void leveldb_iter_destroy(
        leveldb_iterator_t iter);
    
    /**
     * Returns a C boolean as a byte: any nonzero value means the iterator is positioned on an
     * entry.
     */
    public static native byte leveldb_iter_valid(
        leveldb_iterator_t iter);
    
    public static native void leveldb_iter_seek_to_first(
        leveldb_iterator_t iter);
    
    public static native void leveldb_iter_seek_to_last(
        leveldb_iterator_t iter);
    
    public static native void leveldb_iter_seek(
        leveldb_iterator_t iter,
        byte[] k,
        size_t klen);
    
    public static native void leveldb_iter_next(
        leveldb_iterator_t iter);
    
    public static native void leveldb_iter_prev(
        leveldb_iterator_t iter);
    
    /**
     * The returned pointer is not a copy: it refers to memory owned by the iterator and is valid
     * only until the iterator moves or is destroyed, so it must not be passed to leveldb_free. Its
     * length is written into klen.
     */
    public static native Pointer leveldb_iter_key(
        leveldb_iterator_t iter,
        size_t_ptr klen);
    
    public static native Pointer leveldb_iter_value(
        leveldb_iterator_t iter,
        size_t_ptr vlen);
    
    /**
     * Reports any error the iterator hit during its moves through errptr, in the same way as the
     * other error-returning calls.
     */
    public static native void leveldb_iter_get_error(
        leveldb_iterator_t iter,
        PointerByReference errptr);

    /* Write Batches */
    public static native leveldb_writebatch_t leveldb_writebatch_create();
    
    public static native void leveldb_writebatch_destroy(
        leveldb_writebatch_t batch);
    
    public static native void leveldb_writebatch_clear(
        leveldb_writebatch_t batch);
    
    /**
     * Records the put in the batch only; nothing reaches the database until leveldb_write is
     * called with this batch.
     */
    public static native void leveldb_writebatch_put(
        leveldb_writebatch_t batch,
        byte[] key, size_t klen,
        byte[] val, size_t vlen);
    
    /* Options */
    public static native leveldb_options_t leveldb_options_create();
    
    public static native void leveldb_options_destroy(
        leveldb_options_t options);
    
    /**
     * LevelDB boolean options take a byte, where 0 means false and 1 means true.
     */
    public static native void leveldb_options_set_create_if_missing(
        leveldb_options_t options,
        byte b);
    
    public static native void leveldb_options_set_paranoid_checks(
        leveldb_options_t options,
        byte b);
    
    public static native void leveldb_options_set_comparator(
        leveldb_options_t options,
        leveldb_comparator_t compsrc);
    
    public static native void leveldb_options_set_filter_policy(
        leveldb_options_t options,
        leveldb_filterpolicy_t compsrc);
    
    /**
     * Sizes are passed as size_t so that they follow the platform word width. For example, new
     * size_t(4 << 20) asks for a 4 MiB write buffer.
     */
    public static native void leveldb_options_set_write_buffer_size(
        leveldb_options_t options,
        size_t writeBufferSize);
    
    public static native void leveldb_options_set_max_open_files(
        leveldb_options_t options,
        int maxOpenFiles);
    
    public static native void leveldb_options_set_block_size(
        leveldb_options_t options,
        size_t blockSize);
    
    public static native void leveldb_options_set_compression(
        leveldb_options_t options,
        int compType);
    
    public static native void leveldb_options_set_cache(
        leveldb_options_t options,
        leveldb_cache_t cache);

    /* Comparator */
    public static native leveldb_comparator_t leveldb_comparator_create(
        Pointer state,
        leveldb_comparator_destructor_fn destructor,
        leveldb_comparator_compare_fn compare,
        leveldb_comparator_name_fn name);
    
    public static native void leveldb_comparator_destroy(
        leveldb_comparator_t comparator);

    /* Cache */
    public static native leveldb_cache_t leveldb_cache_create_lru(
        size_t capacity);
    
    public static native void leveldb_cache_destroy(
        leveldb_cache_t cache);

    /* Filter policies */
    public static native leveldb_filterpolicy_t leveldb_filterpolicy_create_bloom(
        int bitsPerKey);

    /* Write options */
    public static native leveldb_writeoptions_t leveldb_writeoptions_create();
    
    public static native void leveldb_writeoptions_destroy(
        leveldb_writeoptions_t options);
    
    /**
     * A nonzero byte makes every write that uses these options sync to disk before returning.
     */
    public static native void leveldb_writeoptions_set_sync(
        leveldb_writeoptions_t options,
        byte b);

    /* Read options */
    public static native leveldb_readoptions_t leveldb_readoptions_create();
    
    public static native void leveldb_readoptions_destroy(
        leveldb_readoptions_t options);
    
    public static native void leveldb_readoptions_set_verify_checksums(
        leveldb_readoptions_t options,
        byte b);

    /**
     * Releases memory that LevelDB allocated and handed back, namely error strings and values
     * returned by leveldb_get.
     */
    public static native void leveldb_free(
        Pointer p);
    
    public static native int leveldb_major_version();
    
    public static native int leveldb_minor_version();

    // //////////////////////////////////////////////////////////////////////////////////
    // Start of types
    // //////////////////////////////////////////////////////////////////////////////////

    /* Opaque Types */
    public static class leveldb_t extends PointerType {
        /**
         * JNA needs this public no-argument constructor in order to build the handle object when a
         * native call returns this type.
         */
        public leveldb_t() {
        }

        public leveldb_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_iterator_t extends PointerType {
        public leveldb_iterator_t() {
        }

        public leveldb_iterator_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_options_t extends PointerType {
        public leveldb_options_t() {
        }

        public leveldb_options_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_writebatch_t extends PointerType {
        public leveldb_writebatch_t() {
        }

        public leveldb_writebatch_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_writeoptions_t extends PointerType {
        public leveldb_writeoptions_t() {
        }

        public leveldb_writeoptions_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_readoptions_t extends PointerType {
        public leveldb_readoptions_t() {
        }

        public leveldb_readoptions_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_filterpolicy_t extends PointerType {
        public leveldb_filterpolicy_t() {
        }

        public leveldb_filterpolicy_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_comparator_t extends PointerType {
        public leveldb_comparator_t() {
        }

        public leveldb_comparator_t(final Pointer address) {
            super(address);
        }
    }

    public static class leveldb_cache_t extends PointerType {
        public leveldb_cache_t() {
        }

        public leveldb_cache_t(final Pointer address) {
            super(address);
        }
    }

    /* Types */
    public static class size_t extends IntegerType {
        /**
         * The width is fixed by Native.SIZE_T_SIZE, so it is 4 bytes on a 32-bit platform and 8
         * bytes on a 64-bit platform.
         */
        private static final long serialVersionUID = 7508901660616849913L;

        public size_t() {
            this(0);
        }

        public size_t(final long value) {
            super(Native.SIZE_T_SIZE, value);
        }
    }

    /**
     * Allocates a single native size_t slot whose address is passed to C, which writes a length
     * into it. Java then reads the length back with getValue.
     */
    public static class size_t_ptr extends ByReference {
        public size_t_ptr() {
            super(Native.SIZE_T_SIZE);
        }

        public size_t_ptr(final int val) {
            super(Native.SIZE_T_SIZE);
            setValue(val);
        }

        /**
         * The slot is read at the platform width. With 8-byte size_t, a stored 300 comes back
         * through getLong as new size_t(300).
         */
        public size_t getValue() {
            if (Native.SIZE_T_SIZE == 4) {
                return new size_t(getPointer().getInt(0));
            } else if (Native.SIZE_T_SIZE == 8) {
                return new size_t(getPointer().getLong(0));
            } else {
                throw new RuntimeException("Expected size_t to be 4 or 8 bytes. It was: " + Native.SIZE_T_SIZE);
            }
        }

        /**
         * Only an int can be stored. On 8-byte platforms it is widened to long before being
         * written, so setValue(5) fills all eight bytes with the value 5.
         */
        public void setValue(final int val) {
            if (Native.SIZE_T_SIZE == 4) {
                getPointer().setInt(0, val);
            } else if (Native.SIZE_T_SIZE == 8) {
                getPointer().setLong(0, val);
            } else {
                throw new RuntimeException("Expected size_t to be 4 or 8 bytes. It was: " + Native.SIZE_T_SIZE);
            }
        }
    }

    public interface leveldb_comparator_destructor_fn extends Callback {
        void callback(Pointer state);
    }

    public interface leveldb_comparator_compare_fn extends Callback {
        /**
         * Must return a negative, zero or positive int for a below, equal to or above b, where a
         * and b are raw key bytes whose lengths are given by alen and blen.
         */
        int callback(Pointer arg, Pointer a, size_t alen, Pointer b, size_t blen);
    }

    /**
     * Returns the comparator's name.
     */
    public interface leveldb_comparator_name_fn extends Callback {
        String callback(Pointer arg);
    }
}
