/*
 * An SWT panel that lists the user's friends and edits the selected friend's nickname, whether
 * storage is offered to them, the offered quota and their backup location, and shows how much of
 * that space their backups use. Changes to the social network model rebuild the `users` list and
 * the list widget. A selection binds the field models and `revert` loads their values. Each form
 * change re-evaluates the submit row, and `save` sends a `FriendSubmitEvent` carrying only the
 * parts that changed. The `users` list and the widget items share indexes, and observers on the
 * friends and on their backup stats are detached before each rebuild.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.QuotaField;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ModelFormFieldCheckbox;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Receives form submit, modify and cancel events from its sub-forms. It also receives model
 * callbacks through the `handleModelUpdate` overloads, one each for the social network, a single
 * friend and one computer's backup stats.
 */
public class FriendPanel extends TaskPanel implements FormEvent.Listener {
    private static final Logger log = LoggerFactory.getLogger(FriendPanel.class);

    /**
     * Events this panel publishes. `addListener` subscribes a listener to all three when no event
     * classes are given.
     */
    public static interface Event {
        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = -3056688261283131698L;

            /**
             * A null id means the panel opens with no friend preselected, because `onShow` only
             * calls `selectFriend` when this is non-null.
             */
            private final Integer userId;

            public ShowPanelEvent() {
                super(null);
                this.userId = null;
            }

            public ShowPanelEvent(Object source, int userId) {
                super(source);
                this.userId = userId;
            }

            public Integer getUserId() {
                return userId;
            }
        }

        public static class FriendSubmitEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -152933802900174094L;
            private final int userId;
            private final User user;
            private final UserConfig userProps;
            private final boolean confirmChangeLocation;

            /**
             * The `save` method passes a null user clone when nickname, offer and quota are
             * unchanged, and null `userProps` when the backup location was not changed.
             */
            public FriendSubmitEvent(Object source, int userId, User userClone, UserConfig userProps, boolean confirmChangeLocation) {
                super(source);
                this.userId = userId;
                this.user = userClone;
                this.userProps = userProps;
                this.confirmChangeLocation = confirmChangeLocation;
            }

            public int getUserId() {
                return userId;
            }

            public User getUser() {
                return user;
            }

            public UserConfig getUserProps() {
                return userProps;
            }

