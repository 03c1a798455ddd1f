/*
 * Builds a USMT instance for a given job type, source and target directories, credentials,
 * exclusions and location.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.CPService;

import java.util.List;

public interface IUsmtFactory {
    USMT newUsmt(CPService app, USMT.JobType jobType, String sourceDir, String targetDir, String userName,
            String password, List<String> excludePatterns, String newLocation);
}
