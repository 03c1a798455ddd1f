/*
 * Declares the backup permissions as an enum of IPermission values, plus two fixed subsets for
 * desktop and default pro use. Each constant computes its value once in its constructor through
 * getValue(this), and every constant passes a null description.
 */
package com.renrilin.backup;

import com.renrilin.auth.IPermission;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.C42Scope;

public class C42PermissionBackup extends C42PermissionBase {

    protected static String[] permPackages = { "com.renrilin.perm" };
    protected static String[] defaultRolePackages = { "com.renrilin.role" };

    @C42Scope(C42Scope.Scope.BOTH)
    public static enum Backup implements IPermission {
        /**
         * Any backup permission. Deprecated.
         */
        @Deprecated
        ANY(null),
        /** Permission to back up. */
        BACKUP(null),
        /** Permission to restore. */
        RESTORE(null),
        /** Permission to back up to hosted / CP backup. */
        HOSTED(null),
        /** realtime feature */
        REALTIME(null),
        HIGH_ENCRYPTION(null),
        ADVANCED_SETTINGS(null),
        SETS(null),
        /** All backup permissions. */
        ALL(null);

        public static final String PREFIX = "admin.backup";
        private final String value;
        private final String description;

        private Backup(String description) {
            this.description = description;
            this.value = C42PermissionBackup.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }

        /**
         * Builds a new array on each call. The desktop set includes BACKUP and RESTORE, which the
         * pro set omits, and neither set contains ANY, HOSTED or ALL.
         */
        public static IPermission[] getDesktopPermissions() {
            return new IPermission[] { BACKUP, RESTORE, REALTIME, HIGH_ENCRYPTION, ADVANCED_SETTINGS, SETS };
        }

        public static IPermission[] getDefaultProPermissions() {
            return new IPermission[] { REALTIME, HIGH_ENCRYPTION, ADVANCED_SETTINGS, SETS };
        }
    }
}
