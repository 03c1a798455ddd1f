/*
 * Lists the four plan kinds and gives one predicate per kind. PlanNetworkProtoAdapter maps them to
 * and from proto types by constant name.
 */
package com.renrilin.service.plan;

public enum PlanType {
    PERSONAL, MULTIUSER, BACKUP, SECURITY;

    public boolean isPersonal() {
        return PERSONAL.equals(this);
    }

    public boolean isMultiUser() {
        return MULTIUSER.equals(this);
    }

    public boolean isBackup() {
        return BACKUP.equals(this);
    }

    public boolean isSecurity() {
        return SECURITY.equals(this);
    }
}
