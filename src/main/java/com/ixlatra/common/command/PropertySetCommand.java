/*
 * Sets a system property from a name and a value. Fewer than two arguments, or an empty name or
 * value, yield a USAGE error; extra arguments are ignored.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Validate;

public class PropertySetCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length < 2) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        String name = args[0];
        // The emptiness check runs on the value returned by Validate.filter, not on the raw
        // argument. The name is used untrimmed, unlike in PropertyRemoveCommand.
        String value = Validate.filter(args[1]);
        if (!LangUtils.hasValue(name) || !LangUtils.hasValue(value)) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        if (!LangUtils.hasValue(name)) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        SystemProperties.setProperty(name, value);
    }

}
