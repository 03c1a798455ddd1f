/*
 * Destinations action that always selects the FRIEND tab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;

public class ShowDestinationsFriendsAction extends ShowDestinationsAction {

    public ShowDestinationsFriendsAction() {
        super(DestinationsPanel.Tab.FRIEND);
    }

}
