/*
 * Brings up the main window when run.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.view.MainWindow;

public class ShowMainWindow extends AbstractAction {

    @Override
    public void run() {
        MainWindow.getInstance().show();
    }
}
