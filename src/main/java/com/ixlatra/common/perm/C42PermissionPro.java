/*
 * Declares the permission catalog as nested enums, each implementing IPermission and each grouped
 * under a dotted PREFIX such as admin.restore. Every constant stores a readable description and a
 * value string that its constructor gets from the static getValue reached through
 * C42PermissionPro, so getValue() on a constant returns that stored string. Annotations on each
 * enum mark its scope and its sync destination for any code that inspects them. permPackages names
 * three packages, this one included.
 */
package com.ixlatra.common.perm;

import com.renrilin.auth.IPermission;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.C42PermissionSync;
import com.renrilin.perm.C42PermissionSync.Destination;
import com.renrilin.perm.C42Scope;
import com.renrilin.perm.C42Scope.Scope;

/**
 * Enums for permissions used in the Pro.
 */
public class C42PermissionPro extends C42PermissionBase {
    /**
     * The array is public, static and not final, and arrays are mutable, so any code can replace
     * or edit this list at run time; treat it as shared global state.
     */
    public static String[] permPackages = new String[] { "com.ixlatra.common.perm", "com.renrilin.perm", "com.renrilin.backup" };

    /**
     * Most groups carry Scope.BOTH. Partner and CPW use Scope.CPC, and ViewLogs and
     * AllRestoreRecord have no scope annotation at all, so copy the annotations deliberately when
     * adding a group.
     */
    @C42Scope(Scope.BOTH)
    public enum System implements IPermission {
        SYSTEM_SETTINGS("Permission to edit the System Settings"),
        MANAGE_DATABASE("Permission to import or export the database"),
        ASSUME_USER("Assume the identity of a user account under your management control"),
        ARCHIVE_MAINTENANCE("View and cancel jobs in the archive maintenance queue"),
        /**
         * ALL appears in several groups, but each one is a distinct constant of its own enum with
         * its own value.
         */
        ALL("Permission to edit all system information not reserved for the System Administrator"),
        SEND_EMAIL("Ability to send email through EmailResource"),
        COMMAND("View the CLI and run any command"),
        COMMAND_RESTRICTED("View the CLI and run any command which the user has permission for"),
        LICENSING("View the console licensing tab and manage licenses."),

        /**
         * The lone semicolon after a trailing comma lets new constants be appended without
         * touching the line before.
         */
        ;

        /**
         * PREFIX is a compile-time constant, so it can be read while the enum constants are still
         * being built; ordinary static fields of an enum cannot be referenced from its
         * constructor.
         */
        public static final String PREFIX = "admin.system";

        private final String description;
        private final String value;

        private System(String description) {
            this.description = description;
            // The value is computed once per constant during enum class initialisation, with the
            // half-built constant passed in; at that point description is already assigned but
            // value is not.
            this.value = C42PermissionPro.getValue(this);
        }

