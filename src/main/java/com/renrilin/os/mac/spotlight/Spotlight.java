package com.renrilin.os.mac.spotlight;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemCommandResult;
import com.renrilin.utils.SystemCommandRunner;

/**
 * Spotlight: whether its index can be used, and which files the user marked as not to be backed
 * up. Callers lock the instance around each query.
 */
public class Spotlight {

    private static final Logger log = LoggerFactory.getLogger(Spotlight.class);

    private static final Spotlight instance = new Spotlight();

    /**
     * Extended attribute the system sets on items excluded from backup.
     */
    private static final String EXCLUDE_ITEM_XATTR = "com.apple.metadata:com_apple_backup_excludeItem";

    private final DarwinPlatform darwinPlatform = PlatformFactory.getDarwinPlatform();

    private Spotlight() {
    }

    public static Spotlight getInstance() {
        return instance;
    }

    /**
     * True when indexing is enabled on the boot volume.
     */
    public boolean isSpotlightAvailable() {
        SystemCommandResult result = SystemCommandRunner.runForResult(new String[] { "mdutil", "-s", "/" });
        boolean available = result.isSuccess() && result.getStdOut().contains("enabled");
        log.debug("Spotlight available={}", available);
        return available;
    }

    public boolean isExcludedFromBackup(String path) {
        return darwinPlatform != null && darwinPlatform.getxattr(path, EXCLUDE_ITEM_XATTR) != null;
    }
}
