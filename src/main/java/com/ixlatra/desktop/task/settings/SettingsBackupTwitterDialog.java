/*
 * Builds an SWT dialog that links a Twitter account and edits the Twitter side of the backup
 * notification settings: status frequency, warning and alert thresholds, and opt-ins for a status
 * tweet and a follower message. createControls lays out a five-column grid, binds each checkbox
 * and number box to a value of ServiceBackupConfig through config form-field wrappers, seeds them
 * from the models and then registers as an observer, while a dispose listener undoes every
 * registration. Model callbacks refresh the fields, swap the authorize and account sub-forms, and
 * recompute which controls are enabled through handleFormChanged and setEnabledState. Submitting
 * copies unlocked field values into an XML clone of the live config and sends it with the two
 * message texts. The matching UpdateConfigResponseMessage stores the returned config and closes
 * the dialog, unless the deny flag set by the deauthorize path keeps it open.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayDaysNotMinutes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import twitter4j.TwitterException;

/**
 * Implements FormEvent.Listener to receive submit, modify and cancel events from the grid form and
 * the submit bar, and IModelObserver to receive the handleModelUpdate callbacks for config, user
 * and computer models.
 */
public class SettingsBackupTwitterDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(SettingsBackupTwitterDialog.class);

    /**
     * Built from this dialog and the parent's Display; used as the receiver for the send-now and
     * sample requests and for the request sent by deny().
     */
    protected final UIMessageReceiverProxy responseProxy;

    /**
     * Width hint passed to createTextInput for the three number boxes.
     */
    private static final int TXT_SIZE = 30;

    private CPGridFormBuilder form;

    private GridFormBuilder setupForm;
    private Button setupButton;

    private GridFormBuilder accountForm;
    private Link accountLink;
    private Button denyButton;

    private ConfigFormFieldCheckbox statusEnabledField;
    private ConfigFormFieldTextInteger statusField;

    private ConfigFormFieldCheckbox warnEnabledField;
    private ConfigFormFieldTextInteger warnField;

    private ConfigFormFieldCheckbox alertEnabledField;
    private ConfigFormFieldTextInteger alertField;

    /**
     * Group key under which the three send buttons are registered, so
     * handleModelUpdate(ComputerModel) can enable them and set their tooltips together.
     */
    private enum ControlGroups {
        CPC_CONNECTED;
    }

    /**
     * Set true by deny() and false by a normal submit; the config response handler reads it to
     * stay open after a deauthorize update but close after an OK submit.
     */
    private boolean deny = false;

    private ConfigFormFieldCheckbox updateStatusField;
    private Text updateStatusText;

    private ConfigFormFieldCheckbox notifyFollowersField;
    private Text notifyFollowersText;

    private SubmitForm submit;

    /**
     * The proxy is created here so it already exists when createControls wires buttons that send
     * requests through it.
     */
    public SettingsBackupTwitterDialog(final Shell parent) {
        super(parent, "Settings.Backup.Twitter");
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    /**
     * Order matters: every field must exist before handleModelUpdate(conf) at the end, because
     * that calls update on each one, and observers are added only after that first seeding.
     */
    @Override
    public void createControls(final AppComposite app) {
        // Alias so the anonymous listeners can unregister this dialog as an observer and look up
        // localized strings.
        final SettingsBackupTwitterDialog self = this;
        final ConfigModel conf = ConfigModel.getInstance();
        final UserModel user = SocialNetworkModel.getInstance().getMyUser();
        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();

        // Removes the Services listener and the three observer registrations when the dialog is
        // disposed, so the shared models and Services stop calling into disposed widgets; the
        // listener is only added by deny() or a submit, hence the null check.
        app.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                final Services services = Services.getInstance();
                if (getListener() != null) {
                    services.removeListener(getListener());
                }
                conf.removeObserver(self);
                user.removeObserver(self);
                cpc.removeObserver(self);
            }
        });

        // Five columns per row: checkbox, number box, days label, icon or blank cell, and a send
        // button.
        final int COLUMNS = 5;
        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(COLUMNS);

        ServiceConfig sc = conf.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;

        // The setup form is shown only while the user has no Twitter link and the account form
        // only once linked; handleModelUpdate(UserModel) flips both includes when that changes.
        setupForm = form.createForm(2);
        setupForm.layout().margin(0, 0);
        form.layout(setupForm).span(COLUMNS).fill(true, false).include(!user.isTwitterEnabled());

        setupForm.createLabel("setup", CPText.getAppName());

        setupButton = setupForm.createButton("button.authorize");
        // After the setup dialog returns, the four opt-in checkboxes are switched on and
        // handleFormChanged(null) recomputes enabled states as on initialization; if a
        // TwitterException is thrown, the message is logged, an error box is shown and the
        // checkboxes are left as they were.
        setupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    final SettingsBackupTwitterSetupDialog dlg = new SettingsBackupTwitterSetupDialog(getShell());
                    dlg.open();

                    statusEnabledField.setValue(true);
                    warnEnabledField.setValue(true);
                    alertEnabledField.setValue(true);
                    updateStatusField.setValue(true);

                    handleFormChanged(null);
                } catch (TwitterException e1) {
                    log.warn(e1.getMessage());
                    String title = self.getString("Settings.General.Notify.twitterSetup.errorTitle");
                    String msg = self.getString("Settings.General.Notify.twitterSetup.errorMessage", CPText.getAppName());
                    CPMessageBox mb = new CPMessageBox(MainWindow.getInstance().getShell());
                    mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OK);
                    mb.open();
                }
            }
        });
        setupForm.layout(setupButton).align(SWT.CENTER, -1);

        accountForm = form.createForm(3);
        accountForm.layout().margin(0, 0);
        form.layout(accountForm).span(COLUMNS).fill(true, false).include(user.isTwitterEnabled());

        accountForm.createLabel("account");
        accountLink = accountForm.createLink();
        // event.text is the href of the anchor written in handleModelUpdate(UserModel), opened
        // with the platform's default handler.
        accountLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                String url = event.text;
                Program.launch(url);
            }
        });

        // Deauthorize goes through deny(), which updates the config directly instead of waiting
        // for OK.
        denyButton = accountForm.createButton("button.deauthorize");
        denyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deny();
            }
        });

        Label lbl = form.skip();
        form.layout(lbl).span(COLUMNS);

        // 24 × 60 minutes; the gap forced between the warning and alert thresholds by the two
        // modify listeners below.
        final int dayInMinutes = 1440;

        //
        // STATUS 
        //
        Button statusBtn = form.createCheckbox("backupStatusEnabled");
        statusBtn.setBackground(app.getBackground());
        statusEnabledField = new ConfigFormFieldCheckbox(sbc.backupStatusTwitterEnabled, statusBtn);

        Text statusTxt = form.createTextInput(TXT_SIZE);
        // Accepts only whole numbers from 1 up to Integer.MAX_VALUE; the config value is named in
        // minutes while the label beside it reads days, and the DisplayDaysNotMinutes converter
        // sits between the stored value and the text.
        new TextFilter(statusTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        statusField = new ConfigFormFieldTextInteger(sbc.backupStatusTwitterFreqInMinutes, new DisplayDaysNotMinutes(1), statusTxt);

        form.createLabel("time.days");
        form.skip();

        Button sendStatusBtn = form.createButton("button.sendNow");
        sendStatusBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Status notification over Twitter with no backup-status parameter, so
                // sendNotificationRequest adds none.
                sendNotificationRequest(CPConstant.Notification.BACKUP_STATUS, CPConstant.DeliveryMethod.TWITTER, null);
            }
        });
        // Joins the group that is disabled while the computer is disconnected or Twitter is not
        // set up.
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, sendStatusBtn);

        //
        // WARN
        //
        Button warnBtn = form.createCheckbox("Settings.General.warning");
        warnBtn.setBackground(app.getBackground());
        warnEnabledField = new ConfigFormFieldCheckbox(sbc.warningTwitterEnabled, warnBtn);

        Text warnTxt = form.createTextInput(TXT_SIZE);
        new TextFilter(warnTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        warnField = new ConfigFormFieldTextInteger(sbc.warningTwitterAfterMinutes, new DisplayDaysNotMinutes(1), warnTxt);
        // Keeps alert strictly above warning: a warning of 0 or less falls back to the alert
        // value, so the test is equal and alert is pushed one day higher. Example: warning 4320,
        // alert 2880 gives 4320 ≥ 2880, so alert becomes 5760.
        warnTxt.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                int severe = alertField.getValue();
                int warning = warnField.getValue();
                warning = warning > 0 ? warning : severe;
                if (warning >= severe) {
                    alertField.setValue(warning + dayInMinutes);
                }
            }
        });

        form.createLabel("time.days");

        Label warnIcon = form.createLabel();
        warnIcon.setImage(CPImage.getImage("icon_house_yellow"));

        // Sends a sample backup alert carrying the WARNING status.
        Button sendWarnBtn = form.createButton("button.sendSample");
        sendWarnBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.TWITTER, CPRule.BackupStatus.WARNING);
            }
        });
        // Same connected-and-setup group as the status button.
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, sendWarnBtn);

        //
        // ALERT
        //
        Button alertBtn = form.createCheckbox("Settings.General.alert");
        alertBtn.setBackground(app.getBackground());
        alertEnabledField = new ConfigFormFieldCheckbox(sbc.severeTwitterEnabled, alertBtn);

        Text alertTxt = form.createTextInput(TXT_SIZE);
        new TextFilter(alertTxt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        alertField = new ConfigFormFieldTextInteger(sbc.severeTwitterAfterMinutes, new DisplayDaysNotMinutes(1), alertTxt);
        // Mirror of the warning listener, keeping warning strictly below alert: an alert of 0 or
        // less falls back to the warning value and so pulls warning one day down. Example: alert
        // 2880, warning 4320 gives 2880 ≤ 4320, so warning becomes 1440.
        alertTxt.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                int warning = warnField.getValue();
                int alert = alertField.getValue();
                alert = alert > 0 ? alert : warning;
                if (alert <= warning) {
                    warnField.setValue(alert - dayInMinutes);
                }
            }
        });

        form.createLabel("time.days");

        Label alertIcon = form.createLabel();
        alertIcon.setImage(CPImage.getImage("icon_house_red"));

        // Sends a sample backup alert carrying the SEVERE status.
        Button sendAlertBtn = form.createButton("button.sendSample");
        sendAlertBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.TWITTER, CPRule.BackupStatus.SEVERE);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, sendAlertBtn);

        //
        // Auto status update.
        //
        lbl = form.skip();
        form.layout(lbl).span(COLUMNS);
        Button updateStatusBtn = form.createCheckbox("updateStatus");
        updateStatusBtn.setBackground(app.getBackground());
        updateStatusField = new ConfigFormFieldCheckbox(sbc.twitterStatusUpdateOptIn, updateStatusBtn);
        form.layout(updateStatusBtn).span(COLUMNS);
        // The message text is capped at 140 characters and seeded with a localized default; it is
        // not a config field, and its content is sent alongside the config only on submit.
        updateStatusText = form.createTextArea(SWT.NONE);
        updateStatusText.setFont(CPFont.DEFAULT);
        new TextFilter(updateStatusText).setMaxChars(140);
        String updateStatusMsg = form.getString("updateStatusMsg");
        SWTUtil.setText(updateStatusText, updateStatusMsg);
        form.layout(updateStatusText).span(COLUMNS).size(320, 35).fill(true, false);

        // Enables the message box only while the checkbox is both checked and enabled;
        // handleFormChanged additionally requires Twitter to be set up.
        updateStatusBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean checked = updateStatusBtn.getSelection() && updateStatusBtn.isEnabled();
                updateStatusText.setEnabled(checked);
            }
        });

        //
        // Follower notification.
        //
        lbl = form.skip();
        form.layout(lbl).span(COLUMNS);
        Button notifyFollowersBtn = form.createCheckbox("notifyFollowers");
        notifyFollowersBtn.setBackground(app.getBackground());
        notifyFollowersField = new ConfigFormFieldCheckbox(sbc.twitterFollowersOptIn, notifyFollowersBtn);
        form.layout(notifyFollowersBtn).span(COLUMNS);
        // Same 140-character cap and localized default as the status text; sent as the follower
        // message on submit.
        notifyFollowersText = form.createTextArea(SWT.NONE);
        notifyFollowersText.setFont(CPFont.DEFAULT);
        new TextFilter(notifyFollowersText).setMaxChars(140);
        String notifyFollowersMsg = form.getString("notifyFollowersMsg");
        SWTUtil.setText(notifyFollowersText, notifyFollowersMsg);
        form.layout(notifyFollowersText).span(COLUMNS).size(320, 35).fill(true, false);

        // Same rule as the status checkbox: the text is usable only while this box is checked and
        // enabled.
        notifyFollowersBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean checked = notifyFollowersBtn.getSelection() && notifyFollowersBtn.isEnabled();
                notifyFollowersText.setEnabled(checked);
            }
        });

        lbl = form.skip();
        form.layout(lbl).span(COLUMNS);
        // OK and Cancel bar; its events reach the handleEvent overloads for submit and cancel.
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        // Seeds fields and link from the current models before registering as observer, so the
        // first display matches the saved config and account state.
        handleModelUpdate(conf);
        handleModelUpdate(user);
        conf.addObserver(this);
        user.addObserver(this);
        cpc.addObserver(this);
        layout(true, true);
    }

    /**
     * Sends a SetupTwitterRequestMessage, then clones the config and turns off status, warning,
     * severe and follower options, leaving the status-update opt-in as it is. Sets deny so the
     * response keeps the dialog open, then registers for the response and sends the update with
     * this dialog as context.
     */
    protected void deny() {
        SetupTwitterRequestMessage msg = new SetupTwitterRequestMessage();
        Services.getInstance().sendRequest(msg, responseProxy);

        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        ServiceBackupConfig sbc = sc.serviceBackup;

        sbc.backupStatusTwitterEnabled.setValue(false);
        sbc.warningTwitterEnabled.setValue(false);
        sbc.severeTwitterEnabled.setValue(false);
        sbc.twitterFollowersOptIn.setValue(false);

        deny = true;

        Services services = Services.getInstance();
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    /**
     * Reloads all eight bound fields from their config values, then reruns handleFormChanged(null)
     * so enabled states, locks and the OK button match the reloaded values; the parameter itself
     * is not read.
     */
    public void handleModelUpdate(ConfigModel conf) {
        statusEnabledField.update(false);
        statusField.update(false);
        warnEnabledField.update(false);
        warnField.update(false);
        alertEnabledField.update(false);
        alertField.update(false);
        updateStatusField.update(false);
        notifyFollowersField.update(false);
        handleFormChanged(null);
    }

    /**
     * Reacts only to the signed-in user; the screen name is both the link path and its label. The
     * computer check is rerun because the send buttons depend on Twitter setup as well as on
     * connection.
     */
    public void handleModelUpdate(UserModel user) {
        if (user.isSelf()) {
            final String txt = MessageFormat.format("<a href=\"http://twitter.com/{0}\">{0}</a>", user.getTwitterScreenName());
            SWTUtil.setText(accountLink, txt);

            boolean setup = user.isTwitterEnabled();
            form.layout(setupForm).include(!setup);
            form.layout(accountForm).include(setup);
            handleFormChanged(null);

            final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
            handleModelUpdate(cpc);

            layout(true, true);
        }
    }

    /**
     * Send buttons are enabled only when the current computer is connected and Twitter is set up;
     * the unavailable tooltip appears only when disconnected, so a connected but unlinked state
     * disables them with no tooltip.
     */
    public void handleModelUpdate(ComputerModel model) {
        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        if (model.getGuid() == cpc.getGuid()) {
            boolean connected = ComputerListModel.getInstance().isConnected(cpc);
            boolean setup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();

            form.layout().setEnabled(ControlGroups.CPC_CONNECTED, connected && setup);
            List<Control> controls = form.layout().getGroupControls(ControlGroups.CPC_CONNECTED);
            for (Control c : controls) {
                if (connected) {
                    c.setToolTipText(null);
                } else {
                    final String txt = getString("featureUnavailable", SocialNetworkModel.getInstance().getCpc().getDisplayName());
                    c.setToolTipText(txt);
                }
            }
        }
    }

    /**
     * Ignored while OK is disabled; with no modified field the dialog simply closes, and
     * validation errors are shown without sending anything.
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!submit.isSubmitEnabled()) {
            return;
        }
        if (!isModified()) {
            close();
            return;
        }
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        validate(errors);
        if (!errors.isEmpty()) {
            submit.showErrors(errors);
            return;
        }

        // clone the existing config to ensure we are starting from a clean slate
        ServiceConfig sc = new ServiceConfig();
        // The XML round trip gives an independent copy, so the edits below never touch the config
        // held by ConfigModel; if cloning fails it is logged and the dialog stays open with
        // nothing sent.
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.warn("" + de.getMessage(), de);
            return;
        }

        // Only unlocked fields are copied, so locked settings keep whatever the cloned config
        // holds.
        final ServiceBackupConfig sbc = sc.serviceBackup;
        if (!statusEnabledField.isLocked()) {
            sbc.backupStatusTwitterEnabled.setValue(statusEnabledField.getValue());
        }
        if (!statusField.isLocked()) {
            sbc.backupStatusTwitterFreqInMinutes.setValue(statusField.getValue());
        }

        if (!warnEnabledField.isLocked()) {
            sbc.warningTwitterEnabled.setValue(warnEnabledField.getValue());
        }
        if (!warnField.isLocked()) {
            sbc.warningTwitterAfterMinutes.setValue(warnField.getValue());
        }

        if (!alertEnabledField.isLocked()) {
            sbc.severeTwitterEnabled.setValue(alertEnabledField.getValue());
        }
        if (!alertField.isLocked()) {
            sbc.severeTwitterAfterMinutes.setValue(alertField.getValue());
        }

        if (!updateStatusField.isLocked()) {
            sbc.twitterStatusUpdateOptIn.setValue(updateStatusField.getValue());
        }
        if (!notifyFollowersField.isLocked()) {
            sbc.twitterFollowersOptIn.setValue(notifyFollowersField.getValue());
        }

        // Marks the bar as loading and clears deny so the response handler will close the dialog.
        submit.setLoading();

        deny = false;

        Services services = Services.getInstance();
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        // Sends the config together with both message texts; this dialog is the context that the
        // response handler matches.
        services.updateConfigWithTweet(sc, updateStatusText.getText(), notifyFollowersText.getText(), this);

    }

    /**
     * Acts only on responses whose context is this dialog; on success the returned XML replaces
     * the model's config, and on failure the errors are shown on the submit bar.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        final Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.isSuccess()) {
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                if (!deny) {
                    close();
                }
            } else {
                submit.showErrors(msg.getErrors());
            }
        }
    }

    /**
     * At most one error is added, checked in this order: warning below 1, alert below 1, then
     * warning not below alert. Example: warning 2880 and alert 2880 fail the last check with
     * BACKUP_WARNING_TOO_LARGE; the comparison does not depend on the unit.
     */
    public void validate(Set<CPErrors.Error> errors) {
        int warningDays = warnField.getValue();
        int severeDays = alertField.getValue();

        if (warningDays < 1) {
            // negative or 0 
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_DAYS));
        } else if (severeDays < 1) {
            // negative or 0 
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_DAYS));
        } else if (warningDays >= severeDays) {
            // warning is larger than or equal to severe 
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.BACKUP_WARNING_TOO_LARGE));
        }

    }

    /**
     * Forwards field edits with their source, so checkbox edits refresh lock states and number
     * edits do not.
     */
    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged(event.getSource());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Guards calls that arrive before the submit bar is created at the end of createControls. OK
     * is enabled only when something changed and Twitter is set up, and reset is applied whenever
     * there are changes.
     */
    private void handleFormChanged(Object o) {
        if (submit == null) {
            return;
        }
        boolean setup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();
        boolean modified = isModified();

        updateStatusField.getControl().setEnabled(setup);
        updateStatusText.setEnabled(setup && updateStatusField.getValue());

        notifyFollowersField.getControl().setEnabled(setup);
        notifyFollowersText.setEnabled(setup && notifyFollowersField.getValue());

        submit.setEnabled(modified && setup);
        if (modified) {
            submit.reset();
        }
        if (o == null || o instanceof Button) {
            // only update lock/enabled status if change is null (assume initialization)
            // or if checkbox has been changed (not fields as that would cause a recursive loop)
            setEnabledState(statusEnabledField, statusField);
            setEnabledState(warnEnabledField, warnField);
            setEnabledState(alertEnabledField, alertField);
        }
    }

    /**
     * A checkbox is enabled when unlocked and Twitter is set up; its number box only when the
     * checkbox is also checked and enabled. A box that ends up disabled is refreshed with
     * update(true) first. Example: linked, unlocked and unchecked gives an enabled checkbox and a
     * disabled, refreshed number box.
     */
    private void setEnabledState(ConfigFormFieldCheckbox checkbox, ConfigFormFieldTextInteger txt) {
        boolean locked = checkbox.isLocked();
        boolean setup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();
        boolean enabled = !locked && setup;
        checkbox.getControl().setEnabled(enabled);

        locked = txt.isLocked();
        setup = SocialNetworkModel.getInstance().getMyUser().isTwitterEnabled();
        boolean checked = checkbox.getControl().getSelection() && checkbox.getControl().isEnabled();
        enabled = checked && !locked && setup;
        if (!enabled) {
            txt.update(true);
        }
        txt.getControl().setEnabled(enabled);
    }

    /**
     * Each check throws SettingModifiedException at the first modified field, so later fields are
     * skipped and the trace log names the field; any other Throwable is also counted as modified.
     * Only the eight bound fields are checked, so the two message texts alone do not count.
     */
    private boolean isModified() {
        try {

            if (statusEnabledField.isModified()) {
                throw new SettingModifiedException("statusEnabledField");
            }
            if (statusField.isModified()) {
                throw new SettingModifiedException("statusField");
            }
            if (warnEnabledField.isModified()) {
                throw new SettingModifiedException("warnEnabledField");
            }
            if (warnField.isModified()) {
                throw new SettingModifiedException("warnField");
            }
            if (alertEnabledField.isModified()) {
                throw new SettingModifiedException("alertEnabledField");
            }
            if (alertField.isModified()) {
                throw new SettingModifiedException("alertField");
            }
            if (updateStatusField.isModified()) {
                throw new SettingModifiedException("updateStatusField");
            }
            if (notifyFollowersField.isModified()) {
                throw new SettingModifiedException("notifyFollowersField");
            }
        } catch (SettingModifiedException pe) {
            if (log.isTraceEnabled()) {
                log.trace(pe.getName() + " modified");
            }
            return true;
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * The backup-status parameter is added only when one is given; the status button passes null.
     * The request goes out through the response proxy, and no result is handled here.
     */
    private void sendNotificationRequest(CPConstant.Notification notify, CPConstant.DeliveryMethod method, CPRule.BackupStatus bs) {
        final SendNotificationRequestMessage request = new SendNotificationRequestMessage(notify, method);
        if (bs != null) {
            request.addNotificationParam(CPConstant.NotificationParams.BACKUP_STATUS, bs);
        }
        Services.getInstance().sendRequest(request, responseProxy);
    }
}
