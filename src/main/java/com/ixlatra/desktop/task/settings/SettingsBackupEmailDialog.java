/*
 * An SWT dialog for the backup email notifications: a periodic status email and warning and severe
 * alert emails. Each has a checkbox and an integer field bound to a value in the service backup
 * config, plus a button that asks the service to send one now. createControls builds the form,
 * loads the fields and registers this dialog as an observer of the config and current computer
 * models. Those models keep the fields and buttons in step. Submit validates the form, copies
 * unlocked values into a cloned config and sends it. The matching UpdateConfigResponseMessage
 * either stores the returned config and closes the dialog or shows its errors.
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
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayDaysNotMinutes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupEmailDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SettingsBackupEmailDialog.class);
    /**
     * Given as the response receiver for every send-now notification request, so replies reach
     * this dialog through the parent shell's display.
     */
    protected final UIMessageReceiverProxy responseProxy;

    /**
     * CPC_CONNECTED holds the three send buttons, so handleModelUpdate(ComputerModel) can enable
     * or disable them together by connection state.
     */
    private enum ControlGroups {
        CPC_CONNECTED
    }

    /**
     * Width hint passed to createTextInput for all three integer fields.
     */
    private final static int TXT_SIZE = 30;

    private CPGridFormBuilder form;

    private Button statusSendNowBtn;
    private ConfigFormFieldCheckbox statusEnabledField;
    private ConfigFormFieldTextInteger statusField;

    private Button warnSendNowBtn;
    private ConfigFormFieldCheckbox warnEnabledField;
    private ConfigFormFieldTextInteger warnField;

    private Button alertSendNowBtn;
    private ConfigFormFieldCheckbox alertEnabledField;
    private ConfigFormFieldTextInteger alertField;

    private SubmitForm submit;

    public SettingsBackupEmailDialog(Shell parent) {
        super(parent, "Settings.Backup.Email");
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    // /////////////////////////////////////////////////////////////////////////
    // Create Controls (SWT Widgets) //
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void createControls(AppComposite app) {
        // Kept so the anonymous dispose listener can pass the dialog itself to removeObserver,
        // where this would mean the listener.
        final SettingsBackupEmailDialog self = this;
        final ConfigModel conf = ConfigModel.getInstance();
        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();

        // Removes the response listener that submit may have added, and both model observers, so
        // no model update or reply reaches a disposed dialog.
        app.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (getListener() != null) {
                    services.removeListener(getListener());
                }
                conf.removeObserver(self);
                cpc.removeObserver(self);
            }
        });

        // Each row fills five cells: checkbox, integer text, days label, an icon or a skipped
        // cell, then the send button.
        final int COLUMNS = 5;
        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(COLUMNS);

        ServiceConfig sc = conf.getConfig();
        ServiceBackupConfig sbc = sc.serviceBackup;
        // 24 * 60 = 1440, the step the two threshold listeners use to keep warning below severe.
        final int dayInMinutes = 24 * 60;

        // send status to email
        Button btn = form.createCheckbox("backupStatusEnabled");
        btn.setBackground(app.getBackground());
        statusEnabledField = new ConfigFormFieldCheckbox(sbc.backupStatusEmailEnabled, btn);
        Text txt = form.createTextInput(TXT_SIZE);
        // Keeps the text to whole numbers from 1 up to Integer.MAX_VALUE; an empty field is still
        // possible, which validate reports.
        new TextFilter(txt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        statusField = new ConfigFormFieldTextInteger(sbc.backupStatusEmailFreqInMinutes,
                new DisplayDaysNotMinutes(1), txt);

        form.createLabel("time.days");
        // Leaves the icon cell empty so the status button lines up with the sample buttons of the
        // next two rows.
        form.skip();

        // send now button
        statusSendNowBtn = form.createButton("button.sendNow");
        statusSendNowBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                sendNotificationRequest(CPConstant.Notification.BACKUP_STATUS, CPConstant.DeliveryMethod.EMAIL, null);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, statusSendNowBtn);

        // warning email
        Button btn1 = form.createCheckbox("Settings.General.warning");
        btn1.setBackground(app.getBackground());
        warnEnabledField = new ConfigFormFieldCheckbox(sbc.warningEmailEnabled, btn1);
        Text txt1 = form.createTextInput(TXT_SIZE);
        new TextFilter(txt1).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        warnField = new ConfigFormFieldTextInteger(sbc.minutesUntilWarning,
                new DisplayDaysNotMinutes(1), txt1);
        // Pushes severe above warning whenever warning is edited. For example, warning 2880 and
        // severe 2880 set severe to 4320. A non-positive warning is replaced by severe first, so
        // severe 4320 becomes 5760.
        txt1.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                int severe = alertField.getValue();
                int warning = warnField.getValue();
                warning = (warning > 0) ? warning : severe;
                if (warning >= severe) {
                    alertField.setValue(warning + dayInMinutes);
                }
            }
        });

        form.createLabel("time.days");
        Label house = form.createLabel();
        house.setImage(CPImage.getImage("icon_house_yellow"));

        // send now button
        warnSendNowBtn = form.createButton("button.sendSample");
        warnSendNowBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.EMAIL,
                        CPRule.BackupStatus.WARNING);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, warnSendNowBtn);

        // severe email
        Button btn2 = form.createCheckbox("Settings.General.alert");
        btn2.setBackground(app.getBackground());
        alertEnabledField = new ConfigFormFieldCheckbox(sbc.severeEmailEnabled, btn2);
        Text txt2 = form.createTextInput(TXT_SIZE);
        new TextFilter(txt2).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        alertField = new ConfigFormFieldTextInteger(sbc.minutesUntilSevere,
                new DisplayDaysNotMinutes(1), txt2);
        // Mirror of the warning listener: a severe value not above warning pulls warning down one
        // day. For example, severe 2880 and warning 4320 set warning to 1440. A non-positive
        // severe is treated as equal to warning.
        txt2.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                int warning = warnField.getValue();
                int alert = alertField.getValue();
                alert = (alert > 0) ? alert : warning;
                if (alert <= warning) {
                    warnField.setValue(alert - dayInMinutes);
                }
            }
        });

        form.createLabel("time.days");
        Label house1 = form.createLabel();
        house1.setImage(CPImage.getImage("icon_house_red"));

        // send now button
        alertSendNowBtn = form.createButton("button.sendSample");
        alertSendNowBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                sendNotificationRequest(CPConstant.Notification.BACKUP_ALERT, CPConstant.DeliveryMethod.EMAIL,
                        CPRule.BackupStatus.SEVERE);
            }
        });
        form.layout().addGroupControls(ControlGroups.CPC_CONNECTED, alertSendNowBtn);

        // spam warning about possibly being caught by spam filters
        String senderEmail = SystemModel.getInstance().getSenderEmail();
        String recipient = SocialNetworkModel.getInstance().getMyUser().getEmail();
        if (LangUtils.hasValue(senderEmail) && LangUtils.hasValue(recipient)) {
            GridFormBuilder spamForm = form.createForm(2);
            // The nested two-column form spans all five outer columns at a fixed width of 350.
            form.layout(spamForm).span(COLUMNS).size(350, -1);
            spamForm.layout().margin(0, 15);

            // subtitle
            Label lbl = spamForm.createLabel("warning");
            spamForm.layout(lbl).span(2);

            // from
            lbl = spamForm.createLabel("from");
            lbl.setFont(CPFont.DEFAULT_TITLE);
            spamForm.layout(lbl).indent(15, 8);
            lbl = spamForm.createLabel();
            lbl.setText(senderEmail);
            spamForm.layout(lbl).indent(15, 8);

            // to
            lbl = spamForm.createLabel("to");
            lbl.setFont(CPFont.DEFAULT_TITLE);
            spamForm.layout(lbl).indent(15, 0);
            lbl = spamForm.createLabel("!" + recipient);
            spamForm.layout(lbl).indent(15, 0);
        } else {
            log.info("Unable to show SPAM warning, no sender email or recipient email.");
        }

        // footer buttons
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        // Loads the fields and button states once, before subscribing, so later model changes
        // refresh a form that is already filled.
        handleModelUpdate(conf);
        handleModelUpdate(cpc);
        conf.addObserver(this);
        cpc.addObserver(this);
    }

    /**
     * Reacts only to the computer currently held by SocialNetworkModel. When it is disconnected,
     * the whole button group is disabled. When it is connected, each button is then narrowed by
     * its checkbox's model.
     */
    public void handleModelUpdate(ComputerModel model) {
        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        if (model.getGuid() == cpc.getGuid()) {
            boolean connected = ComputerListModel.getInstance().isConnected(cpc);
            form.layout().setEnabled(ControlGroups.CPC_CONNECTED, connected);
            if (connected) {
                enableOrDisableSendNowButton(statusSendNowBtn, statusEnabledField);
                enableOrDisableSendNowButton(warnSendNowBtn, warnEnabledField);
                enableOrDisableSendNowButton(alertSendNowBtn, alertEnabledField);
            }
        }
    }

    /**
     * Reloads all six fields from their config values. It then recomputes the submit and text
     * enabled states through handleFormChanged(null). For non-consumer apps it also refreshes the
     * send buttons.
     */
    public void handleModelUpdate(ConfigModel conf) {
        statusEnabledField.update(false);
        statusField.update(false);
        warnEnabledField.update(false);
        warnField.update(false);
        alertEnabledField.update(false);
        alertField.update(false);
        handleFormChanged(null);
        if (!AppModel.getInstance().isConsumer()) {
            enableOrDisableSendNowButton(statusSendNowBtn, statusEnabledField);
            enableOrDisableSendNowButton(warnSendNowBtn, warnEnabledField);
            enableOrDisableSendNowButton(alertSendNowBtn, alertEnabledField);
        }
    }

    /**
     * The button stays usable unless the setting is both locked and off. So locked and false
     * disables it, locked and true enables it, and unlocked always enables it.
     */
    private void enableOrDisableSendNowButton(Button btn, ConfigFormFieldCheckbox model) {
        boolean enable = model.getModel().getValue() || !model.getModel().isLocked();
        btn.setEnabled(enable);
    }

    /**
     * Order matters: nothing happens while submit is disabled, an unchanged form closes with no
     * request, and invalid input shows errors without touching the config.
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

        // Only a clone is edited, so the shared ConfigModel changes only when a successful
        // response is applied through setConfig.
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        ServiceBackupConfig sbc = sc.serviceBackup;

        // Locked fields are skipped, so the clone keeps whatever the service set for them.
        if (!statusEnabledField.isLocked()) {
            sbc.backupStatusEmailEnabled.setValue(statusEnabledField.getValue());
        }
        if (!statusField.isLocked()) {
            sbc.backupStatusEmailFreqInMinutes.setValue(statusField.getValue());
        }
        if (!warnEnabledField.isLocked()) {
            sbc.warningEmailEnabled.setValue(warnEnabledField.getValue());
        }
        if (!warnField.isLocked()) {
            sbc.minutesUntilWarning.setValue(warnField.getValue());
        }
        if (!alertEnabledField.isLocked()) {
            sbc.severeEmailEnabled.setValue(alertEnabledField.getValue());
        }
        if (!alertField.isLocked()) {
            sbc.minutesUntilSevere.setValue(alertField.getValue());
        }

        submit.setLoading();

        Services services = Services.getInstance();
        // The listener is registered before updateConfig so the reply cannot arrive unheard; this
        // dialog is passed as the context that the response handler matches.
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    /**
     * Ignores responses whose context is some other requestor. On failure the dialog stays open
     * with its errors, so the user can correct and resubmit.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.isSuccess()) {
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
            } else {
                submit.showErrors(msg.getErrors());
            }
        }
    }

    /**
     * Adds at most one error, checked in order. Warning 0 gives INVALID_DAYS whatever severe is.
     * Warning 5 with severe 0 also gives INVALID_DAYS. Warning 5 with severe 3 gives
     * BACKUP_WARNING_TOO_LARGE.
     */
    public void validate(Set<CPErrors.Error> errors) {
        int warningDays = warnField.getValue();
        int severeDays = alertField.getValue();

        // both thresholds must be valid days and the warning must come before the severe alert

        if (warningDays < 1) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_DAYS));
        } else if (severeDays < 1) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_DAYS));
        } else if (warningDays >= severeDays) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.BACKUP_WARNING_TOO_LARGE));
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged(event.getSource());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Returns until the footer exists, since form listeners are attached before submit is built.
     * Submit is enabled and reset only while some field differs from its config value.
     */
    private void handleFormChanged(Object o) {
        if (submit == null) {
            return;
        }
        boolean modified = isModified();
        submit.setEnabled(modified);
        if (modified) {
            submit.reset();
        }

        // Text field states are recomputed only on a model refresh (null) or a checkbox click;
        // typing in a text field leaves them alone.
        if (o == null || o instanceof Button) {
            // a new selection has been made to handle the modified enabling and disabling of the
            // three text fields
            setEnabledState(statusEnabledField, statusField);
            setEnabledState(warnEnabledField, warnField);
            setEnabledState(alertEnabledField, alertField);
        }
    }

    /**
     * Uses the checkbox's live selection rather than its saved value, so unticking disables the
     * text at once. The text is enabled only when it is checked and unlocked.
     */
    private void setEnabledState(ConfigFormFieldCheckbox checkbox, ConfigFormFieldTextInteger txt) {
        boolean locked = txt.isLocked();
        boolean checked = checkbox.getControl().getSelection();

        boolean enabled = checked && !locked;

        // if locked or not checked, then reset the value in the text field
        // so that when it is enabled again, it will have the appropriate value
        if (!enabled) {
            // Reloads the saved value, so edits made before disabling are dropped and reappear as
            // the config value once the field is enabled again.
            txt.update(true);
        }

        Control control = txt.getControl();
        control.setEnabled(enabled);
    }

    /**
     * The exception leaves at the first modified field and logs its name. Any other Throwable from
     * a check also counts as modified, which keeps submit enabled instead of hiding changes.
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

    // /////////////////////////////////////////////////////////////////////////
    // Notifications //
    // /////////////////////////////////////////////////////////////////////////

    private void sendNotificationRequest(CPConstant.Notification notify, CPConstant.DeliveryMethod method,
            CPRule.BackupStatus bs) {
        // Only the sample buttons pass a backup status, which becomes the BACKUP_STATUS parameter;
        // the status button passes null and adds no parameter.
        SendNotificationRequestMessage request = new SendNotificationRequestMessage(notify, method);
        if (bs != null) {
            request.addNotificationParam(CPConstant.NotificationParams.BACKUP_STATUS, bs);
        }
        Services.getInstance().sendRequest(request, responseProxy);
    }
}
