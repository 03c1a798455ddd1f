/*
 * Reads or sets the JVM maximum heap option. With "mx" and a value, the value is checked and
 * normalized to megabytes. It is then written to the platform's Java option file and to the app
 * config, with an optional restart afterwards. Every successful "mx" call returns the -Xmx option
 * as the file now holds it.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ServiceJavaOptionUpdaterFactory;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class JavaCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(JavaCommand.class);

    public interface Option {
        String MX = "mx";
        String RESTART = "restart";
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        final String command = getArgument(0, false, args);
        // "mx" is the only action; any other first argument, or none, is a usage error.
        if (LangUtils.hasValue(command) && LangUtils.equals(Option.MX, command)) {
            String value = getArgument(1, false, args);
            log.info("Running java command", value);
            try {
                final JavaOptionUpdater updater = ServiceJavaOptionUpdaterFactory.getServiceJavaOptionUpdater(SystemProperties.getOs());
                updater.loadFile();
                // Without a value, the file is only loaded and the current -Xmx is returned
                // unchanged.
                if (LangUtils.hasValue(value)) {
                    final boolean numbersOnly = value.matches("^[0-9]+$"); // just a number is megabytes
                    // Accepts digits alone, or digits followed by m or M with an optional b or B.
                    // "512", "512m" and "2048MB" pass; "2g" is rejected.
                    if (!numbersOnly && !value.matches("^[0-9]+[mM][bB]?$")) {
                        log.warn("Unable to set option, value must be numbers only.");
                        result.setUsageError();
                        return; // abort
                    }
                    if (numbersOnly) {
                        // A bare number gets an 'm' suffix, so "512" is written as "512m".
                        value += 'm'; // just a number is megabytes
                    }
                    updater.setOption("-Xmx", value);
                    updater.writeFile();

                    // save it to our config as well
                    app.getConfig().javaMemoryHeapMax.setValue(value.trim().toLowerCase());
                    app.saveConfig();

                    // Restart runs only after both the file and the config are saved, so the new
                    // heap value is already on disk. The restart keyword may appear anywhere in
                    // the arguments.
                    if (isOption(Option.RESTART, args)) {
                        app.restart();
                    }
                }
                final String options = updater.getOption("-Xmx");
                result.setResult(options);
            } catch (final Throwable e) {
                log.warn("Unable to run JavaCommand", e);
                result.setError(CPErrors.Global.SYSTEM);
            }
        } else {
            result.setUsageError();
        }
    }
}
