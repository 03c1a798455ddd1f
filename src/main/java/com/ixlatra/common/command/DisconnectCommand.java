/*
 * Marks the command UI to close, then disconnects every peer when given no argument, or the peer
 * whose guid parses as a long; two or more arguments only close the UI.
 */
package com.ixlatra.common.command;

public class DisconnectCommand extends ClientBackupCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        result.setCloseCommandUI(true);
        if (args.length == 0) {
            app.getPeer().disconnect();
        } else if (args.length == 1) {
            long guid = Long.parseLong(args[0]);
            app.getPeer().disconnect(guid);
        }
    }

}