        /**
         * Returns the stored string; no lookup happens on each call.
         */
        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum RemoteFileSelection implements IPermission {
        PERSONAL("Permission to remotely browse file and directory names for personal devices. Used for remotely selecting push-restore destination and backup sources"),
        ALL("Permission to remotely browse file and directory names for all devices user has authority to manage.  Used for remotely selecting push-restore destination and backup sources"),

        ;

        public static final String PREFIX = "admin.select";

        private final String description;
        private final String value;

        private RemoteFileSelection(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42PermissionSync(Destination.LIMITED)
    public enum ViewLogs implements IPermission {
        /**
         * This is the sole constant and it ends in a semicolon, so adding another means changing
         * that semicolon to a comma.
         */
        ALL("Permission to view system logs");

        public static final String PREFIX = "admin.viewlogs";

        private final String description;
        private final String value;

        private ViewLogs(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42PermissionSync(Destination.LIMITED)
    public enum AllRestoreRecord implements IPermission {
        READ("Permission to view all restore records across all orgs"),
        /**
         * ALL is a separate constant beside READ, and nothing in this enum links the two.
         */
        ALL("Permission to do all restore record operations (currently just READ)"),

        ;

        public static final String PREFIX = "admin.allrestorerecord";

        private final String description;
        private final String value;

        private AllRestoreRecord(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum WebRestore implements IPermission {
        PERSONAL("Permission to perform a personal web restore"),
        /**
         * PERSONAL, LIMITED and ALL are distinct constants with distinct values; ordinal() and
         * values() follow this declaration order.
         */
        LIMITED("Permission to perform a limited size web restore for all devices user has authority to manage"),
        ALL("Permission to perform a full web restore for all devices user has authority to manage");

        public static final String PREFIX = "admin.restore";

        private final String description;
        private final String value;

        private WebRestore(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum PushRestore implements IPermission {
        PERSONAL("Permission to perform a personal push restore"),
        LIMITED("Permission to perform a push restore only to the source user's devices.  There is no size limit"),
        ALL("Permission to perform a push restore from and to any device the user has authority to manage"),
        ;

        public static final String PREFIX = "admin.pushrestore";

        /**
         * Unlike the matching fields in the other groups, these two are not final, though nothing
         * in this enum reassigns them after construction.
         */
        private String description;
        private String value;

        private PushRestore(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * Scoped to CPC only and has no sync annotation.
     */
    @C42Scope(Scope.CPC)
    public enum Partner implements IPermission {
        /**
         * Both constants pass a null description, so getDescription returns null for them and
         * callers that print descriptions must handle that.
         */
        OWN(null),
        ALL(null),

        ;

        public static final String PREFIX = "admin.partner";

        private final String description;
        private final String value;

        private Partner(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum CPD implements IPermission {
        LOGIN("Permission to log in to the Code42 CrashPlan app"),
        RESTORE("Permission to restore from the Code42 CrashPlan app"),
        /**
         * Null description, like the Partner constants, so getDescription returns null here.
         */
        ADFREE(null),
        ;

        public static final String PREFIX = "admin.cpd";

        private final String description;
        private final String value;

        private CPD(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /*
     * NOTE: Do NOT allow ADFREE for CPP!
     */
    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum CPP implements IPermission {
        /**
         * CPD, CPO, CPW, CONSOLE and CPS also declare a constant named LOGIN, and only the enum
         * type tells them apart, so compare the constants or their values rather than name().
         */
        LOGIN("Permission to log in to the administration console");

        public static final String PREFIX = "admin.cpp";

        private final String description;
        private final String value;

        private CPP(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /*
     * NOTE: Do NOT allow ADFREE for CPO!
     */
    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum CPO implements IPermission {
        LOGIN("Permission to log in to the administration console");

        public static final String PREFIX = "admin.cpo";

        private final String description;
        private final String value;

        private CPO(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * CPC scope with no sync annotation, like Partner.
     */
    @C42Scope(Scope.CPC)
    public enum CPW implements IPermission {
        LOGIN("Login: Code42 CrashPlan Consumer Website");

        public static final String PREFIX = "admin.cpw";

        private final String description;
        private final String value;

        private CPW(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * Scoped to BOTH but, unlike CPP and CPO, carries no sync annotation.
     */
    @C42Scope(Scope.BOTH)
    public enum CONSOLE implements IPermission {
        LOGIN("Permission to log in to the Code42 administration console");

        public static final String PREFIX = "admin.console";

        private final String description;
        private final String value;

        private CONSOLE(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum CPS implements IPermission {
        LOGIN("Permission to log in to the client desktop"),

        ;

        public static final String PREFIX = "admin.cps";

        private final String description;
        private final String value;

        private CPS(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.LIMITED)
    public enum LegalHold implements IPermission {
        READ("Permission to view any legal hold"),
        CREATE("Permission to create a legal hold"),
        UPDATE("Permission to update any legal hold"),
        MODIFY_MEMBERSHIP("Permission to add/remove users to/from any legal hold"),
        /**
         * Each of the five is an independent constant; ALL is a value of its own, not a union
         * computed here.
         */
        ALL("Permission to perform any operation regarding any legal hold"),

        ;

        public static final String PREFIX = "admin.legalhold";

        private final String description;
        private final String value;

        private LegalHold(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * Search and SecurityTools are the only groups synced with Destination.FULL; every other group
     * that has a sync annotation uses LIMITED.
     */
    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.FULL)
    public enum Search implements IPermission {
        EXECUTE("Permission to execute search (includes viewing results)"),
        CONFIGURE("Permission to configure search related settings"),
        ALL("Permission to perform all search related functions"),

        ;

        public static final String PREFIX = "admin.search";

        /**
         * Unlike most groups, these fields are public, so callers can read description and value
         * directly as well as through the getters.
         */
        public final String description;
        public final String value;

        private Search(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42Scope(Scope.BOTH)
    @C42PermissionSync(Destination.FULL)
    public enum SecurityTools implements IPermission {
        SETTINGS_WRITE("Permission to edit security tool related settings"),
        DATA_READ("Permission to view data collected by security tools"),
        ALL("Permission to perform all security tools related functions"),
        /**
         * The only constant in this group without a description; getDescription returns null for
         * it.
         */
        CLIENT_DETECTION(null),
        ;

        public static final String PREFIX = "admin.securitytools";

        /**
         * Public like the Search fields; final still prevents reassignment, so exposing them does
         * not let callers change a constant's value.
         */
        public final String description;
        public final String value;

        private SecurityTools(String description) {
            this.description = description;
            this.value = C42PermissionPro.getValue(this);
        }

        public String getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }
}
