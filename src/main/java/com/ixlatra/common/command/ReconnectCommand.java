/*
 * Reconnects all peers when given no argument, or the peer whose guid parses as a long; two or
 * more arguments do nothing.
 */
package com.ixlatra.common.command;

public class ReconnectCommand extends ClientBackupCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 0) {
            app.getPeer().reconnectAll();
        } else if (args.length == 1) {
            long guid = Long.parseLong(args[0]);
            app.getPeer().reconnect(guid);
        }
    }

}
