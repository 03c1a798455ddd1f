/*
 * Hosts the Destinations task as a tab folder whose tabs are built lazily on the first non-null
 * show event, not in the constructor. createTabs records two SocialNetworkModel settings, and
 * handleModelUpdate, fired by changes to the current user, rebuilds the whole folder when either
 * differs from the recorded copy. The tabs map links each Tab constant to its TabItem; onShow,
 * hide and the rebuild all go through it, casting each item's control to IDestinationsTab.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class DestinationsPanel extends TaskPanel {

    //-- EVENTS --//

    static public interface Event {
        /**
         * Event type this panel is tied to through getEventClass; it carries no payload, so the
         * superclass gets null.
         */
        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 8794846007623933477L;

            public ShowPanelEvent() {
                super(null);
            }
        }
    }

    //-- TABS --//

    static public enum Tab {
        OVERVIEW,
        FRIEND,
        COMPUTER,
        EXTERNAL_DRIVE,
        ONLINE
    }

    //-- INSTANCE --//

    private TabFolder tabFolder;
    private AppComposite whiteBox;
    /**
     * Holds only the tabs built by the last createTabs call: OVERVIEW and ONLINE always, the other
     * three depending on settings or app mode.
     */
    private Map<Tab, TabItem> tabs = new HashMap<Tab, TabItem>();
    /**
     * Snapshot taken in createTabs and compared with the live setting in handleModelUpdate to
     * detect a change; the same applies to allowLocalFolders.
     */
    private boolean autoOfferSelf;
    private boolean allowLocalFolders;

    public DestinationsPanel(Composite parent) {
        super(parent, "Destinations", "button_task_destinations", false);

        // Needed because inside the anonymous listener 'this' would be the listener, not the
        // panel.
        final DestinationsPanel self = this;
        final UserModel myUser = UserListModel.getInstance().getMyUser();
        // Observe my user until this panel is disposed
        myUser.addObserver(this);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                myUser.removeObserver(self);
            }
        });
    }

    private void createTabs() {
        CPFormBuilder form = new CPFormBuilder(this);
        form.layout().margin(16, 1, 15, 15).spacing(0);

        autoOfferSelf = SocialNetworkModel.getInstance().isAutoOfferSelf();
        allowLocalFolders = SocialNetworkModel.getInstance().isAllowLocalFolders();

        // TABFOLDER
        tabFolder = new TabFolder(this, SWT.TOP);
        // Set background color for Linux/Solaris
        if (SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux)) {
            tabFolder.setBackground(CPColor._CommonColor.WHITE);
        }
        // THE TABS
        // OVERVIEW
        DestinationsOverviewTab overview = new DestinationsOverviewTab(tabFolder);
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        String name = overview.getString("Destinations.Overview.tab");
        item.setText(name);
        item.setControl(overview);
        tabs.put(Tab.OVERVIEW, item);

        // The Friend tab exists only in consumer mode; elsewhere a request for Tab.FRIEND finds
        // nothing in the map and onShow falls back to Overview.
        if (AppModel.getInstance().isConsumer()) {
            // FRIEND
            DestinationsFriendsTab friend = new DestinationsFriendsTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NONE);
            name = friend.getString("Destinations.Friends.tab");
            item.setText(name);
            item.setControl(friend);
            tabs.put(Tab.FRIEND, item);
        }

        // COMPUTER
        if (autoOfferSelf) {
            DestinationsComputersTab computer = new DestinationsComputersTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NONE);
            name = computer.getString("Destinations.Computers.tab");
            item.setText(name);
            item.setControl(computer);
            tabs.put(Tab.COMPUTER, item);
        }

        if (allowLocalFolders) {
            // FOLDER
            DestinationsFoldersTab drive = new DestinationsFoldersTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NONE);
            name = drive.getString("Destinations.Folder.tab");
            item.setText(name);
            item.setControl(drive);
            tabs.put(Tab.EXTERNAL_DRIVE, item);
        }

        // ONLINE
        DestinationsOnlineTab online = new DestinationsOnlineTab(tabFolder);
        item = new TabItem(tabFolder, SWT.NONE);
        name = online.getString("Destinations.Online.tab");
        item.setText(name);
        item.setControl(online);
        tabs.put(Tab.ONLINE, item);

        // FORM LAYOUTS
        form.layout(tabFolder).leftEdge().topEdge().rightEdge().bottomEdge();

        // Only on Windows is whiteBox created, so on other systems it stays null, which
        // handleModelUpdate checks before disposing it.
        if (SystemProperties.isOs(Os.Windows)) {
            whiteBox = form.createChild(null, SWT.NONE);
            form.layout(whiteBox).whiteBox(tabFolder, CPColor.BACKGROUND);
        }

        layout(true, true);
    }

    /**
     * Called when the 'myUser' model changes. Recreates the tabs if the computer or local folder
     * destination settings changed since the tabs were created.
     */
    public void handleModelUpdate(UserModel user) {
        // Before the first show nothing has been built, so updates are ignored; the later
        // createTabs reads the current settings anyway.
        if (tabFolder != null) {
            boolean userAutoOfferSelf = SocialNetworkModel.getInstance().isAutoOfferSelf();
            boolean userAllowLocalFolders = SocialNetworkModel.getInstance().isAllowLocalFolders();
            if (userAutoOfferSelf != autoOfferSelf || userAllowLocalFolders != allowLocalFolders) {
                // recreate the tabs as necessary
                tabFolder.dispose();
                tabs.clear();
                if (whiteBox != null) {
                    whiteBox.dispose();
                }
                // This creates everything...
                createTabs();
            }
        }
    }

    @Override
    public void onShow(IEvent event) {
        // A null event does nothing at all, not even the lazy tab creation.
        if (event == null) {
            return;
        }
        if (tabFolder == null) {
            createTabs();
        }

        TabItem item = null;
        long guid = 0;
        // Choice order: the first tab whose control reports the guid (only when guid > 0), then
        // the tab named by the action, then Overview. Example: guid 42 known only to the Computers
        // tab selects Computers whatever getTab() says; a null guid with getTab() == FRIEND
        // outside consumer mode gets null from the map and ends on Overview.
        if (event instanceof ShowDestinationsAction) {
            ShowDestinationsAction dstAction = (ShowDestinationsAction) event;
            if (dstAction.getGuid() != null) {
                guid = dstAction.getGuid();
                if (guid > 0) {
                    // HashMap order is unspecified, so if several tabs report the same guid any of
                    // them may be chosen.
                    for (TabItem t : tabs.values()) {
                        IDestinationsTab dt = (IDestinationsTab) t.getControl();
                        if (dt.hasComputer(guid)) {
                            item = t;
                            break;
                        }
                    }
                }
            }
            if (item == null) {
                item = tabs.get(dstAction.getTab());
            }
        }
        if (item == null) {
            item = tabs.get(Tab.OVERVIEW);
        }

        tabFolder.setSelection(item);

        // Every live tab is told the guid, which stays 0 when none was given or the event was not
        // a ShowDestinationsAction.
        for (TabItem t : tabs.values()) {
            if (!t.isDisposed()) { // Could already be disposed
                IDestinationsTab dt = (IDestinationsTab) t.getControl();
                dt.selectComputer(guid);
            }
        }
    }

    @Override
    public boolean hide() {
        if (isDisposed()) {
            return true;
        }

        boolean hide = true;
        for (TabItem t : tabs.values()) {
            // A disposed tab makes the panel report it can hide without asking the remaining tabs.
            if (t.isDisposed()) {
                return true;
            }
            IDestinationsTab dt = (IDestinationsTab) t.getControl();
            // The compound &= still calls dt.hide() on every tab after one returns false; the
            // result is true only if all agree, and true when no tabs exist yet.
            hide &= dt.hide();
        }
        return hide;
    }

    @Override
    public Class<Event.ShowPanelEvent> getEventClass() {
        return Event.ShowPanelEvent.class;
    }

}
