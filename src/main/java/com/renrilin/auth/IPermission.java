/*
 * Describes a permission by its name, stored value and description.
 */
package com.renrilin.auth;

public interface IPermission {
    public String name();

    public String getValue();

    public String getDescription();
}
