package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpgradeM27MacSkin implements IUpgrade {

    private static final String NAME = UpgradeM27MacSkin.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(UpgradeM27MacSkin.class);

    @Override
    public boolean isAlreadyApplied(final CPService app) {
        // only run on upgrades from M24 or earlier
        final Long lastKnownVersion = app.getConfig().servicePeer.lastKnownVersion.getValue();
        // Installs that never recorded a version, or whose last version is newer than this stamp,
        // are not upgrades from M24 and are skipped.
        final long m24Version = 1268066820719L;
        if (lastKnownVersion == null || lastKnownVersion > m24Version) {
            log.info(NAME + ".isAlreadyApplied - applied=true - not upgrade from M24");
            return true;
        }

        // only enterprise installs
        if (!app.getConfig().orgType.isEnterprise()) {
            log.info(NAME + ".isAlreadyApplied - applied=true - not enterprise");
            return true;
        }

        // not mac nothing to do
        if (!SystemProperties.isOs(Os.Macintosh)) {
            log.info(NAME + ".isAlreadyApplied - applied=true - not mac");
            return true;
        }

        // An existing skin/custom directory is taken as the marker that the copy already ran or
        // the skin was already customised.
        File skinCustomDir = new File("skin/custom/");
        if (skinCustomDir.exists()) {
            log.info(NAME + ".isAlreadyApplied - applied=true - skin/custom already exists");
            return true;
        }

        log.info(NAME + ".isAlreadyApplied - applied=false");
        return false;
    }

    /**
     * Copies each skin file whose MD5 hash differs from the known one into skin/custom.
     */
    @Override
    public boolean run(final CPService app) {
        log.info("Applying " + NAME);

        checkFile("icon_app_128x128.png", "a515ff862f97507db6f661a7d50b9992");
        checkFile("icon_app_16x16.png", "7aba451df88d60494a6125d89d0e724a");
        checkFile("icon_app_32x32.png", "2bc6ece0e49a51508506bfd7aa7aa5db");
        checkFile("icon_app_64x64.png", "3f4b67fc0d8b32d22617b2958cfa8d53");
        checkFile("logo_main.png", "722862b3eb517fc68bf30ad8e92f4f55");
        checkFile("logo_splash.png", "b985748a3536e091fb5b6d37b4348ae4");
        checkFile("splash.png", "92e7b0a115485b698ad43a7d5e65b12b");
        checkFile("splash_default.png", "f84846a998c153290301156aac6c377b");
        checkFile("window_bg.jpg", "c1d49e989aebdebdab0499be9d4684dd");

        log.info("DONE Applying " + NAME);

        return false;
    }

    /**
     * A file whose hash matches the known value is left alone; only differing files are copied.
     * Any failure, a missing source file included, is logged and skipped so the remaining files
     * are still checked.
     */
    private void checkFile(final String filename, final String correctMD5) {
        try {
            final File src = new File("skin/" + filename);
            final boolean match = checkMD5(src, correctMD5);
            if (!match) {
                final File dst = new File("skin/custom/");
                if (!dst.exists()) {
                    // If the directory cannot be created this one file is skipped, and later files
                    // try again.
                    final boolean success = FileUtility.mkdirs(dst);
                    if (!success) {
                        log.warn(NAME + " Unable to create dir=" + dst);
                        return;
                    }
                }

                // The destination is the directory, so the file keeps its name under skin/custom.
                FileUtility.copyFile(src, dst);
                log.info(NAME + " COPY file " + src + " TO " + dst);
            }
        }
        catch (final Throwable e) {
            log.warn(NAME + " Unable to check file" + e.getMessage(), e);
        }
    }

    private static boolean checkMD5(final File file, final String correctMD5String) throws FileNotFoundException, IOException {
        final MD5Value fileMD5 = FileUtility.generateFileChecksum(file);
        // The expected value is given as hex and converted to bytes so it compares with the
        // computed file checksum.
        final MD5Value correctMD5 = new MD5Value(ByteArray.fromHex(correctMD5String));

        return fileMD5.equals(correctMD5);
    }
}
