package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation declaring the scope a permission class applies to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C42Scope {

  Scope value() default Scope.BOTH;

  public enum Scope {
    CPC, PRO, BOTH, HIDDEN
  }
}
