/*
 * Opens the dialog for resetting the archive password, parented to the main window's shell.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsSecurityResetArchivePasswordDialog;
import com.ixlatra.desktop.view.MainWindow;

public class ShowResetArchivePasswordDialogAction extends AbstractAction {

    @Override
    public void run() {
        final SettingsSecurityResetArchivePasswordDialog dlg = new SettingsSecurityResetArchivePasswordDialog(MainWindow
                .getInstance().getShell());
        dlg.open();
    }
}
