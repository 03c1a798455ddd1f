/*
 * Runs a command in one of three ways. It can open the command dialog, run the command locally
 * through a shared CliExecutor built from DesktopCommand, or send it to the service with a
 * UI-thread proxy as the reply target.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.command.CommandDialog;
import com.ixlatra.desktop.command.DesktopCommand;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.ui.message.CommandResponseMessage;

import org.eclipse.swt.widgets.Display;

public class CommandAction extends AbstractAction {

    /**
     * Built once per class load and shared by every instance and by every dialog opened from here.
     */
    private final static CliExecutor exec = CliExecutor.buildFromClass(null, DesktopCommand.class);
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());
    private final boolean showdlg;
    private final String command;

    /**
     * With no command, run always opens the dialog with a null initial command.
     */
    public CommandAction() {
        super();
        command = null;
        showdlg = true;
    }

    public CommandAction(String cmd) {
        super();
        command = cmd;
        showdlg = false;
    }

    public CommandAction(String cmd, boolean showdlg) {
        super();
        command = cmd;
        this.showdlg = showdlg;
    }

    @Override
    public void run() {

        // When the main shell is already disposed, no dialog can be parented, so nothing happens.
        if (showdlg) { // Show the command dialog
            if (MainWindow.getInstance().getShell().isDisposed()) {
                return;
            }
            CommandDialog dlg = new CommandDialog(MainWindow.getInstance().getShell(), exec, command);
            dlg.open();
            return;
        }

        // A leading ">" selects local execution, so ">help" runs as runAll("help"). Any other text
        // is sent to the service, and command must be non-null on this path.
        if (command.startsWith(">")) { // Run through the desktop executor

            exec.runAll(command.substring(1));

        } else {
            Services.getInstance().sendCommand(command, responseProxy);
        }
    }

    public void receiveMessage(CommandResponseMessage response) {
    }
}
