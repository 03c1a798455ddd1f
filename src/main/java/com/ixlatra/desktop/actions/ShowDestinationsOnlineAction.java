/*
 * Destinations action that always selects the ONLINE tab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;

public class ShowDestinationsOnlineAction extends ShowDestinationsAction {

    public ShowDestinationsOnlineAction() {
        super(DestinationsPanel.Tab.ONLINE);
    }

}
