/*
 * Runs "reconnectAuthority" through ActionManager as a CommandAction.
 */
package com.ixlatra.desktop.actions;

import com.renrilin.swt.util.ActionManager;

public class RetryDownloadAction extends AbstractAction {

    @Override
    public void run() {
        // No ">" prefix and no dialog, so the command goes to the service.
        ActionManager.run(new CommandAction("reconnectAuthority"));
    }
}
