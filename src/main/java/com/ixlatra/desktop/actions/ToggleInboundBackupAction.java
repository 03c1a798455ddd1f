/*
 * Works on a cloned config and changes nothing when the setting is locked. Before inbound backup
 * is turned off, it totals the manifest sizes of every other computer backing up here. If any data
 * exists, it asks for OK/Cancel confirmation, and anything other than OK leaves the setting
 * unchanged.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.MessageBox;

import java.util.List;

/**
 * Toggles the listenForBackup setting in ServicePeerConfig and updates this in the config service.
 */
public class ToggleInboundBackupAction extends AbstractAction {
    /**
     * Turning inbound backup on never asks for confirmation.
     */
    public void run() {
        final ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        boolean locked = sc.servicePeer.listenForBackup.isLocked();
        if (!locked) {
            boolean listen = sc.servicePeer.listenForBackup.getValue().booleanValue();
            if (listen) { // turning off inbound backup
                int count = 0;
                long bytes = 0;
                final List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
                // Only other computers that are sources are counted. For example, two sources of
                // 1000 and 500 bytes give count 2 and bytes 1500.
                for (ComputerModel c : computers) {
                    if (!c.isSelf() && c.isSource()) {
                        BackupStatsModel stats = BackupStatsCollection.getInstance().getSourceBackupStats(c.getGuid());
                        long used = stats.getManifestSize();
                        bytes += used;
                        count++;
                    }
                }
                // Sources whose total manifest size is 0 bytes cause no prompt.
                if (bytes > 0 && count > 0) {
                    String usedText = CPFormatter.getFileSizeString(bytes);
                    String title = CPText.getString("warning.message.title");
                    String msg = CPText.getString("Settings.Backup.Inbound.warning.message", count, usedText);
                    String confirm = CPText.getString("Global.confirm");
                    final CPMessageBox mb = new CPMessageBox(MainWindow.getInstance().getShell());
                    mb.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
                    mb.open();
                    MessageBox.ButtonId result = mb.getResult();
                    if (result != MessageBox.ButtonId.OK) {
                        return;
                    }
                }
            }
            // Only the clone is changed here, and updateConfig sends it to the service.
            sc.servicePeer.listenForBackup.setValue(!listen);

            Services.getInstance().updateConfig(sc, null);
        }
    }
}
