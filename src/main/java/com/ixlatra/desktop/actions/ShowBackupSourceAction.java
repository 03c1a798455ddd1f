/*
 * Shows the backup panel and then the source panel for one computer GUID.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowBackupSourceAction extends AbstractAction {

    private long guid;

    public ShowBackupSourceAction(long guid) {
        super();
        this.guid = guid;
    }

    @Override
    public void run() {
        // The backup panel must be shown first, before the main window's backup panel is asked to
        // show the source.
        MainWindow.getInstance().showPanel(BackupPanel.class, this, false);
        MainWindow.getInstance().getBackupPanel().showBackupSourcePanel(guid);
    }
}
