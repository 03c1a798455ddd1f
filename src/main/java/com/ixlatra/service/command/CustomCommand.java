/*
 * Handles only the delete option, which removes the relative skin/custom and lang/custom
 * directories and reports the absolute path of each one that was removed. Any other arguments
 * produce a usage error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.io.FileUtility;

import java.io.File;

public class CustomCommand extends AServiceCommand {

    public interface Option {
        String DELETE = "delete";
    }

    public enum Error {
        CUSTOM_NOT_FOUND
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        if (isOption(Option.DELETE, args)) {

            final File skinDir = new File("skin/custom/");
            final File langDir = new File("lang/custom/");

            final boolean deletedSkin = FileUtility.deleteAll(skinDir, true, true);
            final boolean deletedLang = FileUtility.deleteAll(langDir, true, true);

            // An error is set only when neither delete returned true. If both directories are also
            // absent there was nothing to remove, so CUSTOM_NOT_FOUND is reported; otherwise a
            // directory exists but could not be deleted, which is a system error.
            if (!deletedLang && !deletedSkin) {
                if (!skinDir.exists() && !langDir.exists()) {
                    result.setError(Error.CUSTOM_NOT_FOUND);
                } else {
                    result.setSystemError();
                }
            } else {
                // Only directories whose delete returned true are listed, so removing just the
                // skin folder yields a single indented path line.
                String msg = "Deleted custom directories:";
                if (deletedSkin) {
                    msg += "\n  " + skinDir.getAbsolutePath();
                }
                if (deletedLang) {
                    msg += "\n  " + langDir.getAbsolutePath();
                }
                result.setResult(msg);
            }
        } else {
            result.setUsageError();
        }
    }
}
