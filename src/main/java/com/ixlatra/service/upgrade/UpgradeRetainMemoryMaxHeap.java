/*
 * Makes the -Xmx option in the service's Java options file match the max heap size the app
 * reports, on every call. When the sizes differ, it writes the old size back to the file, copies
 * it into the config's javaMemoryHeapMax, saves and requests a restart. When they match, or no old
 * size is known, it changes nothing and returns false. Any exception is logged and also returns
 * false.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceJavaOptionUpdaterFactory;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class UpgradeRetainMemoryMaxHeap implements IUpgrade {

    private static final String NAME = UpgradeRetainMemoryMaxHeap.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    @Override
    public boolean isAlreadyApplied(final CPService app) {
        // Runs on every start.
        return false;
    }

    @Override
    public boolean run(final CPService app) {
        boolean restart = false;
        try {

            final Integer oldSize = app.getMaxMemoryHeapSize();

            if (oldSize == null) {
                log.info(NAME + ":: SKIP - Not retaining memory max heap we don't know their previous default.");
                return restart;
            }

            final JavaOptionUpdater updater = ServiceJavaOptionUpdaterFactory.getServiceJavaOptionUpdater(SystemProperties.getOs());
            updater.loadFile();

            final String mx = updater.getOption("-Xmx");
            final Integer currentSize = JavaOptionUpdater.getMemorySize(mx);

            // If they have the same value, don't do anything.
            if (!LangUtils.equals(currentSize, oldSize)) {
                // Example: oldSize 512 and a file option parsed to 1024 gives "512m", written back
                // as -Xmx512m and stored in javaMemoryHeapMax.
                final String retainedSize = oldSize + "m";
                log.info(NAME + ":: Retain old value following upgrade (oldSize={}, newSize={}).", retainedSize, mx);
                updater.setOption("-Xmx", retainedSize);
                updater.writeFile();

                app.getConfig().javaMemoryHeapMax.setValue(retainedSize);
                app.getConfig().save();
                // Restart is requested only after both the file write and the config save return.
                // An exception from either goes to the catch and returns false, even if the file
                // was already written.
                restart = true;
            } else {
                log.info(NAME + ":: SKIP - Already correct (oldSize={}, newSize={}).", oldSize, currentSize);
            }

        } catch (Throwable e) {
            log.info(NAME + ":: Unable to increase memory max heap size.", e);
        }
        return restart;
    }
}
