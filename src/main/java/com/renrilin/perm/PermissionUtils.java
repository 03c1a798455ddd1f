/*
 * Keeps a static registry of permission enum classes, filled by one of the init methods, and
 * resolves permission strings against it. Each class's prefix is read from its static PREFIX field
 * by prefix. getPermission matches a string's prefix to a registered class, then getValue scans
 * that enum's constants through values. isAuthorized compares permission values as dotted paths,
 * where a granted value covers itself and everything beneath it. The registry is shared static
 * state, so lookups made before any init, or after reset, find nothing.
 */
package com.renrilin.perm;

import com.renrilin.auth.IPermission;
import com.renrilin.auth.ParseException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.ImplementationFinder;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {
  /**
   * Names gathered across calls to init(Class...). Each call reloads every name gathered so far,
   * not just the new ones.
   */
  private static final List<String> classNames = new ArrayList<String>();
  /**
   * Maps each registered class to its prefix. getPermission reads only the keys and recomputes
   * each prefix.
   */
  private static final Map<Class, String> permissionClasses = new HashMap<Class, String>();

  static void reset() {
    classNames.clear();
    permissionClasses.clear();
  }

  // auto-detect permission classes using IPermission interface

  public static void init() {
    // Holds the class being processed so the failure message can name it.
    String s = null;
    try {
      // If the finder reports the IPermission interface itself, it is skipped.
      for (Class c : new ImplementationFinder<IPermission>(IPermission.class).getClasses()) {
        if (c.equals(IPermission.class)) {
          continue;
        }
        s = c.getName();
        final String value = prefix(c);

        permissionClasses.put(c, value);
      }

    } catch (final Exception e) {
      // The first failure, such as a class without a readable String PREFIX, stops the scan.
      // Classes already put stay registered.
      throw new DebugRuntimeException("Invalid Permissions Class: class=" + s, e);
    }
  }

  /**
   * @param classes the permission classes
   */
  public static void init(Class<?> ... classes) {
    for (Class cls : classes) {
      String className = cls.getName();
      // Passing IPermission itself is ignored. A duplicate class is added to the list again but
      // only re-puts the same map key.
      if (!className.equals(IPermission.class.getName())) {
        classNames.add(className);
      }
    }
    String s = null;
    try {
      for (String className : classNames) {
        s = className;
        final Class c = Class.forName(className);
        final String value = prefix(c);

        permissionClasses.put(c, value);
      }

    } catch (final Exception e) {
      throw new DebugRuntimeException("Invalid Permissions Class: class=" + s, e);
    }
  }

  public static void init(Map<Class<? extends IPermission>, String> permissionClassMap) {
    // Prefixes are stored as given, without being checked against each class's PREFIX field.
    permissionClasses.putAll(permissionClassMap);
  }

  public static IPermission getPermission(String permissionString) {
    IPermission p = null;

    // When LangUtils.hasValue rejects the string, null is returned without scanning.
    if (LangUtils.hasValue(permissionString)) {
      String permPrefix = permissionString;

      // Format: admin.xyz.*
      // PREFIX: admin.xyz
      final int fi = permissionString.indexOf(".");
      final int li = permissionString.lastIndexOf(".");
      // The prefix is cut at the last dot only when there are at least two dots and the first is
      // not leading. For "admin.xyz.login", fi=5 and li=9, so the prefix is "admin.xyz". For
      // "system", or for "admin.org" where li equals fi, the whole string is the prefix.
      if (li > fi && fi > 0) {
        permPrefix = permissionString.substring(0, li);
      }

      // Prefixes are compared ignoring case, and the first match in HashMap order wins. If a class
      // matches but none of its constants has this value, getValue throws ParseException instead
      // of this method returning null.
      for (Class<? extends IPermission> c : permissionClasses.keySet()) {
        String prefix = prefix(c);

        if (permPrefix.equalsIgnoreCase(prefix)) {
          p = getValue(c, permissionString);
          break;
        }
      }
    }

    return p;
  }

  public static String getPermissionString(IPermission p) {
    String permissionString = null;

    // A null permission gives null, and so does None.NONE, whose value is null.
    if (p != null) {
      permissionString = p.getValue();
    }

    return permissionString;
  }

  public static List<IPermission> getAllPermissions() {
    final List<IPermission> permissions = new ArrayList<IPermission>();

    // The order follows HashMap iteration over the registered classes, so it is not stable.
    for (Class c : permissionClasses.keySet()) {
      for (final IPermission permission : values(c)) {
        permissions.add(permission);
      }
    }
    return permissions;
  }

  public static IPermission getLoginPermission(String appCode) {
    // appCode is lowercased into three parts. For example, "XYZ" gives "admin.xyz.login", whose
    // prefix "admin.xyz" must belong to a registered class.
    final String permissionString = "admin." + appCode.toLowerCase() + ".login";
    return getPermission(permissionString);
  }

  /**
   * <pre>
   * Checks the given list and returns true if it has all the permissions of the passed required permission.
   *
   * Example A:
   * requiredPerm =      web.edit.gcf.macro.add
   * permissionList = [                      web.edit]
   * return true
   *
   * Example B:
   * requiredPerm =      web.edit.gcf.macro.add
   * permissionList = []
   * return false
   * </pre>
   *
   * @param  requiredPermission
   *            permission required for access
   */
  public static boolean isAuthorized(IPermission requiredPermission, List<IPermission> permissions) {

    // A null requirement authorizes even when the list is null.
    if (requiredPermission == null) {
      // no permission required, we're set
      return true;
    }

    if (permissions == null) {
      return false;
    }

    for (IPermission permission : permissions) {
      final String requiredPermissionName = requiredPermission.getValue();
      if (permission != null) {
        final String permissionName = permission.getValue();

        // Passes on an exact match or dotted containment: granted "web.edit" covers
        // "web.edit.gcf.macro.add".
        if (permission.equals(requiredPermission) || impliesPermission(permissionName, requiredPermissionName)) {
          // user has the exact or more privs than we need, all good
          return true;
        }

        // also accept the permission name with "all" or "hosted" removed
        final String all = permissionName.replaceFirst("all", "");
        // Only the first "all", found anywhere in the value, is removed, so "web.editall" becomes
        // "web.edit" and covers "web.edit.x".
        if (permission.equals(requiredPermission) || impliesPermission(all, requiredPermissionName)) {
          return true;
        }

        final String hosted = permissionName.replaceFirst("hosted", "");
        // This retry starts again from the original value with the first "hosted" removed. The two
        // removals are never combined.
        if (permission.equals(requiredPermission) || impliesPermission(hosted, requiredPermissionName)) {
          return true;
        }
      }
    }

    // there was nothing to give, fail
    return false;
  }

  private static boolean impliesPermission(String granted, String required) {
    if (required.equals(granted)) {
      return true;
    }
    // The added dot keeps sibling names apart: "web.edit" becomes base "web.edit.", which does not
    // cover "web.editor".
    final String base = granted.endsWith(".") ? granted : granted + ".";
    return required.startsWith(base);
  }

  /**
   * @param c the permission class
   * @param s the permission string
   * @return an Enum if parsed successfully
   * @throws ParseException
   */
  public static IPermission getValue(final Class<? extends IPermission> c, String s) throws ParseException {
    IPermission value = null;

    try {
      // A class that is not an enum skips all of this and returns null.
      if (c.isEnum()) {

        // A null string gives None.NONE whatever c is.
        if (s == null) {
          return C42PermissionBase.None.NONE;
        }
        try {
          final IPermission[] pe = values(c);

          for (IPermission up : pe) {
            // Each constant's computed value is compared ignoring case.
            if (up.getValue().equalsIgnoreCase(s)) {
              return up;
            }
          }
          throw new ParseException("Unrecognized permission; " + C42PermissionBase.class.getSimpleName() + "=" + s);

        } catch (Throwable t) {
          // Every failure, including the not-found exception just above, is wrapped in a new
          // ParseException.
          throw new ParseException("Unrecognized permission; " + C42PermissionBase.class.getSimpleName() + "=" + s, t);
        }
      }
    } catch (final Exception e) {
      // Unwrapping makes a not-found value surface as the original ParseException. Other failures,
      // such as one from values, end as a DebugRuntimeException.
      if (e.getCause() instanceof ParseException) {
        throw (ParseException) e.getCause();
      }

      throw new DebugRuntimeException("Invalid Permissions class; must be an enum that implements IPermission.", e);
    }

    return value;
  }

  public static IPermission[] values(Class<? extends IPermission> c) {
    final List<IPermission> list = new ArrayList<IPermission>();

    try {
      // This error is thrown inside the try, so callers receive it wrapped in a second
      // DebugRuntimeException.
      if (!c.isEnum()) {
        throw new DebugRuntimeException("Invalid Permissions class: " + c.getName() + "; must be an enum.");
      }

      // Calls the enum's static values() by reflection. Constants that are not IPermission are
      // dropped.
      final Method m = c.getMethod("values", (Class[]) null);

      final Object[] po = (Object[]) m.invoke(null, (Object[]) null);

      for (Object o : po) {
        if (o instanceof IPermission) {
          final IPermission p = (IPermission) o;

          list.add(p);
        }
      }

    } catch (final Exception e) {
      throw new DebugRuntimeException("Invalid Permissions class; error: " + e.getMessage(), e);
    }

    return list.toArray(new IPermission[list.size()]);
  }

  /**
   * @param c the class
   * @return the prefix for all permissions in this category
   * @throws ParseException
   */
  public static String prefix(final Class<? extends IPermission> c) throws ParseException {
    String s = null;

    try {
      // getDeclaredField looks only at c itself, so PREFIX must be declared on the class, not
      // inherited. get(null) also needs it to be static and readable from here.
      final Field prefix = c.getDeclaredField("PREFIX");

      if (prefix == null) {
        throw new ParseException("Invalid Permissions Class; no PREFIX field defined: class=" + s);
      }

      final Object o = prefix.get(null);

      if (!(o instanceof String)) {
        throw new ParseException("Invalid Permissions Class; no PREFIX defined as String: class=" + s);
      }

      s = (String) o;

      return s;

    } catch (final Exception e) {
      // A missing field, an unreadable one or a non-String value all end as a ParseException.
      throw new ParseException("Invalid Permissions Class: class=" + s, e);
    }
  }

}
