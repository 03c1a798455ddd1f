package com.renrilin.perm;

import com.renrilin.auth.IPermission;

public class C42PermissionBase {

  @C42Scope(C42Scope.Scope.BOTH)
  @C42PermissionSync(value = C42PermissionSync.Destination.FULL, substitution = "admin.org")
  public enum Admin implements IPermission {
    ALL("Super User Permission; grant with caution!");

    public static final String PREFIX = "admin";

    public final String description;
    public final String value;

    Admin(String description) {
      this.description = description;
      this.value = C42PermissionBase.getValue(this);
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }

  @C42Scope(C42Scope.Scope.BOTH)
  @C42PermissionSync(C42PermissionSync.Destination.FULL)
  public enum System implements IPermission {
    ALL(null);

    public static final String PREFIX = "system";

    public final String description;
    public final String value;

    System(String description) {
      this.description = description;
      this.value = C42PermissionBase.getValue(this);
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }

  /**
   * Special permission that evaluates to null.
   */
  public enum None implements IPermission {
    NONE(null);;

    private final String description;
    private final String value;

    public static final String PREFIX = "admin.none";

    None(String description) {
      this.description = description;
      this.value = C42PermissionBase.getValue(this);
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }

  protected static String getValue(IPermission permission) {
    // note: this is a special case since this permission is supposed to be null.
    // no other permission names can be NONE, but we can defer to the concrete permission to generate the actual name instead of duplicating the permission name verbatim
    final String sPermission = permission.name();
    final String prefix = PermissionUtils.prefix(permission.getClass());
    if (permission instanceof None) {
      return null;
    } else if ("ALL".equalsIgnoreCase(sPermission)) {
      return prefix;
    } else {
      return prefix + "." + permission.name().toLowerCase();
    }
  }
}
