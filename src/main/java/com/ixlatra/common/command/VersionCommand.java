package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.CPVersionUtil;

/**
 * With no argument it shows the running version. Otherwise it formats the given number as a
 * version.
 */
public class VersionCommand extends ACommonCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        try {
            if (args.length > 0) {
                // An argument that is not numeric is reported as a usage error rather than thrown.
                long version = Long.valueOf(args[0]);
                result.setResult(CPVersionUtil.asString(version));
            } else {
                result.setResult(CPVersion.asString());
            }
        } catch (NumberFormatException e) {
            result.setUsageError();
        }
    }

    public static void main(final String[] args) throws Exception {
        String[] newArgs = args;
        if (args.length == 0) {
            // With no arguments, main uses a sample version number so it can be run directly.
            newArgs = new String[] { "1244688987125" };
        }
        CommandInfo ci = new CommandInfo("version");
        CommandResult cr = new CommandResult(ci, newArgs);
        new VersionCommand().execute(cr, newArgs);
        if (cr.isSuccess()) {
            System.out.println(cr.getResult());
        } else if (cr.getError().equals(CPErrors.Command.USAGE)) {
            System.out.println(cr.getCommandUsage());
        } else {
            System.out.println("ERROR: " + cr.getError().toString());
        }
    }
}
