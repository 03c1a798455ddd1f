/*
 * Opens the reassign-identity dialog on the main window's shell.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.desktop.view.ReassignIdentityDialog;

public class ShowReassignIdentityDialogAction extends AbstractAction {

    @Override
    public void run() {
        final ReassignIdentityDialog dlg = new ReassignIdentityDialog(MainWindow.getInstance().getShell());
        dlg.open();
    }
}
