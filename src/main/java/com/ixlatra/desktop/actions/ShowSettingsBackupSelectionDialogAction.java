/*
 * Opens the backup selection dialog for a given backup set configuration on the main window's
 * shell.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.task.backup.BackupSelectionDialog;
import com.ixlatra.desktop.view.MainWindow;

public class ShowSettingsBackupSelectionDialogAction extends AbstractAction {

    private final BackupSetConfigModel config;
    /**
     * Passed to the dialog as is, together with config.
     */
    private final boolean saveConfig;

    public ShowSettingsBackupSelectionDialogAction(BackupSetConfigModel config, boolean saveConfig) {
        super();
        this.config = config;
        this.saveConfig = saveConfig;
    }

    @Override
    public void run() {
        // A new dialog is built each time the action runs.
        final BackupSelectionDialog dlg = new BackupSelectionDialog(MainWindow.getInstance().getShell(), config, saveConfig);
        dlg.open();
    }
}
