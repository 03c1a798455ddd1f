/*
 * Upgrade property key names as string constants, with Default giving 2 as the fallback keep
 * value.
 */
package com.ixlatra.common.upgrade;

public interface UpgradeProperty {
    public static final String COMMAND = "command";

    public static final String KEEP = "keep";

    public static final String MIN_VERSION = "minVersion";

    public static final String TO_VERSION = "toVersion";
    
    public static final String PREFLIGHT_CLASSNAME = "preflightClassname";
    
    public static final String CRASHPLAN_UPGRADE = "crashplanUpgrade";

    interface Default {
        public static final int KEEP = 2;
    }
}
