package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.model.LocalLicenseModel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

/**
 * Shows or loads a dev license; outside the dev environment it returns nothing and sets no error.
 */
public class LicenseCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {

        if (!SystemProperties.isDevEnv()) {
            // Just exit quietly.
            return;
        }

        if (args.length < 1) {
            // just return the current license
            result.setResult(app.getModel().getLicense());
            return;
        }

        // Only allow loading a new license in the dev environment.
        if (!SystemProperties.isDevEnv()) {
            result.setUsageError();
            return;
        }

        // Only allow loading a new license in the dev configurations 50-59.
        if (!LangUtils.hasValue(app.getConfig().licenseFile.getValue())) {
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult("Only available for dev configurations 50-59.");
            return;
        }

        // The argument is a bare name; "dev1" becomes conf/license/dev1.license.
        final String licenseFilename = "conf/license/" + args[0] + ".license";
        final LocalLicenseModel dm = LocalLicenseModel.load(licenseFilename);
        if (dm != null && dm.isValid()) {
            // An existing data key is kept, so loading a license never replaces it.
            if (!app.getModel().dataKeyExists()) {
                // No data key yet, so take the keys from the license.
                app.getModel().setKeys(dm.getSecurityKeyType(), dm.getDataKey(), dm.getSecureDataKey(), null);
            }
            app.getModel().loadDevLicense(dm);
            app.getDataKeyStorage().saveLoginKey(dm.getLoginKey());
            app.getIdentityInfo().setOfflinePasswordHash(dm.getPassword());
            app.getBackupController().licenseChanged();
            app.getUI().sendComputerLicense(true);
            result.setResult(app.getModel().getLicense());
        } else {
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult("Dev license file not found.");
        }
    }

}
