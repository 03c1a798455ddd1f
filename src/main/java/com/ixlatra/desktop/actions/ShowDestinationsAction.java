/*
 * Opens the destinations task and carries an optional GUID and a tab. The action passes itself to
 * showTask, which exposes them through getTab and getGuid.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowDestinationsAction extends AbstractAction {

    /**
     * Null unless the long constructor is used, and it is then autoboxed.
     */
    private final Long guid;
    private final DestinationsPanel.Tab tab;

    public ShowDestinationsAction() {
        this(DestinationsPanel.Tab.OVERVIEW);
    }

    public ShowDestinationsAction(DestinationsPanel.Tab tab) {
        this.guid = null;
        // A null tab falls back to OVERVIEW, so getTab never returns null.
        this.tab = (tab != null ? tab : DestinationsPanel.Tab.OVERVIEW);
    }

    public ShowDestinationsAction(long guid) {
        this.guid = guid;
        this.tab = DestinationsPanel.Tab.OVERVIEW;
    }

    public DestinationsPanel.Tab getTab() {
        return tab;
    }

    @Override
    public void run() {
        DestinationsPanel task = MainWindow.getInstance().getDestinationPanel();
        // When the main window has no destinations panel, nothing is shown.
        if (task != null) {
            MainWindow.getInstance().showTask(task, this);
        }
    }

    public Long getGuid() {
        return guid;
    }
}
