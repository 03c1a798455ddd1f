/*
 * Sets one system property to null through SystemProperties.setProperty. Anything other than
 * exactly one non-empty name yields a USAGE error.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class PropertyRemoveCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length != 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        String name = args[0];
        if (!LangUtils.hasValue(name)) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        // The name is trimmed, so ' a.b ' targets 'a.b'.
        SystemProperties.setProperty(name.trim(), null);
    }

}
