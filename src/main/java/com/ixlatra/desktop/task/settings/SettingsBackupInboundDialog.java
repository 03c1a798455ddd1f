/*
 * Builds the dialog for receiving backups from other computers and binds each control to a value
 * in the shared ServiceConfig. The controls are an enable checkbox, a backup code with a Change
 * button (consumer installs only), two cleanup intervals, the listen address, an inbound run
 * window and a manifest location. createControls lays out the form, loads it from the config and
 * then registers as an observer, so later ConfigModel and ComputerModel updates refresh the
 * fields. Form edits go through handleFormChanged, which enables OK only when isModified finds a
 * change. On submit, a config clone receives the unlocked values and is sent to Services. The
 * matching UpdateConfigResponseMessage either stores the new config and closes the dialog or shows
 * the errors.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ResetBackupCodeAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.form.ConfigFormFieldAddress;
import com.ixlatra.desktop.form.ConfigFormFieldLocation;
import com.ixlatra.desktop.form.ConfigFormFieldRunWindow;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayDaysNotMillis;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Dialog to manage incoming settings.
 * Form should look like:
 * <ul>
 * <li><b>Receive Backups From Friends</b></li>
 * <li>Backup code <input type="text"/><input type="button" value="Change"/></li>
 * <li>Every <input type="text"/> days clean up old backup files</li>
 * <li>Listen to IP address <input type="text"/> on port <input type="text"/></li>
 * </ul>
 */
