/*
 * Opens the inbound backup settings dialog on the main window's shell.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsBackupInboundDialog;
import com.ixlatra.desktop.view.MainWindow;

public class ShowSettingsBackupInboundDialogAction extends AbstractAction {

    @Override
    public void run() {
        final SettingsBackupInboundDialog dlg = new SettingsBackupInboundDialog(MainWindow.getInstance().getShell());
        dlg.open();
    }
}
