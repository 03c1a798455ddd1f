/*
 * Shows the settings panel and exposes which tab to select through getTab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowSettingsAction extends AbstractAction {

    private final SettingsPanel.Tabs tab;

    public ShowSettingsAction() {
        // With no argument, the GENERAL tab is used.
        this(SettingsPanel.Tabs.GENERAL);
    }

    public ShowSettingsAction(SettingsPanel.Tabs tab) {
        super();
        // Unlike ShowDestinationsAction, this does not replace a null tab with a default.
        this.tab = tab;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(SettingsPanel.class, this, false);
    }

    public SettingsPanel.Tabs getTab() {
        return tab;
    }

}
