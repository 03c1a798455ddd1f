/*
 * Opens settings on the BACKUP tab and then selects one backup set in it.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.swt.util.ActionManager;

public class ShowSettingsBackupSetAction extends AbstractAction {

    private final long backupSetId;

    public ShowSettingsBackupSetAction(long backupSetId) {
        this.backupSetId = backupSetId;
    }

    @Override
    public void run() {
        // runSynch is used so the settings panel is already current before the cast on the next
        // line.
        ActionManager.runSynch(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
        ((SettingsPanel) MainWindow.getInstance().getCurrentPanel()).selectBackupSet(backupSetId);
    }

}
