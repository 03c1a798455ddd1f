/*
 * Groups the integer codes that cross the boundary to the Yara native library into four nested
 * interfaces: error codes, callback message types, callback return values and scan flags. The
 * values have to match the native library's numbering, because they are compared with ints passed
 * through JNA unchanged.
 */
package com.renrilin.jna.yara;

public class YaraConstants {
    /**
     * Status codes returned by the native calls, or written into an errorCode buffer.
     * ERROR_SUCCESS, 0, marks success and every other value names a failure.
     */
    public static interface YARA_ERRORS {
        public static final int ERROR_SUCCESS = 0;
        public static final int ERROR_INSUFICIENT_MEMORY = 1;
        public static final int ERROR_COULD_NOT_ATTACH_TO_PROCESS = 2;
        public static final int ERROR_COULD_NOT_OPEN_FILE = 3;
        public static final int ERROR_COULD_NOT_MAP_FILE = 4;
        public static final int ERROR_INVALID_FILE = 6;
        public static final int ERROR_CORRUPT_FILE = 7;
        public static final int ERROR_UNSUPPORTED_FILE_VERSION = 8;
        public static final int ERROR_INVALID_REGULAR_EXPRESSION = 9;
        public static final int ERROR_INVALID_HEX_STRING = 10;
        public static final int ERROR_SYNTAX_ERROR = 11;
        public static final int ERROR_LOOP_NESTING_LIMIT_EXCEEDED = 12;
        public static final int ERROR_DUPLICATED_LOOP_IDENTIFIER = 13;
        public static final int ERROR_DUPLICATED_IDENTIFIER = 14;
        public static final int ERROR_DUPLICATED_TAG_IDENTIFIER = 15;
        public static final int ERROR_DUPLICATED_META_IDENTIFIER = 16;
        public static final int ERROR_DUPLICATED_STRING_IDENTIFIER = 17;
        public static final int ERROR_UNREFERENCED_STRING = 18;
        public static final int ERROR_UNDEFINED_STRING = 19;
        public static final int ERROR_UNDEFINED_IDENTIFIER = 20;
        public static final int ERROR_MISPLACED_ANONYMOUS_STRING = 21;
        public static final int ERROR_INCLUDES_CIRCULAR_REFERENCE = 22;
        public static final int ERROR_INCLUDE_DEPTH_EXCEEDED = 23;
        public static final int ERROR_WRONG_TYPE = 24;
        public static final int ERROR_EXEC_STACK_OVERFLOW = 25;
        public static final int ERROR_SCAN_TIMEOUT = 26;
        public static final int ERROR_TOO_MANY_SCAN_THREADS = 27;
        public static final int ERROR_CALLBACK_ERROR = 28;
        public static final int ERROR_INVALID_ARGUMENT = 29;
        public static final int ERROR_TOO_MANY_MATCHES = 30;
        public static final int ERROR_INTERNAL_FATAL_ERROR = 31;
        public static final int ERROR_NESTED_FOR_OF_LOOP = 32;
        public static final int ERROR_INVALID_FIELD_NAME = 33;
        public static final int ERROR_UNKNOWN_MODULE = 34;
        public static final int ERROR_NOT_A_STRUCTURE = 35;
        public static final int ERROR_NOT_INDEXABLE = 36;
        public static final int ERROR_NOT_A_FUNCTION = 37;
        public static final int ERROR_INVALID_FORMAT = 38;
        public static final int ERROR_TOO_MANY_ARGUMENTS = 39;
        public static final int ERROR_WRONG_ARGUMENTS = 40;
        public static final int ERROR_WRONG_RETURN_TYPE = 41;
        public static final int ERROR_DUPLICATED_STRUCTURE_MEMBER = 42;
        public static final int ERROR_EMPTY_STRING = 43;
    }

    /**
     * Arrives as the messageType argument of YR_CALLBACK_FUNC.apply while a scan runs. For
     * example, a matching rule is reported as 1 and the end of the scan as 3.
     */
    public static interface YARA_CALLBACK_MESSAGE_VALUES {
        public static final int CALLBACK_MSG_RULE_MATCHING = 1;
        public static final int CALLBACK_MSG_RULE_NOT_MATCHING = 2;
        public static final int CALLBACK_MSG_SCAN_FINISHED = 3;
        public static final int CALLBACK_MSG_IMPORT_MODULE = 4;
    }

    /**
     * Returned from YR_CALLBACK_FUNC.apply to steer the scan. 0 lets it continue, 1 aborts it and
     * 2 reports an error from the callback.
     */
    public static interface YARA_CALLBACK_RETURN_VALUES {
        public static final int CALLBACK_CONTINUE = 0;
        public static final int CALLBACK_ABORT = 1;
        public static final int CALLBACK_ERROR = 2;
    }

    /**
     * Bit values for the flags argument of the scan calls, combined with bitwise OR. For example,
     * FAST_MODE | SHOW_MODULE_DATA is 1 | 4 = 5. SCAN_FLAGS_NONE, 0, sets no bits.
     */
    public static interface YARA_SCAN_FLAGS {
        public static final int SCAN_FLAGS_NONE = 0;
        public static final int SCAN_FLAGS_FAST_MODE = 1;
        public static final int SCAN_FLAGS_PROCESS_MEMORY = 2;
        public static final int SCAN_FLAGS_SHOW_MODULE_DATA = 4;
    }
}
