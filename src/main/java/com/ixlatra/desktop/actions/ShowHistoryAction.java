/*
 * Shows the history panel in the main window.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowHistoryAction extends AbstractAction {

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(HistoryPanel.class, this, false);
    }
}
