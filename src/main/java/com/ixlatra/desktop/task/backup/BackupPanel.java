/*
 * Builds the backup task panel, a single vertically sorted composite that stacks alert messages,
 * password and key prompts, an upgrade reminder, one portlet per backup set and a backup-sources
 * portlet. The constructor registers the panel as observer of the alert, license, social and
 * config models; each model change runs modelUpdate, which creates, repositions or disposes those
 * widgets so they match current state. While modelUpdate works, destinationParent's delay flag
 * makes layout() return early, and a full shell layout runs once it is cleared.
 * showBackupSourcePanel temporarily swaps the message composite for a source panel, and most
 * message-item events are forwarded to listeners through sendEvent.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.CpcVersionErrorMessage;
import com.ixlatra.desktop.messageitems.CreateArchivePasswordMessage;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MessageItemFactory;
import com.ixlatra.desktop.messageitems.MissingCustomKeyMessage;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.messageitems.UpgradeReminderMessage;
import com.ixlatra.desktop.model.AlertModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.swt.layout.VerticalSortLayout;
import com.renrilin.swt.util.SWTUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public class BackupPanel extends TaskPanel implements MessageItem.Event.Listener {

    public static interface Event {

        /**
         * Event type this panel reports through getEventClass; it is built with a null source.
         */
        public static class ShowPanelEvent extends TaskEvent {

            private static final long serialVersionUID = 877643947781202386L;

            public ShowPanelEvent() {
                super(null);
            }

        }
    }

    // 60 days
    private static final long UPGRADE_REMINDER_INTERVAL = 5184000000L;

    /**
     * Shared application model, read on every update and used to find computers, alerts and system
     * state.
     */
    private final AppModel appModel;
    private final CPGridFormBuilder form;
    /**
     * Alert message items keyed by getMessageId; modelUpdate also locks on this map while
     * reconciling, so iteration and removal happen as one step.
     */
    private final Map<String, MessageItem> messageItems = Collections.synchronizedMap(new HashMap<String, MessageItem>());
    private final AppComposite messageComposite;
    private final BackupSourcesPortlet sources;
    private BackupSourcePanel backupSourcePanel;
    /**
     * Backup-set portlets keyed by backup set id, kept in step with the config's backup sets by
     * modelUpdate.
     */
    private final Map<Long, BackupSetPortlet> backupSets = Collections.synchronizedMap(new HashMap<Long, BackupSetPortlet>());
    /**
     * The three prompt fields are created lazily; null means the prompt is not currently shown.
     */
    private MissingDataPasswordMessage missingDataPasswordMessage;
    private CreateArchivePasswordMessage createArchivePasswordMessage;
    private MissingCustomKeyMessage missingCustomKeyMessage;
    /**
     * Null when not shown or after being closed; showUpgradeReminder may recreate it on a later
     * update.
     */
    private UpgradeReminderMessage upgradeReminderMessage = null;

    /**
     * Created once in the constructor and kept for the panel's lifetime.
     */
    private final CpcVersionErrorMessage cpcVersionErrorMessage;
    /**
     * Its delay-layout flag is checked by layout(), and its layout() is called after each full
     * update.
     */
    private final DestinationParent destinationParent = new DestinationParent(this);

    /**
     * Ordinals act as sort keys for VerticalSortData, so reordering constants moves messages;
     * DESTINATIONS (ordinal 11) is also the base added to each backup set's priority.
     */
    public enum MessagePriority {
        WELCOME,
        REASSIGN_IDENTITY,
        CPC_VERSION_ERROR,
        TARGET_MODE,
        ALERT_WARNINGS,
        ALERT_GENERAL,
        FREE_TRIAL,
        RESTORE_STATUS,
        CREATE_DATA_PASSWORD,
        MISSING_DATA_PASSWORD,
        MISSING_CUSTOM_KEY,
        DESTINATIONS,
    }

    /**
     * Disposes every backup-set portlet and alert item and empties both maps; the prompts,
     * reminder, version-error message and sources portlet are left alone, and the next modelUpdate
     * rebuilds what is needed.
     */
    public void clear() {
        for (BackupSetPortlet portlet : backupSets.values()) {
            portlet.dispose();
        }
        backupSets.clear();
        for (MessageItem msg : messageItems.values()) {
            msg.dispose();
        }
        messageItems.clear();
    }

    /**
     * Gap passed to VerticalSortLayout between stacked messages.
     */
    private static int MESSAGE_SPACING = 9;

    @Override
    public Class<Event.ShowPanelEvent> getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    public BackupPanel(Composite parent) {
        super(parent, "button_task_backup", true);
        AppTimer.begin(getClass().getSimpleName());
        appModel = AppModel.getInstance();
        // Observer registration comes first, so later changes in any of these models reach
        // modelUpdate.
        appModel.getAlertsListModel().addObserver(this);
        LicenseModel licenseModel = appModel.getLicenseModel();
        licenseModel.addObserver(this);
        appModel.getSocial().addObserver(this);
        ConfigModel.getInstance().addObserver(this);
        AppComposite main = new AppComposite(getContents(), null, SWT.NONE);
        form = new CPGridFormBuilder(main);
        form.layout().compact().margin(15, 1, 0, 15);
        // Every message, prompt and portlet is a child of this composite and is ordered by its
        // VerticalSortData.
        messageComposite = new AppComposite(main, getId(), SWT.NONE);
        form.layout(messageComposite).fill(true, true);

        // composites usually need a layout
        final VerticalSortLayout layout = new VerticalSortLayout(MESSAGE_SPACING, true, 3);
        layout.setMarginRight(15);
        messageComposite.setLayout(layout);
        messageComposite.setBackground(CPColor.BACKGROUND);

        this.cpcVersionErrorMessage = new CpcVersionErrorMessage(messageComposite, appModel.getSocial().getCpc(),
                appModel.getAlertsListModel());
        this.cpcVersionErrorMessage.create();
        this.cpcVersionErrorMessage.setBackground(CPColor.BACKGROUND);
        this.cpcVersionErrorMessage.setLayoutData(new VerticalSortData(MessagePriority.CPC_VERSION_ERROR));
        // Seeds the version-error message with the current computer state instead of waiting for
        // the first update.
        this.cpcVersionErrorMessage.handleModelUpdate(appModel.getSocial().getCpc());

        showUpgradeReminder();

        sources = new BackupSourcesPortlet(messageComposite, destinationParent, appModel);
        // Largest possible sort key, so no message or set portlet can sort past it.
        sources.setLayoutData(new VerticalSortData(Integer.MAX_VALUE));
        sources.addListener(getListener());
        // Hidden until modelUpdate decides whether any sources should be shown.
        SWTUtil.setVisible(sources, false);

        AppTimer.end(getClass().getSimpleName());
    }

    /**
     * Shows the reminder only for a consumer with a free or trial license, when none exists yet
     * and recentDisplay reports no display within the 60-day interval; the null check prevents
     * duplicates because this runs both at construction and after each update.
     */
    private void showUpgradeReminder() {
        boolean free = LicenseModel.getInstance().isFree() || LicenseModel.getInstance().isTrial();
        if (appModel.isConsumer() && free && upgradeReminderMessage == null) {
            boolean displayedRecently = appModel.getDesktopProperties().recentDisplay("MessageDisplayed.UpgradeReminder",
                    UPGRADE_REMINDER_INTERVAL);
            if (!displayedRecently) {
                upgradeReminderMessage = new UpgradeReminderMessage(messageComposite);
                upgradeReminderMessage.create();
                upgradeReminderMessage.setBackground(CPColor.BACKGROUND);
                upgradeReminderMessage.setLayoutData(new VerticalSortData(MessagePriority.FREE_TRIAL));
                // Listener lets a close reach handleEvent, which disposes it and resets the field.
                upgradeReminderMessage.addListener(listener);
            }
        }
    }

    /**
     * BackupPanel is an Observer of the models it registers with, so changes in them call this method
     */
    public void modelUpdate(Model model) {
        // Without the local computer model or a login nothing is changed, including prompts and
        // portlets.
        ComputerModel cpc = appModel.getSocial().getComputers().getCpc();
        if (cpc == null) {
            return;
        }
        if (!LicenseModel.getInstance().isLoggedIn()) {
            return;
        }
        try {
            // Suppresses layout() while widgets are created and disposed below; the outer finally
            // always clears the flag.
            destinationParent.setDelayLayout(true);

            boolean readyForBackup = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets.isReadyForBackup();
            boolean missingSecureArchiveKey = appModel.getSystem().isSecureArchiveKeyMissing();
            // Data password and custom key prompts only count once the backup sets are ready for
            // backup.
            boolean missingDataPassword = (appModel.getSystem().isPrivateDataPasswordMissing() && readyForBackup);
            boolean missingCustomKey = (appModel.getSystem().isCustomDataKeyMissing() && readyForBackup);
            // At most one prompt is created per call, in the order archive key, data password,
            // custom key; an existing prompt is disposed only when its own condition is false, so
            // an earlier prompt can remain next to a newly created one.
            if (missingSecureArchiveKey) {
                if (createArchivePasswordMessage == null) {
                    createArchivePasswordMessage = new CreateArchivePasswordMessage(messageComposite);
                    createArchivePasswordMessage.create();
                    createArchivePasswordMessage.addListener(listener);
                    createArchivePasswordMessage.setLayoutData(new VerticalSortData(MessagePriority.CREATE_DATA_PASSWORD));
                    createArchivePasswordMessage.setBackground(CPColor.BACKGROUND);
                }
                createArchivePasswordMessage.setFocus();
            } else if (missingDataPassword) {
                if (missingDataPasswordMessage == null) {
                    missingDataPasswordMessage = new MissingDataPasswordMessage(messageComposite);
                    missingDataPasswordMessage.create();
                    missingDataPasswordMessage.addListener(listener);
                    missingDataPasswordMessage.setLayoutData(new VerticalSortData(MessagePriority.MISSING_DATA_PASSWORD));
                    missingDataPasswordMessage.setBackground(CPColor.BACKGROUND);
                }
                missingDataPasswordMessage.setFocus();
            } else if (missingCustomKey) {
                if (missingCustomKeyMessage == null) {
                    missingCustomKeyMessage = new MissingCustomKeyMessage(messageComposite);
                    missingCustomKeyMessage.create();
                    missingCustomKeyMessage.setLayoutData(new VerticalSortData(MessagePriority.MISSING_CUSTOM_KEY));
                    missingCustomKeyMessage.setBackground(CPColor.BACKGROUND);
                }
            }
            if (!missingSecureArchiveKey && createArchivePasswordMessage != null) {
                createArchivePasswordMessage.dispose();
                createArchivePasswordMessage = null;
            }
            if (!missingDataPassword && missingDataPasswordMessage != null) {
                missingDataPasswordMessage.dispose();
                missingDataPasswordMessage = null;
            }
            if (!missingCustomKey && missingCustomKeyMessage != null) {
                missingCustomKeyMessage.dispose();
                missingCustomKeyMessage = null;
            }

            try {
                setLayoutDeferred(true);
                BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
                // Removals are collected first because disposing while iterating the map's values
                // would change the collection being walked.
                List<BackupSetPortlet> removals = new ArrayList<BackupSetPortlet>();
                for (BackupSetPortlet portlet : backupSets.values()) {
                    // A portlet goes when its set no longer exists, or when the set is neither
                    // ready for backup nor the default; a default set keeps its portlet even when
                    // not ready.
                    BackupSetConfig set = sets.get(portlet.getBackupSetId());
                    if (set == null) {
                        removals.add(portlet);
                    } else if (!set.isReadyForBackup() && !set.isDefault()) {
                        removals.add(portlet);
                    }
                }
                for (BackupSetPortlet portlet : removals) {
                    backupSets.remove(portlet.getBackupSetId());
                    portlet.dispose();
                }

                // Same rule as the removal filter, so every shown set has exactly the portlets
                // kept above plus any created below.
                List<BackupSetConfig> shownSets = new ArrayList<BackupSetConfig>();
                for (BackupSetConfig set : sets.values()) {
                    if (set.isReadyForBackup() || set.isDefault()) {
                        shownSets.add(set);
                    }
                }

                // Example: a default set plus one ready set gives 2 shown sets and portlet mode
                // true; the default alone gives false, and existing portlets are switched to
                // match.
                boolean portletMode = shownSets.size() > 1;

                for (BackupSetConfig set : shownSets) {
                    // Example: DESTINATIONS ordinal 11 plus a set priority of 2 gives sort key 13,
                    // placing sets after every message priority.
                    int sortOrder = MessagePriority.DESTINATIONS.ordinal() + set.priority.getValue().intValue();
                    BackupSetPortlet portlet = backupSets.get(set.getId());
                    if (portlet != null) {
                        if (!portlet.isDisposed()) {
                            portlet.setLayoutData(new VerticalSortData(sortOrder));
                            portlet.setPortletMode(portletMode);
                        } else {
                            assert false;
                        }
                    } else {
                        portlet = new BackupSetPortlet(messageComposite, destinationParent, set.getId(), portletMode);
                        portlet.setLayoutData(new VerticalSortData(sortOrder));
                        backupSets.put(set.getId(), portlet);
                    }
                }
            } finally {
                setLayoutDeferred(false);
            }

            // check again for the upgrade reminder after the updates above
            showUpgradeReminder();

            // Sources show when listening for backups on a consumer install; otherwise only when
            // some computer other than this one is a source.
            boolean showSources = ConfigModel.getInstance().getConfig().servicePeer.listenForBackup.getValue().booleanValue();
            showSources &= appModel.isConsumer();
            if (!showSources) {
                // still show the sources when another computer backs up to this one
                boolean sourceExists = false;
                List<ComputerModel> computers = appModel.getSocial().getComputers().getComputerModelsClone();
                for (ComputerModel cm : computers) {
                    if (cm.isSource() && !cm.isSelf()) {
                        sourceExists = true;
                        break;
                    }
                }
                showSources |= sourceExists;
            }
            SWTUtil.setVisible(sources, showSources);

            //
            // ADD ALL ALERT ITEMS
            //

            // don't allow the list to change while this code is running
            synchronized (messageItems) {
                List alerts = appModel.getAlertsListModel().getMessagesClone();

                // update current alerts
                Set<String> idSet = new HashSet<String>();
                Iterator iter = alerts.iterator();
                while (iter.hasNext()) {
                    AlertModel alertModel = (AlertModel) iter.next();
                    // Items are looked up by the alert's guid but stored under getMessageId, so
                    // the two must match for an item to be reused instead of recreated.
                    MessageItem messageItem = messageItems.get(alertModel.getAlert().getGuid());
                    if (messageItem == null) {
                        IAlert alert = alertModel.getAlert();
                        // The factory can return null; that alert is then skipped and gets no id
                        // in idSet.
                        messageItem = MessageItemFactory.createMessageItem(messageComposite, appModel, alert);
                        if (messageItem != null) {
                            messageItem.setBackground(CPColor.BACKGROUND);
                            messageItem.addListener(listener);
                            messageItems.put(messageItem.getMessageId(), messageItem);
                        }
                    }

                    if (messageItem != null) {
                        if (!messageItem.isDisposed()) {
                            // Sort position comes from the alert model's priority, refreshed on
                            // every update.
                            messageItem.setLayoutData(new VerticalSortData(alertModel.getPriority()));
                        }
                        // Ids kept here survive the sweep below, including items that were hidden
                        // by a close event.
                        idSet.add(messageItem.getMessageId());
                    }
                }

                // Removing through the iterator keeps the sweep valid; each item whose alert is
                // gone is disposed.
                Iterator<String> idIterator = messageItems.keySet().iterator();
                while (idIterator.hasNext()) {
                    String id = idIterator.next();
                    if (!idSet.contains(id)) {
                        MessageItem mi = messageItems.get(id);
                        idIterator.remove();
                        mi.dispose();
                    }
                }
            }

        } finally {
            destinationParent.setDelayLayout(false);
        }

        // lay out the whole shell so size changes are picked up
        getShell().layout(true, true);
        destinationParent.layout();
    }

    @Override
    public void handleEvent(MessageItem.Event.MessageItemCloseEvent event) {
        // The upgrade reminder is disposed and nulled so a later check can recreate it; other
        // items are only hidden and lose this listener, staying in messageItems until their alert
        // disappears.
        MessageItem messageItem = (MessageItem) event.getSource();

        if (messageItem == upgradeReminderMessage) {
            upgradeReminderMessage.dispose();
            upgradeReminderMessage = null;
        } else {
            // hide the control
            SWTUtil.setVisible(messageItem, false);
            messageItem.removeListener(listener);
        }

        sendEvent(event);
        layout();
    }

    /**
     * Reply events are forwarded unchanged.
     */
    public void handleEvent(FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event) {
        sendEvent(event);
    }

    public void handleEvent(FriendInviteRequestMessage.FriendInviteRequestReplyEvent event) {
        sendEvent(event);
    }

    @Override
    public void layout(boolean changed, boolean all) {
        if (destinationParent.isDelayLayout()) {
            return;
        }
        messageComposite.layout(true, true);
        if (backupSourcePanel != null) {
            backupSourcePanel.layout(true, true);
        }
        form.getComposite().layout(true, true);
        super.layout(changed, all);
    }

    @Override
    public void onShow(IEvent event) {
        super.onShow(event);

        // Disposing the source panel fires its dispose listener, which restores the message
        // composite.
        if (backupSourcePanel != null) {
            backupSourcePanel.dispose();
        }
    }

    /**
     * Same full layout that ends modelUpdate, for callers outside an update.
     */
    public void layoutView() {
        // lay out the whole shell so size changes are picked up
        getShell().layout(true, true);
        destinationParent.layout();
    }

    @Override
    public boolean hide() {
        // With a source panel open, the result of its close decides the return value; otherwise
        // true.
        return backupSourcePanel != null ? backupSourcePanel.close() : true;
    }

    @Override
    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
        // this panel is the one asked for, so don't pass the event on
        if (BackupPanel.class.getSimpleName().equalsIgnoreCase(event.getPanelName())) {
            return;
        }
        sendEvent(event);
    }

    /**
     * Forwarded unchanged to this panel's listeners.
     */
    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        sendEvent(event);
    }

    /**
     * Excludes the message composite from the form and creates the source panel only when none
     * exists, so the guid is ignored while a panel is already open.
     */
    public void showBackupSourcePanel(long guid) {
        form.layout(messageComposite).include(false);
        layout(true, true);
        if (backupSourcePanel == null) {
            final BackupPanel self = this;
            ComputerModel source = appModel.getSocial().getComputers().getComputer(guid);
            backupSourcePanel = new BackupSourcePanel(form.getComposite(), source);
            // On dispose the field is cleared and the message composite restored, unless this
            // panel or the composite is already disposed.
            backupSourcePanel.addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(DisposeEvent event) {
                    self.backupSourcePanel = null;
                    if (!self.isDisposed()) {
                        if (!self.messageComposite.isDisposed()) {
                            self.form.layout(self.messageComposite).include(true);
                            self.layout(true, true);
                        }
                    }
                }
            });
        }
        // Included every call so an already open panel is shown and fills the form.
        form.layout(backupSourcePanel).include(true).fill(true, true);
        layoutParent();
    }

    // events

    public void handleEvent(FriendPanel.Event.ShowPanelEvent event) {
        sendEvent(event);
    }

}
