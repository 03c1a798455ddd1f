/*
 * Shows the friends panel, with an optional user id that the panel can read through getUserId.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowFriendsAction extends AbstractAction {

    /**
     * Null when no user was given, otherwise the autoboxed int.
     */
    private final Integer userId;

    public ShowFriendsAction() {
        super();
        this.userId = null;
    }

    public ShowFriendsAction(int userId) {
        super();
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    @Override
    public void run() {
        // Passes itself so the shown panel can reach getUserId.
        MainWindow.getInstance().showPanel(FriendPanel.class, this, false);
    }
}
