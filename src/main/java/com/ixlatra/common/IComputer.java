package com.ixlatra.common;

import java.util.Properties;

/**
 * A computer known to this client: itself, its friends, its own other computers and the authority.
 */
public interface IComputer {

    /**
     * Why a computer is not connected; stored by name in the computer's properties.
     */
    public enum DisconnectedCode {
        NONE, CONNECTED, UNREACHABLE, NOT_AUTHORIZED, NEW_VERSION, OLD_VERSION
    }

    public long getGuid();

    public Long getParentGuid();

    public boolean isChild();

    public String getName();

    public String getAddress();

    public String getFullAddress();

    public int getPort();

    public Properties getProperties();

    public int getUserId();

    public boolean isSource();

    public boolean isAvailableTarget();

    public boolean isDeleted();

    public boolean isSelf();

    public boolean isCpc();

    public boolean isOwn();
}
