/*
 * Describes a role by its permission set and two boolean flags.
 */
package com.renrilin.auth;

import java.util.Set;

public interface IRole {
    public Set<IPermission> getPermissions();

    public boolean isUserRole();

    public boolean isSync();
}
