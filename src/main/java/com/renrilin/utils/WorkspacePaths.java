/*
 * Holds relative directory paths for modules and their test folders as string constants, and
 * groups them into arrays of test directories. Each module and test constant ends with a slash, so
 * plain concatenation such as CLIENT_APP_SERVICE + TEST_UNIT yields client/app_service/test/unit/
 * with no separator added. The arrays are built from those constants when the class initialises,
 * so changing a module path changes every array entry that uses it.
 */
package com.renrilin.utils;

/**
 * Class containing workspace paths
 */
public final class WorkspacePaths {

    /**
     * Test folder suffixes placed after a module path. Each must keep its trailing slash for the
     * arrays below to form directory paths that can be joined further.
     */
    public static final String TEST_UNIT = "test/unit/";
    public static final String TEST_INTEGRATION = "test/integration/";
    public static final String TEST_INTEGRATION_STORAGE = "test/integration_storage/";
    public static final String TEST_STANDALONE = "test/standalone/";

    /**
     * Module paths under client/. All seven appear in CLIENT_UNIT_TESTS.
     */
    public static final String CLIENT_LIB_UTILS = "client/lib_utils/";
    public static final String CLIENT_LIB_SECURITY = "client/lib_security/";
    public static final String CLIENT_LIB_NATIVE = "client/lib_native/";
    public static final String CLIENT_LIB_MESSAGING = "client/lib_messaging/";
    public static final String CLIENT_LIB_COMMON = "client/lib_common/";
    public static final String CLIENT_LIB_BACKUP = "client/lib_backup/";
    public static final String CLIENT_APP_SERVICE = "client/app_service/";

    /**
     * Module paths under shared/. All six appear in both CLIENT_UNIT_TESTS and SERVER_UNIT_TESTS,
     * so a change here affects both lists.
     */
    public static final String SHARED_LIB_UTILS = "shared/lib_utils/";
    public static final String SHARED_LIB_SECURITY = "shared/lib_security/";
    public static final String SHARED_LIB_NATIVE = "shared/lib_native/";
    public static final String SHARED_LIB_MESSAGING = "shared/lib_messaging/";
    public static final String SHARED_LIB_COMMON = "shared/lib_common/";
    public static final String SHARED_LIB_BACKUP = "shared/lib_backup/";

    /**
     * Server module paths. Unlike the client and shared groups, most sit at the top level without
     * a common prefix, and only SERVER_LIB_SECURITY lives under server/.
     */
    public static final String SERVER_MOD_COMMERCE = "mod_commerce/";
    public static final String SERVER_LIB_UTILS = "c42_utils/";
    public static final String SERVER_LIB_SECURITY = "server/lib_security/";
    public static final String SERVER_LIB_SEARCH = "c42_search/";
    public static final String SERVER_LIB_NATIVE = "c42_jna/";
    public static final String SERVER_LIB_MESSAGING = "c42_messaging/";
    public static final String SERVER_LIB_COMMON = "b42_common/";
    public static final String SERVER_LIB_BACKUP = "c42_backup/";
    public static final String SERVER_LIB_ARCHIVE = "c42_archive/";
    public static final String SERVER_APP_PRO_CORE = "pro_core/";
    public static final String SERVER_APP_SYNC = "c42_sync/";
    public static final String SERVER_TOOL_VOLTRON = "tool_voltron/";

    /**
     * Thirteen entries: the seven client modules followed by the six shared modules, each joined
     * with test/unit/.
     */
    public static final String[] CLIENT_UNIT_TESTS = new String[]{CLIENT_APP_SERVICE + TEST_UNIT, CLIENT_LIB_BACKUP + TEST_UNIT, CLIENT_LIB_COMMON + TEST_UNIT,
            CLIENT_LIB_MESSAGING + TEST_UNIT, CLIENT_LIB_NATIVE + TEST_UNIT, CLIENT_LIB_SECURITY + TEST_UNIT, CLIENT_LIB_UTILS + TEST_UNIT,
            SHARED_LIB_BACKUP + TEST_UNIT, SHARED_LIB_COMMON + TEST_UNIT, SHARED_LIB_MESSAGING + TEST_UNIT, SHARED_LIB_NATIVE + TEST_UNIT,
            SHARED_LIB_SECURITY + TEST_UNIT, SHARED_LIB_UTILS + TEST_UNIT};

    /**
     * Eighteen entries: all twelve server modules and the six shared modules, each joined with
     * test/unit/. SERVER_TOOL_VOLTRON comes last, after the shared ones.
     */
    public static final String[] SERVER_UNIT_TESTS = new String[]{SERVER_APP_PRO_CORE + TEST_UNIT, SERVER_APP_SYNC + TEST_UNIT, SERVER_LIB_ARCHIVE + TEST_UNIT,
            SERVER_LIB_BACKUP + TEST_UNIT, SERVER_LIB_COMMON + TEST_UNIT, SERVER_LIB_MESSAGING + TEST_UNIT, SERVER_LIB_NATIVE + TEST_UNIT,
            SERVER_LIB_SEARCH + TEST_UNIT, SERVER_LIB_SECURITY + TEST_UNIT, SERVER_LIB_UTILS + TEST_UNIT, SERVER_MOD_COMMERCE + TEST_UNIT,
            SHARED_LIB_BACKUP + TEST_UNIT, SHARED_LIB_COMMON + TEST_UNIT, SHARED_LIB_MESSAGING + TEST_UNIT, SHARED_LIB_NATIVE + TEST_UNIT,
            SHARED_LIB_SECURITY + TEST_UNIT, SHARED_LIB_UTILS + TEST_UNIT, SERVER_TOOL_VOLTRON + TEST_UNIT};

    /**
     * Only four server modules have integration test folders here, and no client or shared module
     * is listed.
     */
    public static final String[] SERVER_INTEGRATION_TESTS = new String[]{SERVER_APP_PRO_CORE + TEST_INTEGRATION, SERVER_APP_SYNC + TEST_INTEGRATION,
            SERVER_MOD_COMMERCE + TEST_INTEGRATION, SERVER_TOOL_VOLTRON + TEST_INTEGRATION};

    /**
     * Storage integration folders are listed for just two modules, pro_core and c42_sync.
     */
    public static final String[] SERVER_INTEGRATION_STORAGE_TESTS = new String[]{SERVER_APP_PRO_CORE + TEST_INTEGRATION_STORAGE,
            SERVER_APP_SYNC + TEST_INTEGRATION_STORAGE};
}
