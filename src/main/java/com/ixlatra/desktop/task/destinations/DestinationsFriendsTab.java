/*
 * Shows other users' computers that can receive a backup, and lets the user rename the selected
 * one or start backing up to it. The help area shows the user's own backup code and a box for
 * entering a friend's code. Submitting the code runs an add action with this tab as its context,
 * and handleEvent reacts only to responses that carry that same context. updateTopRight swaps
 * which UserModel this tab observes, so handleModelUpdate(UserModel) keeps the owner link current.
 * The name field plugs into the base class's edit cycle through isModified, validate, save and
 * revert.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.actions.AddFriendDestinationAction;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class DestinationsFriendsTab extends AbstractDestinationsTab {
	/**
	 * Owner of the selected computer that this tab currently observes; null when nothing is
	 * selected, and replaced in updateTopRight whenever the selection moves to another user's
	 * computer.
	 */
	private UserModel user;
	private Button startBackupButton;
	private CPGridFormBuilder computerForm;
	private Label nameLabel;
	private ModelFormFieldText<ComputerModel> name;
	private Link friendName;

	public DestinationsFriendsTab(Composite parent) {
		super(parent, "Destinations.Friends");
	}

	@Override
	protected ComputerList.IComputerListFilter getComputerListFilter() {
		return new ComputerList.IComputerListFilter() {
			@Override
			public boolean isIncluded(ComputerModel c) {
				// A computer is kept only if it is not one of the user's own, not a server, and is
				// an available target; a friend's available computer passes, while the user's own
				// available computer is dropped.
				return !(c.isOwn() || c.isServer() || !c.isAvailableTarget());
			}
		};
	}

	@Override
	public AppComposite createHelpComposite(ComputerModel selectedComputer) {
		// Inside the anonymous listener, this means the adapter, so the tab is captured here and
		// passed as the action's context; handleEvent compares the response's context with this
		// instance.
		final DestinationsFriendsTab self = this;
		AppComposite help = new AppComposite(bottom, this.getId(), SWT.NONE);

		Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();

		CPGridFormBuilder parentForm = new CPGridFormBuilder(help);
		GridFormBuilder topForm = parentForm.createForm(1);
		Label label = topForm.createLabel("Destinations.Friends.helpTopTitle");
		topForm.layout(label).fill(true, false);
		label.setFont(CPFont.TASK_TAB);
		label.setForeground(themeFontColor);
		String code = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();
		// When LangUtils.hasValue rejects the code, an empty string is passed to the instruction
		// label instead of the code itself.
		Object codeObject = "";
		if (LangUtils.hasValue(code)) {
			codeObject = code;
		}
		label = topForm.createLabel("Destinations.Friends.helpTopInstructions", codeObject);
		topForm.layout(label).align(SWT.DEFAULT, SWT.CENTER);
		topForm.layout().compact().spacing(4, 8).margin(0, 30, 0, 0);

		parentForm.layout(topForm).fill(true, false);

		// Four columns: the title spans all four, step one is a number plus a label spanning
		// three, and step two's row holds the number, label, code box and button.
		GridFormBuilder bottomForm = parentForm.createForm(4);
		Label bottomLabel = bottomForm.createLabel("Destinations.Friends.helpBottomTitle");
		bottomForm.layout(bottomLabel).fill(true, false).span(4);
		bottomLabel.setFont(CPFont.TASK_TAB);
		bottomLabel.setForeground(themeFontColor);

		bottomLabel = bottomForm.createLabel("Global.list.one");
		bottomForm.layout(bottomLabel).align(SWT.DEFAULT, SWT.TOP);
		bottomLabel = bottomForm.createLabel("Destinations.Friends.helpBottomStep1");
		bottomForm.layout(bottomLabel).fill(true, false).span(3);

		bottomLabel = bottomForm.createLabel("Global.list.two");
		bottomForm.layout(bottomLabel).align(SWT.DEFAULT, SWT.CENTER);
		bottomLabel = bottomForm.createLabel("Destinations.Friends.helpBottomStep2");
		bottomForm.layout(bottomLabel).fill(true, false);

		final Text backupCodeText = bottomForm.createTextInput();
		bottomForm.layout(backupCodeText).fill(true, false);
		// force upper-case input for the backup code
		new TextFilter(backupCodeText).setToUpper(true);

		final Button destCodeButton = bottomForm.createButton("button.startBackup");
		destCodeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The form enters its loading state before the action runs; the reply reaches
				// handleEvent, which either moves to the backup view or shows the errors on the
				// same form.
				submitForm.setLoading();

				final String lCode = SWTUtil.getText(backupCodeText);
				ActionManager.run(new AddFriendDestinationAction(lCode, self));
			}
		});
		// Starts disabled; the modify listener below enables it only while the code box has a
		// value, so an empty code cannot be submitted.
		destCodeButton.setEnabled(false);

		// See if we should enable the destinations button
		backupCodeText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				destCodeButton.setEnabled(LangUtils.hasValue(SWTUtil.getText(backupCodeText)));
			}
		});

		bottomForm.layout().compact().spacing(4, 8).margin(0, 30, 0, 0);

		parentForm.layout(bottomForm).fill(true, false);

		parentForm.layout().compact();

		// Make sure the new composite gets laid out appropriately
		this.layout(true, true);

		return help;
	}

	/**
	 * Ignores responses whose context is not this exact tab instance. An empty error set opens the
	 * backup view; otherwise the errors appear on submitForm, which was put into loading state
	 * when the code was submitted.
	 */
	public void handleEvent(AddFriendDestinationResponseMessage msg) {
		Object requestor = msg.getContext();
		if (requestor == this) {
			if (msg.getErrors().isEmpty()) {
				ActionManager.run(new ShowBackupAction());
			} else {
				submitForm.showErrors(msg.getErrors());
			}
		}
	}

	@Override
	protected void createTopRight(AppComposite composite) {
		final DestinationsFriendsTab self = this;
		computerForm = new CPGridFormBuilder(composite);
		if (SystemProperties.isOs(Os.Macintosh)) {
			computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
		}
		computerForm.addListeners(this);
		nameLabel = computerForm.createLabel("Global.nameLabel");
		Text nameText = computerForm.createTextInput(200);
		// Limits names typed into the field to 30 characters.
		new TextFilter(nameText).setMaxChars(30);

		// Created with no model; updateTopRight sets the selected computer, and the field reads
		// that computer's display name.
		name = new ModelFormFieldText<ComputerModel>(null, nameText) {
			@Override
			protected String getValueFromModel(ComputerModel model) {
				return model.getDisplayName();
			}
		};
		friendName = computerForm.createLink();
		friendName.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Reads the selection when the link is clicked; updateTopRight hides the link
				// whenever no computer is selected.
				ActionManager.run(new ShowFriendsAction(getSelected().getUserId()));

			}
		});
		startBackupButton = computerForm.createButton("button.startBackup");
		startBackupButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clickStartBackup();
			}
		});

		layoutTopRightControls();
	}

	/**
	 * Reapplies the grid layout data and then lays out the whole tab; it is called after the
	 * controls are created and again whenever their visibility or the link text changes.
	 */
	private void layoutTopRightControls() {
		computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
		computerForm.layout(nameLabel).align(SWT.RIGHT, SWT.CENTER);
		computerForm.layout(name.getControl()).fill(true, false);
		computerForm.layout(friendName).span(2).fill(true, false);
		computerForm.layout(startBackupButton).span(2).fill(false, false);
		DestinationsFriendsTab.this.layout(true, true);
	}

	@Override
	protected void updateTopRight(ComputerModel lComputer) {
		// Stops observing when the selection is cleared or belongs to a different user; for
		// example, observing user 5 and then selecting a computer of user 7 removes the observer
		// here, and the next block attaches to user 7. Selecting another computer of the same user
		// keeps the current observer.
		if (user != null && (lComputer == null || (user.getUserId() != lComputer.getUserId()))) {
			// user observation is no longer good
			user.removeObserver(this);
			user = null;
		}
		if (user == null && lComputer != null) {
			// The new owner comes from the shared user list by the selected computer's user id.
			UserModel newUser = UserListModel.getInstance().getUser(lComputer.getUserId());
			user = newUser;
			// start observing the new user
			user.addObserver(this);
			// handle the first event, to populate the description
			handleModelUpdate(user);
		}

		name.setModel(lComputer);
		nameLabel.setVisible(lComputer != null);
		name.getControl().setVisible(lComputer != null);
		friendName.setVisible(lComputer != null);
		// make the button visible only if it's not already a destination
		boolean availableDestination = isAvailableDestination(lComputer);
		startBackupButton.setVisible(availableDestination);
		startBackupButton.setEnabled(availableDestination);

		layoutTopRightControls();
	}

	/**
	 * Handles events directly from the UserModel. These are separated from the ComputerModel events, which are handled directly by the
	 * whole tab.
	 */
	public void handleModelUpdate(UserModel model) {
		// Until createTopRight has created the link, this update has no effect.
		if (friendName != null) {
			String providerName = getString("providedBy", model.getDisplayName());
			// unlink the name if we're running a pro client
			boolean proClient = !AppModel.getInstance().isConsumer();
			if (proClient) {
				providerName = SWTUtil.unlink(providerName);
			}
			SWTUtil.setText(friendName, providerName);
			layoutTopRightControls();
		}
	}

	/**
	 * After the base class handles the change, the name field is refreshed from the model. The
	 * button is then recomputed, because the computer may have become a backup destination in the
	 * meantime.
	 */
	public void handleModelUpdate(ComputerModel model) {
		super.handleModelUpdate(model);

		name.update(false);

		// make the button visible only if it's not already a destination
		boolean availableDestination = isAvailableDestination(model);
		startBackupButton.setVisible(availableDestination);
		startBackupButton.setEnabled(availableDestination);
	}

	@Override
	protected boolean isModified() {
		// Before createTopRight has built the field, the tab reports no modification.
		return (name != null) ? name.isModified() : false;
	}

	@Override
	protected void save(Computer c) {
		// Copies the edited display name into the Computer that the base class passes in for
		// saving.
		c.setName(name.getValue());
	}

	@Override
	protected void revert() {
		// Reloads the field from its model; this passes true to update, where
		// handleModelUpdate(ComputerModel) passes false.
		name.update(true);
	}

	@Override
	protected void validate(Set<CPErrors.Error> errors) {
		// An empty name adds the BLANK_NAME error; the check is skipped until the field exists.
		if (name != null && name.isEmpty()) {
			errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
		}
	}
	
	/**
	 * Looks up the computer's guid in the configured backup sets. It returns true only for a
	 * selected computer that is not yet a destination.
	 */
	private boolean isAvailableDestination(ComputerModel computer) {
		if (computer == null) {
			return false;
		}

		ServiceConfig sc = ConfigModel.getInstance().getConfig();
		boolean destination = sc.serviceBackup.backup.backupSets.isDestination(computer.getGuid());
		return !destination;
	}
}
