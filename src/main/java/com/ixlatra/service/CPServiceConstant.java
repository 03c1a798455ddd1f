/*
 * Holds the per-platform vars script paths; only the Mac path sits under the common data folder.
 */
package com.ixlatra.service;

public interface CPServiceConstant {

    String VARS_FILE_NAME_WINDOWS = "bin/vars.bat";
    String VARS_FILE_NAME_MAC = CpsFolders.getCommonData() + "/vars.sh";
    String VARS_FILE_NAME_OTHER = "bin/vars.sh";

}
