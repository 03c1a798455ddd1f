/*
 * Names the help items that HelpNoviceConfigItem can record as text.
 */
package com.ixlatra.common.config;

public enum HelpNovice {

    STILL_RUNNING,

    INTRO,

    INVITE_FRIEND,

    WELCOME;

    private HelpNovice() {
    }

}
