/*
 * Builds and opens the attach-archive dialog on the main window's shell. It uses either the
 * supplied archive properties and child GUID or nulls for both.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.backup.AttachArchiveDialog;
import com.ixlatra.desktop.view.MainWindow;

import java.util.Properties;

import org.eclipse.swt.widgets.Shell;

// Attach Archive Action serves as a wrapper to show the AttachArchiveDialog.
public class AttachArchiveAction extends AbstractAction {

    /**
     * Always true, so the dialog is always told to show the backup view on success.
     */
    private final boolean showBackupOnSuccess = true;
    private final Properties archiveProperties;
    private final Long childGuid;

    /**
     * Leaves both values null, and they reach the dialog as nulls.
     */
    public AttachArchiveAction() {
        archiveProperties = null;
        childGuid = null;
    }

    /**
     * The implicit super() still runs AbstractAction's constructor, so the response proxy is bound
     * here too.
     */
    public AttachArchiveAction(Properties archiveProperties, Long childGuid) {
        this.archiveProperties = archiveProperties;
        this.childGuid = childGuid;
    }

    @Override
    public void run() {
        Shell shell = MainWindow.getInstance().getShell();
        AttachArchiveDialog dlg = new AttachArchiveDialog(shell, archiveProperties, showBackupOnSuccess, childGuid);
        dlg.open();
    }
}
