package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

public interface IUpgrade {
    /**
     * @param app
     * @return true if successful, false otherwise
     */
    public boolean run(CPService app);

    /**
     * This test is called before executing the upgrade routine. If this test returns true, then run() is not called on the upgrade routine.
     * This is to prevent an upgrade from running again when it has already been applied.
     * @return true if the upgrade is already applied, false otherwise.
     */
    public boolean isAlreadyApplied(CPService app);
}
