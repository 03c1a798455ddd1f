/*
 * Declares two permission checks, each answered with a plain yes or no.
 */
package com.renrilin.service.license;

public interface ILicenseProvider {

    boolean hasV2PlanPermission();

    boolean hasSecurityToolsPermission();
}