public class SettingsBackupInboundDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SettingsBackupInboundDialog.class);

    /**
     * Set once the user confirms turning inbound backup off while other computers' backups are
     * stored here. It is never cleared, so every later form change keeps the data-loss warning on
     * the submit bar.
     */
    private boolean dataLoss = false;
    /**
     * True while createControls sets the initial enabled state, so the data-loss prompt is not shown.
     */
    private boolean settingUp = false;
    private CPMigFormBuilder form;
    private SubmitForm submit;
    private ConfigFormFieldCheckbox inboundEnabledField;
    private ModelFormFieldText<ComputerModel> backupCodeField;
    private ConfigFormFieldTextLong maintenanceIntervalField;
    private ConfigFormFieldTextLong verifyBlocksIntervalField;
    private ConfigFormFieldAddress listenField;
    private ConfigFormFieldRunWindow inboundRunWindowField;
    private ConfigFormFieldLocation location;
    private Button backupCodeResetButton;

    /**
     * Fields whose controls follow the enabled checkbox. The checkbox and the backup code are not
     * in this list, so they stay usable while inbound backup is off.
     */
    private List<ConfigFormField<? extends Control, ?>> inboundFields = new ArrayList<>();

    public SettingsBackupInboundDialog(Shell parent) {
        super(parent, "Settings.Backup.Inbound");
    }

    @Override
    public void createControls(AppComposite app) {
        final SettingsBackupInboundDialog self = this;
        // myComputer and conf are captured so the dispose listener removes the same observers that
        // are added at the end of this method.
        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();
        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();
        // Unhooks this dialog from Services and from both models when the composite is disposed,
        // so they stop calling back into a dialog whose widgets are gone.
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (getListener() != null) {
                    services.removeListener(getListener());
                }
                conf.removeObserver(self);
                myComputer.removeObserver(self);
            }
        });
        this.form = new CPMigFormBuilder(app, CPMigLayout.createForm().rowContraints(""));
        form.addListeners(this);
        form.createLabel("enabled");
        Button btn = form.createCheckbox();
        btn.setBackground(getBackgroundColor());
        // The checkbox is bound to listenForBackup. Toggling it runs listenForBackupChecked, which
        // may prompt the user and then enables or disables the inbound fields.
        inboundEnabledField = new ConfigFormFieldCheckbox(sc.servicePeer.listenForBackup, btn);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.listenForBackupChecked();
            }
        });

        // The backup code row and its response listener exist only for consumer installs.
        // Elsewhere backupCodeField stays null, and revert and the ComputerModel handler both
        // check for that.
        boolean consumer = AppModel.getInstance().isConsumer();
        if (consumer) {
            form.createLabel("backupCode");
            Text friendCodeText = form.createTextInputReadOnly();
            form.layout(friendCodeText).size("60px", null);
            backupCodeField = new ModelFormFieldText<ComputerModel>(myComputer, friendCodeText) {
                @Override
                protected String getValueFromModel(ComputerModel model) {
                    return model.getFriendCode();
                }
            };
            backupCodeResetButton = form.createButton("button.change");
            backupCodeResetButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The button shows a wait text and stays disabled until
                    // handleEvent(ResetBackupCodeResponseMessage) restores it. The code field
                    // itself is refreshed through the ComputerModel observer.
                    backupCodeResetButton.setText(CPText.getString("pleaseWait"));
                    backupCodeResetButton.setEnabled(false);
                    layout(true, true);
                    ActionManager.run(new ResetBackupCodeAction(SettingsBackupInboundDialog.this));
                }
            });
            Services.getInstance().addListener(getListener(), ResetBackupCodeResponseMessage.class);
            // split(2) puts the read-only code and the Change button in the same cell.
            form.layout(backupCodeField.getControl()).split(2);
        }

        form.createLabel("maintainBackupFiles");
        Text txt = form.createTextInput();
        // Accepts only whole numbers from 1 up.
        new TextFilter(txt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        maintenanceIntervalField =
                new ConfigFormFieldTextLong(sc.serviceBackup.backup.maintenanceInterval, new DisplayDaysNotMillis(1L), txt);
        txt.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // If the maintenance interval is set to be >= the verify blocks interval, then the verify blocks interval
                // will be automatically adjusted to be larger than the backup maintenance interval (regardless the frequency)
                long verify = verifyBlocksIntervalField.getValue();
                long maint = maintenanceIntervalField.getValue();
                // If the target is 0 (ie not set) then use the maint value.
                maint = maint > 0 ? maint : verify;
                if (maint >= verify) {
                    // Always make 1 day larger than the maint interval
                    verifyBlocksIntervalField.setValue(maint + Time.DAY);
                }
            }
        });
        // Macintosh gets a 2px gap between the number and the days label, other systems 6px.
        // split(2) keeps both in one cell, with the box fixed at 45px.
        String textLabelGap = (SystemProperties.isOs(Os.Macintosh)) ? "2px" : "6px";
        form.layout(txt).split(2).size("45px!", null).gap(null, textLabelGap, null, null);
        form.createLabel("time.days");
        inboundFields.add(maintenanceIntervalField);

        form.createLabel("deepMaintainBackupFiles");
        Text txt1 = form.createTextInput();
        new TextFilter(txt1).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        verifyBlocksIntervalField =
                new ConfigFormFieldTextLong(sc.serviceBackup.backup.verifyBlocksInterval, new DisplayDaysNotMillis(1L),
                        txt1);
        txt1.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // If the verify blocks interval is set to be <= the maintenance interval, then the maintenance interval
                // will be automatically adjusted to be less than the verify blocks interval (regardless of the frequency)
                long maint = maintenanceIntervalField.getValue();
                long verify = verifyBlocksIntervalField.getValue();
                // if the target is 0 (ie not set) then use the maint value.
                verify = verify > 0 ? verify : maint;
                if (verify <= maint) {
                    // always make 1 day smaller than the verify block interval
                    maintenanceIntervalField.setValue(verify - Time.DAY);
                }
            }
        });
        String textLabelGap1 = (SystemProperties.isOs(Os.Macintosh)) ? "2px" : "6px";
        form.layout(txt1).split(2).size("45px!", null).gap(null, textLabelGap1, null, null);
        form.createLabel("time.days");
        inboundFields.add(verifyBlocksIntervalField);

        form.createLabel("listenAddress");
        Text hostText = form.createTextInput(200);
        form.createLabel("listenPort");
        Text portText = form.createTextInput(50);
        // The port must be 1 through 65535; the host box has no filter.
        new TextFilter(portText).setMinNum(1).setMaxNum(65535);

        // A single field binds both the host and port boxes to sc.location.
        listenField = new ConfigFormFieldAddress(sc.location, hostText, portText);
        inboundFields.add(listenField);

        Label lbl = form.createLabel("inboundRunWindow");
        form.layout(lbl).align("left", "top");
        BackupScheduleComposite schedule = new BackupScheduleComposite(form, app);
        schedule.setDisableMode(true);
        inboundRunWindowField = new ConfigFormFieldRunWindow(sc.serviceBackup.inboundRunWindow, schedule);
        form.layout(schedule).size("100px:pref:400px", null);
        inboundFields.add(inboundRunWindowField);

        Label lbl1 = form.createLabel("location");
        Location loc = new Location(app, false);
        // The location widget sends its form events to this dialog, so choosing a path reaches the
        // same ModifyEvent handling as the other fields.
        loc.addFormListeners(this);
        location = new ConfigFormFieldLocation(sc.serviceBackup.backup.manifestPath, loc);
        form.layout(lbl1).span(2).gap(null, null, "10px", null);
        form.layout(location.getControl()).size("100px:pref:400px", null).span(2).growx().gap("15px", null, null, null);
        inboundFields.add(location);

        // An empty label that grows vertically across both columns pushes the submit bar to the
        // bottom of the form.
        Label lbl2 = form.createLabel();
        form.layout(lbl2).growy().span(2);

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).growx();
        submit.addListeners(this);

        // Load every field from the config first. The settingUp flag keeps opening the dialog from
        // starting the data-loss prompt in listenForBackupChecked.
        revert(true);
        settingUp = true;
        // Called once with the saved value, only to set the enabled state of the fields.
        listenForBackupChecked();
        settingUp = false;
        handleFormChanged();
        // Observers are registered last, once every field that the update handlers touch exists.
        myComputer.addObserver(this);
        conf.addObserver(this);
    }

    /**
     * Runs on each checkbox toggle and once during setup. When the box is turned off outside
     * setup, it totals the stored manifest size of every other computer that is a source, and if
     * both the count and the bytes are above zero the user must confirm. Afterwards, with inbound
     * off, the inbound fields are reloaded from the config. Each inbound control is enabled only
     * when inbound is on and its field isn't locked.
     */
    protected void listenForBackupChecked() {
        boolean inboundBackup = inboundEnabledField.getValue();

        if (!inboundBackup && !settingUp) {
            int count = 0;
            long bytes = 0;
            List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
            for (ComputerModel c : computers) {
                if (!c.isSelf() && c.isSource()) {
                    final BackupServerStatsModel stats = BackupStatsCollection.getInstance().getSourceBackupStats(c.getGuid());
                    final long used = stats.getManifestSize();
                    bytes += used;
                    count++;
                }
            }
            // Example: two source computers with manifests of 3 GB and 0 bytes give count 2 and 3
            // GB, so the prompt names 2 computers and the formatted size. Sources with nothing
            // stored still raise the count but cannot trigger the prompt on their own.
            if (bytes > 0 && count > 0) {
                final String usedText = CPFormatter.getFileSizeString(bytes);
                final String title = form.getString("warning.message.title");
                final String msg = form.getString("warning.message", count, usedText);
                final String confirm = getString("Global.confirm");
                final CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
                mb.open();
                MessageBox.ButtonId result = mb.getResult();
                // OK keeps the box off and sets dataLoss, so handleFormChanged shows the data-loss
                // warning.
                if (result == MessageBox.ButtonId.OK) {
                    dataLoss = true;
                } else {
                    // Cancel puts the box back on. The null is declared as FormEvent.ModifyEvent
                    // so the call resolves to that overload, which only reruns handleFormChanged.
                    inboundEnabledField.setValue(true);
                    FormEvent.ModifyEvent evt = null;
                    handleEvent(evt);
                }
            }
        }

        inboundBackup = inboundEnabledField.getValue(); // Reevaluate if it changed
        // With inbound off, unsaved edits in the other fields are discarded and reloaded from the
        // config. revert(false) leaves the checkbox as the user set it.
        if (!inboundBackup) {
            revert(false);
        }
        for (ConfigFormField<? extends Control, ?> field : inboundFields) {
            for (Control c : field.getControls()) {
                c.setEnabled(inboundBackup && !field.isLocked());
            }
        }
    }

    // --------------------------------------------------------------------------
    // Helper methods
    // --------------------------------------------------------------------------

    private void revert(boolean all) {
        // Reloads the fields from the saved config with update(true). The all flag decides whether
        // the enabled checkbox is reloaded too. The method ends with handleFormChanged, so the OK
        // button matches the reloaded values.
        if (all) {
            inboundEnabledField.update(true);
        }
        if (backupCodeField != null) {
            backupCodeField.update(true);
        }
        listenField.update(true);
        maintenanceIntervalField.update(true);
        verifyBlocksIntervalField.update(true);
        location.update(true);
        inboundRunWindowField.update(true);
        handleFormChanged();
    }

    private void handleFormChanged() {
        if (submit == null) { // Not initialized yet.
            return;
        }
        boolean modified = isModified();
        // OK is enabled only when something changed. With no change, the bar's current message is
        // left untouched.
        submit.setEnabled(modified);
        if (modified) {
            // We only want to clear the err message once the form changes
            // but want to keep the "data loss" warning
            if (dataLoss) {
                submit.showWarning("warning.dataLost");
            } else {
                submit.reset();
            }
        }
    }

    private boolean isModified() {
        // Checks the fields in a fixed order and stops at the first change, using
        // SettingModifiedException only to carry that field's name to the trace log. Any other
        // Throwable raised during the checks also counts as modified, so the user can still
        // submit. The read-only backup code is not checked.
        try {
            if (inboundEnabledField.isModified()) {
                throw new SettingModifiedException("inboundEnabledField");
            }
            if (maintenanceIntervalField.isModified()) {
                throw new SettingModifiedException("maintenanceIntervalField");
            }
            if (verifyBlocksIntervalField.isModified()) {
                throw new SettingModifiedException("verifyBlocksIntervalField");
            }
            if (listenField.isModified()) {
                throw new SettingModifiedException("listenField");
            }
            if (inboundRunWindowField.isModified()) {
                throw new SettingModifiedException("inboundRunWindowField");
            }
            if (location.isModified()) {
                throw new SettingModifiedException("manifestPath");
            }
            return false; // If we make it to here, then not modified
        } catch (SettingModifiedException pe) {
            if (log.isTraceEnabled()) {
                log.trace(pe.getName() + " modified");
            }
            return true; // If we make it to here, then modified
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
            return true; // If we make it to here, then modified
        }
    }

    // --------------------------------------------------------------------------
    // IModelObserver
    // --------------------------------------------------------------------------

    public void handleModelUpdate(ConfigModel model) {
        // Refreshes every config-bound field when the shared config changes, passing false where
        // revert passes true, then redoes the layout.
        inboundEnabledField.update(false);
        maintenanceIntervalField.update(false);
        verifyBlocksIntervalField.update(false);
        listenField.update(false);
        location.update(false);
        inboundRunWindowField.update(false);
        layout(true, true);
    }

    public void handleModelUpdate(ComputerModel model) {
        // backupCodeField exists only for consumer installs.
        if (backupCodeField != null) {
            backupCodeField.update(false);
        }
        layout(true, true);
    }

    // --------------------------------------------------------------------------
    // Handle Events
    // --------------------------------------------------------------------------

    public void handleEvent(UpdateConfigResponseMessage msg) {
        Object requestor = msg.getContext();
        // updateConfig was sent with this dialog as context, so only that reply is handled. On
        // success the returned config XML is stored in the model before the dialog closes.
        if (requestor == this) {
            if (msg.isSuccess()) {
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
            } else {
                submit.showErrors(msg.getErrors());
            }
        }
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // A submit event is ignored while the bar is not enabled. With no change, the dialog
        // simply closes.
        if (!submit.isSubmitEnabled()) {
            return;
        }
        if (!isModified()) { // Do nothing if not modified
            close();
            return;
        }

        // Edits go into a clone, so the live config changes only when the reply arrives and is
        // stored. Locked fields are skipped and keep the clone's value.
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        if (!inboundEnabledField.isLocked()) {
            sc.servicePeer.listenForBackup.setValue(inboundEnabledField.getValue());
        }
        if (!maintenanceIntervalField.isLocked()) {
            sc.serviceBackup.backup.maintenanceInterval.setValue(maintenanceIntervalField.getValue());
        }
        if (!verifyBlocksIntervalField.isLocked()) {
            sc.serviceBackup.backup.verifyBlocksInterval.setValue(verifyBlocksIntervalField.getValue());
        }
        if (!listenField.isLocked()) {
            sc.location.setValue(listenField.getValue());
        }
        if (!inboundRunWindowField.isLocked()) {
            sc.serviceBackup.inboundRunWindow.setValue(inboundRunWindowField.getValue());
        }
        if (!location.isLocked()) {
            String path = location.getValue();
            sc.serviceBackup.backup.manifestPath.setValue(path);
        }
        submit.setLoading();
        Services services = Services.getInstance();
        // The response listener is registered just before the request is sent, so the reply
        // carrying this dialog as context is caught.
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void handleEvent(ResetBackupCodeResponseMessage msg) {
        // The reset action was started with this dialog as context. Any such reply restores the
        // Change button, and a failed one also opens an error dialog.
        final Object requestor = msg.getContext();
        if (requestor == this) {
            if (!msg.isSuccess()) {
                showErrorsDialog(getShell(), msg.getErrors());
            }
            backupCodeResetButton.setText(CPText.getString("button.change"));
            backupCodeResetButton.setEnabled(true);
            layout(true, true);
        }
    }

}
