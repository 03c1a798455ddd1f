/*
 * Shows the backup panel in the main window.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowBackupAction extends AbstractAction {

    @Override
    public void run() {
        // The action passes itself along, and the last argument is false.
        MainWindow.getInstance().showPanel(BackupPanel.class, this, false);
    }
}