            public boolean isConfirmChangeLocation() {
                return confirmChangeLocation;
            }
        }

        /**
         * Sent by `handleRemoveFriend` only after the user confirms with OK.
         */
        public static class RemoveFriendEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 2979111395960274051L;
            private final int userId;

            public RemoveFriendEvent(Object source, int userId) {
                super(source);
                this.userId = userId;
            }

            public int getUserId() {
                return userId;
            }
        }

        public static interface Listener {
            public void handleEvent(ShowPanelEvent event);

            public void handleEvent(FriendSubmitEvent event);

            public void handleEvent(RemoveFriendEvent event);
        }
    }

    private final SocialNetworkModel social;
    private final ConfigModel config;
    private final BackupStatsCollection allBackupStats;
    /**
     * Holds the friends in the same order as the items of the `friends` list widget. `getSelected`
     * and `handleModelUpdate(UserModel)` rely on index i meaning the same friend in both.
     */
    private final List<UserModel> users = new ArrayList<UserModel>();
    /**
     * The user whose backup stats are currently observed, or null. `updateStats` compares it with
     * the selection to decide whether to rebuild `backupStats`.
     */
    private Integer selectedUserId = null;
    /**
     * Stats for each source computer of the selected friend. This panel is registered as an
     * observer on every entry, so entries must be detached before the list is cleared.
     */
    private final List<BackupServerStatsModel> backupStats = new ArrayList<BackupServerStatsModel>();
    /**
     * Reset to false by `revert` and forwarded unchanged in every `FriendSubmitEvent`.
     */
    private boolean confirmChangeLocation = false;

    private final CPGridFormBuilder form;
    private final CPGridFormBuilder allFriendsForm;
    private final org.eclipse.swt.widgets.List friends;
    private final CPMigFormBuilder friendForm;
    private final ModelFormFieldText<UserModel> nickname;
    private final Label name;
    private final Label username;
    private final Label allowLabel;
    private final ModelFormFieldCheckbox<UserModel> allow;
    private final Button remove;
    private final StyleableGroup backupGroup;
    private final CPGridFormBuilder backupForm;
    private final Location location;
    private final QuotaField offeredSpace;
    private final Label spaceUsed;
    private final FriendHelp help;
    private final Label fill;
    private final SubmitForm submitForm;
    private final FriendHelp noFriendsHelp;

    /**
     * Set to true only while `onShow` is running.
     */
    private boolean showing = false;
    /**
     * True after `hide` has refused once with the save warning. A second `hide` while that warning
     * is still shown reverts the edits instead. `handleFormChanged` clears it.
     */
    private boolean saveWarningShown;

    // Vars for widgets referenced more than once
    private Label listTitle;
    private MigFormBuilder allowForm;
    private Label locationLabel;
    private GridFormBuilder allowedSpaceForm;
    private Button otherButton;

    /**
     * Builds the widget tree only; sizes, spans and margins are applied later in `layoutControls`.
     * The constructor ends with `showPanelElements`, so with an empty list the no-friends help is
     * shown in place of the list form.
     */
    public FriendPanel(final Composite parent) {
        super(parent, "button_task_friends", false);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        final FriendPanel self = this;

        final AppModel app = AppModel.getInstance();
        this.social = app.getSocial();
        // Registers for social network changes, which arrive at
        // `handleModelUpdate(SocialNetworkModel)` and fill the list.
        this.social.addObserver(this);
        this.config = app.getConfigModel();
        this.allBackupStats = app.getBackupStats();

        // INIT Child Form
        this.form = new CPGridFormBuilder(this);
        new GridLayoutDataBuilder(this).fill(true, true);

        // Two columns: the friend list on the left and the selected friend's details on the right.
        this.allFriendsForm = (CPGridFormBuilder) this.form.createForm(2);
        this.listTitle = this.allFriendsForm.createLabel("listTitle");

        this.friends = this.allFriendsForm.createList();
        // Rebinds the fields to the newly selected friend. `revert` then reloads their values from
        // the model, so unsaved edits for the previous friend are dropped.
        this.friends.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setFriendSelection(friends.getSelectionIndex());
                revert();
            }
        });

        // Friends Form
        this.friendForm = new CPMigFormBuilder(this.allFriendsForm.createChild());
        this.friendForm.addListeners(this);

        this.friendForm.createLabel("nickname");
        final Text nicknameInput = this.friendForm.createTextInput();
        // The nickname field compares against and reloads from the friend's display name.
        this.nickname = new ModelFormFieldText<UserModel>(nicknameInput) {
            @Override
            protected String getValueFromModel(UserModel m) {
                return m.getDisplayName();
            }
        };

        this.friendForm.createLabel("name");
        this.name = this.friendForm.createLabel();
        this.friendForm.createLabel("email");
        this.username = this.friendForm.createLabel();

        // Allow
        this.allowForm = this.friendForm.createForm();
        this.allowForm.addListeners(this);
        this.allowLabel = this.allowForm.createLabel();
        final Button allowCheckbox = this.allowForm.createCheckbox();
        this.allow = new ModelFormFieldCheckbox<UserModel>(allowCheckbox) {
            @Override
            protected Boolean getValueFromModel(UserModel model) {
                return model.isOffered();
            }
        };
        // Shows or hides the backup form as soon as the box is toggled, before anything is saved.
        this.allow.getControl().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                backupForm.setVisible(allow.getValue());
            }
        });

        this.remove = this.friendForm.createButton("removeFriend");
        this.remove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleRemoveFriend();
            }
        });

        // Helper Text
        this.help = new FriendHelp(this.allFriendsForm.getComposite());
        // Help text shown in the backup form's place whenever no storage is offered to the
        // selected friend; see `revert` and `handleModelUpdate(UserModel)`.
        this.allFriendsForm.layout(this.help).include(true);

        // Backup Stats
        this.backupGroup = this.allFriendsForm.createStyleableGroup("backup");
        // The group title is replaced per friend in `setFriendSelection` with text that includes
        // the display name.
        this.backupGroup.setTitleFont(CPFont.PORTLET_TITLE);
        this.backupGroup.setTitleColor(CPColor.PORTLET_TITLE);

        this.backupGroup.setBorderColor(CPColor.PORTLET_BORDER);
        this.backupGroup.setBorderWidth(1);
        this.backupForm = new CPGridFormBuilder(this.backupGroup);
        this.backupForm.addListeners(this);

        this.locationLabel = this.backupForm.createLabel("location.label");

        this.location = new Location(this.backupForm.getComposite(), false);
        // Path edits in the location control reach this panel as form modify events, so
        // `handleFormChanged` re-evaluates them.
        this.location.addFormListeners(this);

        this.backupForm.createLabel("allowedSpace");

        // Allowed Space
        this.allowedSpaceForm = this.backupForm.createForm(5);
        // Five columns for one row: automatic radio, its label, the other radio, the size text and
        // its unit label.
        this.allowedSpaceForm.addListeners(this);
        final Button automaticButton = this.allowedSpaceForm.createRadioButton();
        this.allowedSpaceForm.createLabel("allowedSpaceAutomatic");
        this.otherButton = this.allowedSpaceForm.createRadioButton();
        final Text quotaText = this.allowedSpaceForm.createTextInput(30);
        // Restricts the typed quota to whole numbers from 1 to 999.
        new TextFilter(quotaText).setMinNum(1).setMaxNum(999);
        this.allowedSpaceForm.createLabel("allowedSpaceSize");

        // Combines the size text and the two radio buttons into one quota value.
        // `isBackupDataLost` treats a value of -1 as unlimited.
        this.offeredSpace = new QuotaField(quotaText, automaticButton, this.otherButton);

        this.backupForm.createLabel("spaceUsed");
        this.spaceUsed = this.backupForm.createLabel();

        // Hidden until a selected friend has storage offered to them.
        this.allFriendsForm.layout(this.backupForm).include(false);

        // An empty label that takes the spare vertical space; `layoutControls` gives it both fill
        // flags, keeping the submit row below it.
        this.fill = this.allFriendsForm.createLabel();

        // Save Button
        this.submitForm = this.allFriendsForm.createSubmitRow("button.save");
        // Save, cancel and modify events from the submit row come back to this panel's
        // `handleEvent` methods.
        this.submitForm.addListeners(this);

        // Listeners and Observers
        this.allFriendsForm.addListeners(this);

        this.help.setSubmitForm(this.submitForm);

        // Placed directly in the panel rather than in the list form, so it can be shown when the
        // list form is excluded for having no friends.
        this.noFriendsHelp = new FriendHelp(this);

        this.form.layout(this.noFriendsHelp).include(false);

        showPanelElements();
    }

    /**
     * Applies layout data to the widgets built in the constructor. `onShow` calls it after
     * `super.onShow`, and it finishes with a full relayout.
     */
    @Override
    public void layoutControls() {
        this.form.layout().margin(15, 8, 15, 15).spacing(0);
        this.form.layout(this.allFriendsForm).align(SWT.DEFAULT, SWT.TOP).fill(true, true);
        this.form.layout(this.noFriendsHelp).align(SWT.DEFAULT, SWT.TOP).fill(true, false);

        this.allFriendsForm.layout().compact();
        this.allFriendsForm.layout(this.listTitle).span(2); // Title
        // The list gets a fixed 120 by 135 pixel size.
        this.allFriendsForm.layout(this.friends).size(120, 135); // List
        // The details form spans two rows beside the list and is top-aligned.
        this.allFriendsForm.layout(this.friendForm).align(SWT.DEFAULT, SWT.TOP).fill(true, false).span(1, 2); // Friend
                                                                                                               // info
        this.allFriendsForm.layout(this.backupForm).fill(true, false).span(2).indentY(30); // Backup
                                                                                              // info
        this.allFriendsForm.layout(this.fill).fill(true, true).span(2); // Fill
        this.allFriendsForm.layout(this.submitForm).fill(true, false).span(2); // Submit
        // form
        this.allFriendsForm.layout(this.help).fill(true, false).span(2).indentY(30); // Help
                                                                                         // message

        this.friendForm.layout()
                .set(CPMigLayout.createForm().spacing("4px").margins("0 15px 0 0"));
        this.friendForm.layout(this.nickname.getControl()).growx();
        this.friendForm.layout(this.nickname.getControl()).growx();
        this.friendForm.layout(this.allowForm).span(2);
        this.friendForm.layout(this.remove).span(2).align("center");

        this.allowForm.layout().margin("0");

        // Layout the Backup Portlet form
        this.backupForm.layout().columns(3).margin(CPLayout.Portlet.MARGINS);
        this.backupForm.layout(this.locationLabel).align(SWT.DEFAULT, SWT.TOP).indent(0, 5);
        this.backupForm.layout(this.location).fill(true, false).span(2);
        this.backupForm.layout(this.allowedSpaceForm).span(2);

        final int spacing = 5;
        this.allowedSpaceForm.layout().compact().spacing(spacing, spacing);

        // Indents the "other" radio 20 pixels so it stands apart from the automatic label before
        // it.
        this.allowedSpaceForm.layout(this.otherButton).indent(20, -1);

        layout(true, true);
    }

    // HANDLE EVENTS
    private void setFriendSelection(int index) {
        // Selects the given index, where -1 clears the selection, and rebinds the labels and the
        // three field models to that friend. Field values are not loaded here; `revert` or
        // `update` does that. With no selection, the fields keep their previous model.
        this.friends.setSelection(index);
        final UserModel user = getSelected();
        if (user != null) {
            final String allowLabelText = this.getString("allow", user.getDisplayName());
            SWTUtil.setText(this.allowLabel, allowLabelText);

            final String title = this.backupGroup.getString("title", user.getDisplayName());
            this.backupGroup.setTitle(title);
            this.nickname.setModel(user);
            this.allow.setModel(user);
            this.offeredSpace.setModel(user);
        }
    }

    /**
     * Rebuilds the stats observers if the selection moved to a different friend, then sums the
     * manifest sizes of all non-empty stats. For example, two source computers with 2 GB and 3 GB
     * manifests show 5 GB; null or empty entries add nothing.
     */
    private void updateStats() {
        UserModel selected = getSelected();
        // `selectedUserId` is checked for null before the comparison unboxes it.
        if (selected == null || this.selectedUserId == null || selected.getUserId() != this.selectedUserId) {
            setupBackupStats();
        }
        long usedBytes = 0;
        long lastBackupTime = -1;
        for (BackupServerStatsModel bs : this.backupStats) {
            if (bs == null || bs.isEmpty()) {
                continue;
            }
            usedBytes += bs.getManifestSize();
            if (lastBackupTime < 1 || (bs.getLastBackupTimestamp() < lastBackupTime)) {
                lastBackupTime = bs.getLastBackupTimestamp();
            }
        }
        final String usedText = Formatter.getFileSizeString(usedBytes);
        this.spaceUsed.setText(usedText);

        layout(true, true);

    }

    /**
     * Detaches this panel from the previous friend's stats, then attaches it to the stats of each
     * source computer the selected friend owns. `selectedUserId` is cleared first, so it stays
     * null when nothing is selected.
     */
    private void setupBackupStats() {
        UserModel selected = getSelected();
        // Remove old stats observers
        for (BackupServerStatsModel bs : this.backupStats) {
            bs.removeObserver(this);
        }
        this.backupStats.clear();
        this.selectedUserId = null;
        if (selected != null) {
            this.selectedUserId = Integer.valueOf(selected.getUserId());
            // Add new stats observers
            List<ComputerModel> allUserComputers = this.social.getUserComputers(selected.getUserId());
            for (ComputerModel cm : allUserComputers) {
                if (cm.isSource()) {
                    BackupServerStatsModel bs = this.allBackupStats.getSourceBackupStats(cm.getGuid());
                    bs.addObserver(this);
                    this.backupStats.add(bs);
                }
            }
        }
    }

    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
    }

    /**
     * Asks for confirmation with OK and Cancel. Only OK puts the submit row in its loading state
     * and sends `RemoveFriendEvent`; Cancel leaves everything as it was.
     */
    protected void handleRemoveFriend() {
        UserModel selected = this.getSelected();
        // Remove is disabled by `showPanelElements` when nothing is selected. Outside
        // assertion-enabled runs this returns quietly.
        if (selected == null) {
            // This should not be possible.
            assert (false);
            return;
        }

        final String title = this.form.getString("warning.message.title");
        final String removeMessage = this.form.getString("removeMessage");
        final String confirm = this.getString("Global.confirm");
        final CPMessageBox mb = new CPMessageBox(this.getShell());
        mb.setTitle(title).setMessage(removeMessage).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
        mb.open();
        final MessageBox.ButtonId result = mb.getResult();
        if (result == MessageBox.ButtonId.OK) {
            this.submitForm.setLoading();
            sendEvent(new Event.RemoveFriendEvent(this, selected.getUserId()));
        }
    }

    /**
     * Looks the user up by id in the social model and finds their position in `users` with
     * `indexOf`. A user who is not in the friend list yields -1 and is logged as a warning with a
     * stack trace, leaving the selection unchanged.
     */
    private void selectFriend(int userId) {
        final UserModel requestedUser = this.social.getUsers().getUser(userId);
        final int index = this.users.indexOf(requestedUser);
        if (index >= 0) {
            setFriendSelection(index);
            revert();
        } else {
            // User was not found, something is odd.
            final DebugException e = new DebugException("Unable to select user, not found. userId=" + userId);
            log.warn(e.toString(), e);
        }
    }

    // MODEL INTEGRATION
    /*
     * In this screen we are implementing social network and user observers
     * because we need both: 1. when a list of friend would be changed we need
     * to update our screen. 2. when an existing friend model would be updated
     * we need to update a screen as well. 2.1 in a single screen in a time can
     * be only one friend selected and we are checking whether an updated friend
     * model is a selected one.
     */
    public void handleModelUpdate(SocialNetworkModel model) {
        // An empty social model is ignored, so the list keeps its current contents.
        if (model.isEmpty()) {
            return;
        }

        // We want to update the friends list if the order changes.
        // Default to true if the size differs at all.
        final List<UserModel> userList = model.getUsers().getFriends();
        // The list is rebuilt when the size differs or when any position holds a different user
        // id. For example, [A, B] becoming [B, A] has the same size, but index 0 differs, so it is
        // rebuilt.
        boolean changed = (this.users.size() != userList.size());
        if (!changed) {
            // check to see if the user at each index is the same
            for (int i = 0; !changed && i < this.users.size(); i++) {
                final UserModel current = this.users.get(i);
                final UserModel proposed = userList.get(i);
                changed |= (current.getUserId() != proposed.getUserId());
            }
        }

        if (changed) {
            // removeObservers, clear, add new, addObservers
            final UserModel selected = getSelected();
            // Observers move from the old friend models to the new ones so that only listed
            // friends trigger `handleModelUpdate(UserModel)`.
            for (UserModel um : this.users) {
                um.removeObserver(this);
            }
            this.users.clear();
            this.users.addAll(userList);
            for (UserModel u : this.users) {
                u.addObserver(this);
            }
            this.friends.removeAll();
            for (UserModel um : this.users) {
                this.friends.add(um.getDisplayName());
            }
            showPanelElements();

            final boolean friendsExist = (this.friends.getItemCount() > 0);
            if (friendsExist) {
                if (selected != null) {
                    int index = this.users.indexOf(selected);
                    if (index >= 0) {
                        // Restores the previous friend at their new index. If they are gone,
                        // nothing stays selected.
                        setFriendSelection(index);
                    }
                }
                // Runs even when the selection was not restored, so the fields and the backup form
                // match the current selection or lack of one.
                revert();
            }
        }
        // Stats observers are rebuilt on every social update, even when the list itself did not
        // change.
        setupBackupStats();
        updateStats();
    }

    /**
     * Shows the details form and enables Remove only with a selection. It swaps the list form and
     * the no-friends help by whether the list has items.
     */
    private void showPanelElements() {
        final boolean friendsExist = (this.friends.getItemCount() > 0);
        final boolean friendSelected = (getSelected() != null);
        this.friendForm.setVisible(friendSelected);
        this.remove.setEnabled(friendSelected);
        this.form.layout(this.allFriendsForm).include(friendsExist);
        this.form.layout(this.noFriendsHelp).include(!friendsExist);
        layout(true, true);
    }

    /**
     * Called by friend observers and by `revert`. It first keeps the list item text in step with
     * the display name. Label and field refreshes are skipped only when a different friend is
     * selected, so with no selection the given model still fills the labels.
     */
    public void handleModelUpdate(UserModel model) {
        assert (model != null);
        final int index = this.users.indexOf(model);
        if (index >= 0) {
            final String currentName = this.friends.getItem(index);
            final String modelName = model.getDisplayName();
            if (!currentName.equals(modelName)) {
                this.friends.setItem(index, model.getDisplayName());
            }
        }
        UserModel selected = getSelected();
        if (selected != null && selected.getUserId() != model.getUserId()) {
            // We don't care about non-related updates
            return;
        }
        this.nickname.update(false);
        this.allow.update(false);
        this.offeredSpace.update(false);
        this.name.setText(model.getFullName());
        this.username.setText(model.getUsername());

        final String allowLabelText = this.getString("allow", model.getDisplayName());
        SWTUtil.setText(this.allowLabel, allowLabelText);

        String title = this.backupGroup.getString("title", model.getDisplayName());
        this.backupGroup.setTitle(title);

        // The backup form and the help text are mutually exclusive, chosen by the current checkbox
        // value.
        this.allFriendsForm.layout(this.backupForm).include(this.allow.getValue());
        this.allFriendsForm.layout(this.help).include(!this.allow.getValue());

        // Re-evaluates the submit button and the data-loss warning against the refreshed fields.
        handleFormChanged();
        layout(true, true);
    }

    /**
     * Any change in one of the observed stats recomputes the total space used.
     */
    public void handleModelUpdate(BackupServerStatsModel model) {
        updateStats();
    }

    /**
     * Maps the widget's selection index to `users`. An index of -1 means nothing is selected and
     * returns null.
     */
    private UserModel getSelected() {
        final int index = this.friends.getSelectionIndex();
        if (index >= 0) {
            return this.users.get(index);
        }
        return null;
    }

    /**
     * Validates first. On errors, `showErrors` reverts the form before showing them. Otherwise it
     * builds the change event and puts the submit row into its loading state.
     */
    private void save() {
        final Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        validate(errors);
        if (errors.size() > 0) {
            showErrors(errors);
            return;
        }
        final UserModel selected = getSelected();
        User user = null;

        // The user object is cloned and edited only when nickname, offer or quota differ from the
        // model; otherwise the event carries a null user.
        boolean changed = this.nickname.isModified();
        changed |= this.allow.isModified();
        changed |= this.offeredSpace.isModified();
        if (changed) {
            // Only clone the user if something changed.
            user = (User) selected.getUserObject().clone();
            user.setNickname(this.nickname.getValue());
            user.setOfferedBytes(this.offeredSpace.getValue());
            user.setOffered(this.allow.getValue());
        }

        UserConfig userConfig = null;
        // The config is cloned only when the path differs and the location control holds a file,
        // so an emptied location sends no config.
        changed = isManifestPathModified() && location.getFile() != null;
        if (changed) {
            // Something changed. Only clone User Properties if something
            // changed
            userConfig = (UserConfig) this.config.getConfig().socialNetwork.userConfigs.get(Integer.valueOf(selected.getUserId())).clone();
            // The user configs are keyed by the friend's user id as an Integer.
            String path = this.location.getFile();
            userConfig.manifestPath.setValue(path);
        }

        // Send off an event
        this.submitForm.setLoading();
        sendEvent(new Event.FriendSubmitEvent(this, selected.getUserId(), user, userConfig, this.confirmChangeLocation));
    }

    /**
     * A nickname without a value adds `BLANK_NAME`; no other field is checked.
     */
    private void validate(Set<CPErrors.Error> errors) {
        if (!LangUtils.hasValue(this.nickname.getValue())) {
            errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
        }
    }

    /**
     * Reloads every field from the selected friend, resets `confirmChangeLocation` and sets the
     * location from the configured manifest path, or clears it when there is none. It then
     * refreshes labels through `handleModelUpdate`. It always ends by re-evaluating the submit row
     * and the stats.
     */
    private void revert() {
        UserModel selected = getSelected();

        showPanelElements();
        if (selected != null) {
            this.allow.update(true);
            this.allFriendsForm.layout(this.backupForm).include(this.allow.getValue());
            this.allFriendsForm.layout(this.help).include(!this.allow.getValue());

            this.nickname.update(true);
            this.offeredSpace.update(true);
            this.confirmChangeLocation = false;

            String manifestPath = this.config.getManifestPath(selected);
            if (LangUtils.hasValue(manifestPath)) {
                this.location.setFile(manifestPath);
            } else {
                this.location.setFile(null);
            }

            handleModelUpdate(selected);
        } else {
            // Revert the selection form if there are not friends, otherwise the
            // title shows up.
            allFriendsForm.layout(this.backupForm).include(false);
            allFriendsForm.layout(this.help).include(true);
        }

        handleFormChanged();
        updateStats();
    }

    /**
     * True when any of nickname, offer, location or quota differs from the model. It is always
     * false with no selection.
     */
    private boolean isModified() {
        UserModel selected = getSelected();
        if (selected == null) {
            return false;
        }

        boolean changed = this.nickname.isModified();
        changed |= this.allow.isModified();
        changed |= isManifestPathModified();
        changed |= this.offeredSpace.isModified();
        return changed;
    }

    /**
     * An empty form path always counts as modified; otherwise the form path is compared with the
     * configured one. For example, a configured path "/a" and a form path "/a" give false, while
     * an empty form gives true.
     */
    private boolean isManifestPathModified() {
        boolean manifestPathChanged = false;
        final String formManifestPath = this.location.getFile();
        final String modelMandifestPath = this.config.getManifestPath(getSelected());
        manifestPathChanged = !LangUtils.hasValue(formManifestPath) || !modelMandifestPath.equals(formManifestPath);
        return manifestPathChanged;
    }

    /**
     * Reverts first, so the form shows the model's values when the errors appear.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        revert();

        this.submitForm.showErrors(errors);
    }

    // **************************************************************************
    // From TaskPanel
    // **************************************************************************

    @Override
    public Class<? extends TaskEvent> getEventClass() {
        // Identifies the show event this task panel responds to.
        return Event.ShowPanelEvent.class;
    }

    /**
     * Returning false keeps the panel open. The first hide with unsaved changes and a visible list
     * form shows the save warning and refuses. A later hide while that warning is still showing,
     * or with the list form hidden, reverts and allows leaving.
     */
    @Override
    public boolean hide() {
        if (isModified()) {
            // Let them submit or revert.
            if (!(this.saveWarningShown && this.submitForm.isWarning()) && this.allFriendsForm.getComposite().isVisible()) {
                this.submitForm.showWarning("save.warning");
                this.saveWarningShown = true;
                return false;
            } else {
                revert();
            }
        }
        return true;
    }

    /**
     * Clears the selection and reverts to the empty state. It then selects the requested friend,
     * if any: a positive id from `ShowFriendsAction` or a non-null id from `ShowPanelEvent`. After
     * `super.onShow` it re-applies the layout.
     */
    @Override
    public void onShow(IEvent event) {
        this.showing = true;
        setFriendSelection(-1);
        revert();
        if (event instanceof ShowFriendsAction) {
            final ShowFriendsAction action = (ShowFriendsAction) event;
            if (action.getUserId() != null && action.getUserId().intValue() > 0) {
                selectFriend(action.getUserId());
            }
        } else if (event instanceof Event.ShowPanelEvent) {
            final Event.ShowPanelEvent showFriendEvent = (Event.ShowPanelEvent) event;
            if (showFriendEvent.getUserId() != null) {
                selectFriend(showFriendEvent.getUserId());
            }
        }
        super.onShow(event);
        layoutControls();
        this.showing = false;
    }

    // **************************************************************************
    // Misc Methods
    // **************************************************************************

    /*
     * True if the friend is no longer offered space or the offered space shrinks.
     */
    public boolean isBackupDataLost() {
        // Treats -1 as unlimited by mapping it to `Long.MAX_VALUE`. For example, 10 GB offered and
        // 5 GB in the form counts as a shrink. An unlimited offer changed to 500 GB also shrinks,
        // while a form value of -1 never does.
        UserModel selected = getSelected();
        if (selected == null) {
            return false;
        }
        final long allocatedCapacity = (selected.getOfferedBytes() == -1L ? Long.MAX_VALUE : selected
                .getOfferedBytes());
        final long changedCapacity = (this.offeredSpace.getValue() == -1L ? Long.MAX_VALUE : this.offeredSpace
                .getValue());
        final boolean notOffered = !this.allow.getValue() && selected.isOffered(); // don't have to worry about change in offered bytes
        final boolean offeredBytesShrink = allocatedCapacity > changedCapacity;
        return notOffered || offeredBytesShrink;

    }

    // HANDLE FORM EVENTS
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Saves only while the submit button is enabled, which `handleFormChanged` ties to
        // `isModified`.
        if (this.submitForm.isSubmitEnabled()) {
            save();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    /**
     * The sub-forms register this panel as a listener before `submitForm` is assigned in the
     * constructor, so it can still be null here. The data-loss warning takes precedence over
     * resetting the submit row's message.
     */
    private void handleFormChanged() {
        if (this.submitForm != null) {
            this.submitForm.setEnabled(isModified());
            this.saveWarningShown = false;
            if (isBackupDataLost()) {
                this.submitForm.showWarning("warning.dataLost");
            } else {
                this.submitForm.reset();
            }
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        revert();
    }

    @Override
    public void addListener(IListener listener, Class... eventClassTypes) {
        // If no listener classes are passed, add them all.
        if (eventClassTypes.length > 0) {
            super.addListener(listener, eventClassTypes);
        } else {
            super.addListener(listener, Event.ShowPanelEvent.class, Event.FriendSubmitEvent.class, Event.RemoveFriendEvent.class);
        }
    }

}
