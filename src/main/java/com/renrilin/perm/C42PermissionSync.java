package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation describing how a permission class is synced.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C42PermissionSync {

  Destination value() default Destination.FULL;

  String substitution() default "";

  /**
   * Notes how much of the permission class should be synced.
   */
  public enum Destination {
    FULL, LIMITED,
  }
}
