/*
 * Builds the pop-up menu for the backup sources list. It has a share item showing this computer's
 * backup code (consumer mode only), then attach archive, toggle inbound backup, a separator and
 * settings. Each item runs its action through ActionManager. The menu observes this computer's
 * model so the share label follows code changes, and stops observing when the menu is disposed.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class BackupSourcesMenu implements IModelObserver {

    private final ComputerModel myComputer;
    private final Menu menu;
    private final MenuItem share, attach, disable, settings;

    public BackupSourcesMenu(Shell shell) {
        // The anonymous dispose listener needs the menu object itself, because inside it `this` is
        // the listener.
        final BackupSourcesMenu self = this;
        myComputer = SocialNetworkModel.getInstance().getMyComputer();

        menu = new Menu(shell, SWT.POP_UP);

        if (AppModel.getInstance().isConsumer()) {
            share = new MenuItem(menu, SWT.PUSH);
            String code = myComputer.getBackupCode();
            // A missing backup code is passed as an empty string so the label's placeholder still
            // gets one argument.
            Object[] objects = (LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" });
            share.setText(CPText.getString("Backup.Sources.Menu.share", objects));
            share.setImage(CPImage.getImage("icon_backup_code"));

            // Opens the general settings tab first, then the inbound backup dialog; this is the
            // same sequence the settings item runs.
            share.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                    ActionManager.run(new ShowSettingsBackupInboundDialogAction());
                }
            });
        } else {
            share = null;
        }

        attach = new MenuItem(menu, SWT.PUSH);
        attach.setText(CPText.getString("Backup.Sources.Menu.attach"));
        attach.setImage(CPImage.getImage("icon_folder_removable_drive"));
        attach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                //switch to the attach source panel
                ActionManager.run(new AttachArchiveAction());
            }
        });

        disable = new MenuItem(menu, SWT.PUSH);
        disable.setText(CPText.getString("Backup.Sources.Menu.disable"));
        disable.setImage(CPImage.getImage("icon_disable"));
        disable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ToggleInboundBackupAction());
            }
        });

        new MenuItem(menu, SWT.SEPARATOR);

        settings = new MenuItem(menu, SWT.PUSH);
        settings.setText(CPText.getString("Backup.Sources.Menu.settings"));
        settings.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });

        myComputer.addObserver(this);
        menu.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                myComputer.removeObserver(self);
            }
        });
    }

    /**
     * Calling setVisible on a disposed SWT widget throws, so a disposed menu is left alone.
     */
    public void setVisible(boolean visible) {
        if (!menu.isDisposed()) {
            menu.setVisible(visible);
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public void handleModelUpdate(ComputerModel model) {
        // The label is rebuilt only when the share item exists and is not disposed, and only for
        // an update about this computer; the placeholder handling matches the constructor's.
        if (share != null && model.isSelf() && !share.isDisposed()) {
            String code = model.getBackupCode();
            Object[] objects = (LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" });
            String txt = CPText.getString("Backup.Sources.Menu.share", objects);
            share.setText(txt);
        }
    }

}
