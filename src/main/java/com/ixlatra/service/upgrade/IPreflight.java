/*
 * Contract for a step run against the CPService that returns nothing.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

public interface IPreflight {
    public void execute(CPService app);
}
