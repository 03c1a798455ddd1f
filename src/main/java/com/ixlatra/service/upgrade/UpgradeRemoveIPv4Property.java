/*
 * Strips the java.net.preferIPv4Stack option from both the GUI and the service Java options files,
 * then records an upgrade flag in the app model. Both files go through the same helper, so a
 * missing or unparsable file is logged and skipped without stopping the other file or the flag.
 * run always returns false, so it never asks for a restart.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceJavaOptionUpdaterFactory;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.FileNotFoundException;
import java.text.ParseException;

public class UpgradeRemoveIPv4Property implements IUpgrade {

    private static final String NAME = UpgradeRemoveIPv4Property.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(UpgradeRemoveIPv4Property.class, NAME + ":: ");

    private static final String PROPERTY = "-Djava.net.preferIPv4Stack";

    @Override
    public boolean isAlreadyApplied(final CPService app) {
        boolean applied = app.getModel().isUpgradeFlag(NAME) || SystemProperties.isDevEnv();

        log.info("isAlreadyApplied - applied={}", applied);
        return false;
    }

    @Override
    public boolean run(final CPService app) {
        try {
            log.info("Starting the IPv4 upgrade, removing java.net.preferIPv4Stack property.");

            final JavaOptionUpdater guiUpdater = ServiceJavaOptionUpdaterFactory.getGuiJavaOptionUpdater(SystemProperties.getOs());
            // The GUI file is processed first. Its expected failures are caught inside
            // removeOption, so the service file is still attempted.
            removeOption(guiUpdater);

            final JavaOptionUpdater serviceUpdater = ServiceJavaOptionUpdaterFactory.getServiceJavaOptionUpdater(SystemProperties.getOs());
            removeOption(serviceUpdater);

            // Reached even when neither file held the property, since removeOption returns
            // normally in that case.
            app.getModel().addUpgradeFlag(NAME);
            app.getModel().save();

            log.info("DONE Applying.");
        }
        catch (final Throwable e) {
            log.info("Unable to update IPv4 properties", e);
        }
        return false;
    }

    /**
     * Only FileNotFoundException and ParseException are handled here. Any other exception
     * propagates to run's catch, skipping the remaining file and the upgrade flag.
     */
    private void removeOption(final JavaOptionUpdater updater) {
        try {
            updater.loadFile();
            final String option = updater.getOption(PROPERTY);
            // The file is written back only when the property was present, so a file without it is
            // left unwritten.
            if (option != null) {
                updater.removeOption(PROPERTY);
                updater.writeFile();
                log.info("Property removed.");
            }
        }
        catch (final FileNotFoundException fnfe) {
            log.info("Unable to remove property: File not found: {}", fnfe.getMessage());
        }
        catch (final ParseException pe) {
            log.info("Unable to remove property: {}", pe.getMessage());
        }
    }
}
