package com.ixlatra.service.model;

import com.ixlatra.common.Computer;

public interface IAuthorityProvider {

    /*
     * Returns the computer representing the Private CrashPlan Authority.
     */
    public Computer getPrivateAuthority();

    /**
     * Tells whether the given guid belongs to the private authority.
     */
    public boolean isPrivateAuthority(long authorityGuid);

    /**
     * Looks up an authority computer by its guid.
     */
    public Computer getAuthorityByGuid(long authorityGuid);
}
