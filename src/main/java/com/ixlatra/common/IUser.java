package com.ixlatra.common;

import java.util.Properties;

/**
 * A user of the social network: this client's own user, a friend, or someone invited.
 */
public interface IUser {

    public int getUserId();

    public String getUserUid();

    public String getUsername();

    public String getEmail();

    public String getFirstName();

    public String getLastName();

    public String getNickname();

    public String getOrgName();

    public boolean isAccepted();

    public boolean isDeclined();

    public boolean isInvited();

    public boolean isOffered();

    public long getOfferedBytes();

    public boolean isRequestForSpace();

    public boolean isLockedSecurityKey();

    public Properties getProperties();
}
