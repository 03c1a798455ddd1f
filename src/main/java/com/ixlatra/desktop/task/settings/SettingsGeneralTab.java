/*
 * Builds the General settings tab as an SWT form whose fields are bound to service config entries
 * and to the local computer model, plus an alerts group with delivery time, email and Twitter
 * rows. The constructor creates every control with builder events ignored, binds fields, then
 * registers this tab as an observer of the config and computer models. The handleModelUpdate
 * visitors refresh the fields and show or hide rows from lock flags, then re-run layoutControls.
 * The panel drives isModified, validate, save and revert through ISettingsTab, and two spinner
 * listeners keep the idle throttle at or above the active throttle.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.form.ConfigFormFieldLanguage;
import com.ixlatra.desktop.form.ConfigFormFieldSpinner;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayMinutesNotMillis;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Fields for platform-specific or conditional rows are null when the row is not built, so every
 * later use checks for null first.
 */
public class SettingsGeneralTab extends AppComposite implements ISettingsTab {

    private static final Logger log = LoggerFactory.getLogger(SettingsGeneralTab.class);

    /**
     * Key under which the Twitter icon, label and button are grouped in the notify layout so one
     * include call shows or hides all three.
     */
    private enum ControlGroups {
        TWITTER;
    }

    private final CPMigFormBuilder form;

    private final ModelFormFieldText<ComputerModel> nameField;
    private final ConfigFormFieldTextLong userIdleDelayField;
    private final ConfigFormFieldSpinner idleThrottleRateField;
    private final ConfigFormFieldSpinner activeThrottleRateField;
    /**
     * Built only when the service OS is Windows or Macintosh, otherwise null.
     */
    private final ConfigFormFieldSpinner runOnBatteryPowerField;
    /**
     * Built only when the service OS is Windows, otherwise null.
     */
    private final ConfigFormFieldCheckbox systrayField;
    private final ConfigFormFieldCheckbox pathsField;
    private final ConfigFormFieldLanguage langField;

    private final CPGridFormBuilder notifyForm;
    private final ConfigFormFieldCombo notifyTimeField;
    private final Button emailButton;
    /**
     * Null unless the consumer, browser and Twitter checks in the constructor all pass.
     */
    private final Button twitterButton;
    /**
     * Not final because handleModelUpdate(ConfigModel) hides this row and relabels the button.
     */
    private Button inboundButton;
    private Label inboundLabel;

    public SettingsGeneralTab(Composite parent, SettingsPanel listener) {
        super(parent, "Settings.General", SWT.NONE);
        // Paired with AppTimer.end at the end of the constructor under the same simple class name.
        AppTimer.begin(getClass().getSimpleName());

        form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs());
        // Builder events stay ignored while controls are created and bound, and are turned back on
        // only after the observers are registered at the end of the constructor.
        form.setIgnoreEvents(true);
        form.addListeners(listener);

        // get config stuff
        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();
        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();

        // computer name
        form.createLabel("name");
        final Text nameText = form.createTextInput();
        // The anonymous subclass reads the shown value from the model's display name.
        nameField = new ModelFormFieldText<ComputerModel>(myComputer, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };
        // Typing is capped at 30 characters; validate still rejects an empty name.
        new TextFilter(nameText).setMaxChars(30);

        // inbound backup
        inboundLabel = form.createLabel("inboundBackup");
        // Each click builds a new inbound backup dialog on the main window's shell.
        inboundButton = form.createButton("button.configure");
        inboundButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsBackupInboundDialog dlg = new SettingsBackupInboundDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });

        // user idle delay
        form.createLabel("userIdleDelay");
        final Text userIdleDelayText = form.createTextInput();
        // The filter keeps typed numbers in 1..999, the same range validate checks.
        new TextFilter(userIdleDelayText).setMinNum(1).setMaxNum(999);
        form.createLabel("time.minutes");
        // The value passes through DisplayMinutesNotMillis with argument 1L between the config
        // entry and the typed text, and the "time.minutes" label follows it.
        userIdleDelayField = new ConfigFormFieldTextLong(sc.userIdleDelay, new DisplayMinutesNotMillis(1L), userIdleDelayText);

        final String percentCPU = CPText.getString("_percent") + " CPU";

        // idle throttle rate
        form.createLabel("userAwayThrottle");
        final Spinner idleThrottleRate = form.createSpinner();
        // Range 0..100 in steps of 1, or 10 per page, matching the percent-CPU label placed after
        // it.
        idleThrottleRate.setMinimum(0).setMaximum(100).setIncrement(1).setPageIncrement(10);
        idleThrottleRateField = new ConfigFormFieldSpinner(sc.serviceBackup.backup.idleThrottleRate, idleThrottleRate);
        // Editing the idle rate can push the active rate down; for example, idle lowered to 30
        // while active is 50 sets active to 30.
        idleThrottleRate.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                idleThrottleRateChanged();
            }
        });
        Label percentLabel = form.createLabel();
        SWTUtil.setText(percentLabel, percentCPU);

        // active throttle rate
        form.createLabel("userPresentThrottle");
        final Spinner activeThrottleRate = form.createSpinner();
        activeThrottleRate.setMinimum(0).setMaximum(100).setIncrement(1).setPageIncrement(10);
        activeThrottleRateField = new ConfigFormFieldSpinner(sc.serviceBackup.backup.activeThrottleRate, activeThrottleRate);
        // Editing the active rate can pull the idle rate up; for example, active raised to 70
        // while idle is 50 sets idle to 70.
        activeThrottleRate.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                activeThrottleRateChanged();
            }
        });
        percentLabel = form.createLabel();
        SWTUtil.setText(percentLabel, percentCPU);

        // Run on battery power
        final Os os = SystemModel.getInstance().getServiceOs();
        // This check uses the service's OS from SystemModel, while the menu bar row below checks
        // the local OS through SystemProperties.
        if (os == Os.Windows || os == Os.Macintosh) {
            form.createLabel("Settings.General.minimumBatteryPercent");
            final Spinner batterySpinner = form.createSpinner();
            batterySpinner.setMinimum(0).setMaximum(100).setIncrement(1).setPageIncrement(10);
            runOnBatteryPowerField = new ConfigFormFieldSpinner(sc.serviceBackup.minimumBatteryPercent, batterySpinner);
            form.createLabel("_percent");
        } else {
            runOnBatteryPowerField = null;
        }

        // run CrashPlan in systray on startup
        if (os == Os.Windows) {
            form.createLabel("panel.preferences.systray.label");
            final Button systrayButton = form.createCheckbox();
            systrayField = new ConfigFormFieldCheckbox(sc.systrayOnStartup, systrayButton);
        } else {
            systrayField = null;
        }

        // show menu bar widget
        if (SystemProperties.isOs(Os.Macintosh) && !SystemProperties.isOsVersion(OsVersion.MacTiger)) {
            form.createLabel("panel.preferences.menuBar.label");
            final Button menuBarButton = form.createButton("panel.preferences.menuBar.button");

            final String userHome = SystemProperties.getUserHome();
            final boolean root = SystemProperties.isRootInstall();
            final String osxMenuBarPath;
            // A root install opens the helper app under the system Applications folder; otherwise
            // the path is built under the user's home directory.
            if (root) {
                osxMenuBarPath = "/Applications/CrashPlan.app/Contents/Helpers/CrashPlan menu bar.app";
                log.info("Launching root menu bar app.");
            } else {
                osxMenuBarPath = userHome + "/Applications/CrashPlan.app/Contents/Helpers/CrashPlan menu bar.app";
                log.info("Launching user menu bar app.");
            }

            menuBarButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    try {
                        // Runs the "open -a" command with the helper path; start does not wait for
                        // it, and an IOException is only logged.
                        ProcessBuilder builder = new ProcessBuilder("open", "-a", osxMenuBarPath);
                        builder.start();
                    } catch (IOException e1) {
                        log.error("Unable to open the menu bar", e1);
                    }
                }
            });
        }

        // show full file path
        form.createLabel("showFullFilePath");
        final Button pathsButton = form.createCheckbox();
        pathsField = new ConfigFormFieldCheckbox(sc.serviceUI.showFullFilePath, pathsButton);

        // locale
        form.createNoteLabel("locale");
        final Combo combo = form.createCombo();

        // The locale combo is bound to the serviceUI locale entry, and its modify listener is
        // added directly so changes reach the panel.
        langField = new ConfigFormFieldLanguage(sc.serviceUI.locale, combo);
        combo.addModifyListener(listener);

        // alerts form
        StyleableGroup group = form.createStyleableGroup("Notify");
        group.setFillColor(CPColor._CommonColor.WHITE);
        notifyForm = new CPGridFormBuilder(group);
        // The notify builder's events stay ignored, and its listeners are attached only inside the
        // Twitter branch; the delivery combo's listener is added directly instead.
        notifyForm.setIgnoreEvents(true);
        // Three columns: icon, label and control.
        notifyForm.layout().columns(3).margin(8, 8);
        form.layout(group).growx().span(2).indent(0, 8);

        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(group.getString("title"));

        // delivery time
        notifyForm.skip();
        notifyForm.createLabel("deliveryTime");
        final Combo deliveryTimeCombo =
                notifyForm.createCombo("Settings.General.Notify.DeliveryTimeOption.any",
                        "Settings.General.Notify.DeliveryTimeOption.morning", "Settings.General.Notify.DeliveryTimeOption.afternoon",
                        "Settings.General.Notify.DeliveryTimeOption.evening", "Settings.General.Notify.DeliveryTimeOption.night",
                        "Settings.General.Notify.DeliveryTimeOption.never");
        deliveryTimeCombo.addModifyListener(listener);
        // The combo is bound to the notifyDeliveryTime entry together with the
        // CPConstant.NotifyDeliveryTime values.
        notifyTimeField = new ConfigFormFieldCombo(sc.serviceBackup.notifyDeliveryTime, deliveryTimeCombo, CPConstant.NotifyDeliveryTime
                .values());

        // email alerts
        final Label iconLabel = notifyForm.createLabel();
        iconLabel.setImage(CPImage.getImage("icon_envelope"));
        final Label emailLabel = notifyForm.createLabel("email");
        notifyForm.layout(emailLabel).indentY(1);
        emailButton = notifyForm.createButton("button.configure");
        emailButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsBackupEmailDialog dlg = new SettingsBackupEmailDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });

        // twitter alerts
        final AppModel appModel = AppModel.getInstance();
        // The Twitter row is built only for a consumer app with a browser available and a Twitter
        // consumer system.
        if (appModel.isConsumer() && appModel.isBrowserAvailable() && SystemModel.getInstance().isTwitterConsumer()) {
            final Label img = notifyForm.createLabel();
            img.setImage(CPImage.getImage("icon_social_twitter"));
            final Label twitterLabel = notifyForm.createLabel("twitter");
            notifyForm.layout(twitterLabel).indentY(2);
            twitterButton = notifyForm.createButton("button.configure");
            twitterButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    final SettingsBackupTwitterDialog dlg = new SettingsBackupTwitterDialog(MainWindow.getInstance().getShell());
                    dlg.open();
                }
            });
            // Grouping the three controls lets handleModelUpdate(ConfigModel) show or hide the
            // whole row with one include call.
            notifyForm.layout().addGroupControls(ControlGroups.TWITTER, img, twitterLabel, twitterButton);

            notifyForm.setIgnoreEvents(false);
            notifyForm.addListeners(listener);
        } else {
            twitterButton = null;
        }

        // Registers for the cpc computer, the local computer and the config model, whose updates
        // reach the handleModelUpdate methods.
        SocialNetworkModel.getInstance().getCpc().addObserver(this);
        myComputer.addObserver(this);
        conf.addObserver(this);
        form.setIgnoreEvents(false);

        AppTimer.end(getClass().getSimpleName());
    }

    /**
     * Manually tweak column layout
     */
    @Override
    public void layoutControls() {
        final String textLabelGap = "6px";
        // Resets the form layout with empty row constraints, then reapplies every per-control
        // constraint, so calling it repeatedly gives the same result.
        form.layout().set(CPMigLayout.createFormInTabs().rowContraints(""));
        // Name input sizes are given as min 50px, preferred 200px and max 200px.
        form.layout(nameField.getControl()).size("50px:200px:200px", null);// min, preferred, max
        // The 6px gap value is passed as the second gap argument for each input that is followed
        // by a unit label.
        form.layout(userIdleDelayField.getControl()).gap(null, textLabelGap, null, null);
        form.layout(idleThrottleRateField.getControl()).gap(null, textLabelGap, null, null);
        form.layout(activeThrottleRateField.getControl()).gap(null, textLabelGap, null, null);
        if (runOnBatteryPowerField != null) {
            form.layout(runOnBatteryPowerField.getControl()).gap(null, textLabelGap, null, null);
            // Split 2 keeps the battery spinner and its percent label in one cell.
            form.layout(runOnBatteryPowerField.getControl()).split(2);
        }
        // The idle delay text is fixed at 45px wide and shares its cell with the minutes label.
        form.layout(userIdleDelayField.getControl()).split(2).size("45px!", null);
        form.layout(idleThrottleRateField.getControl()).split(2);
        form.layout(activeThrottleRateField.getControl()).split(2);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is reapplied only when the tab becomes visible.
        if (visible) {
            layoutControls();
            layout(true, true);
        }
    }

    /**
     * Raises the idle rate to the active rate when it is lower, so the idle rate never stays below
     * the active rate after an active change.
     */
    private void activeThrottleRateChanged() {
        final int idle = idleThrottleRateField.getValue();
        final int active = activeThrottleRateField.getValue();
        if (idle < active) {
            idleThrottleRateField.setValue(active);
        }
    }

    /**
     * Lowers the active rate to the idle rate when it is higher, the counterpart of
     * activeThrottleRateChanged.
     */
    private void idleThrottleRateChanged() {
        final int idle = idleThrottleRateField.getValue();
        final int active = activeThrottleRateField.getValue();
        if (idle < active) {
            activeThrottleRateField.setValue(idle);
        }
    }

    // --------------------------- ISettingsTab --------------------------

    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * Return true if any field differs from the model.
     */
    @Override
    public boolean isModified() {
        // Checks run in a fixed order, and the first modified field throws a
        // SettingModifiedException whose name is logged at trace level; any other exception is
        // logged as a warning and falls through to return true, so a failing check counts as
        // modified. The inbound, email and Twitter dialog buttons are not checked here.
        try {
            if (nameField.isModified()) {
                throw new SettingModifiedException("machineName");
            }
            if (userIdleDelayField.isModified()) {
                throw new SettingModifiedException("userIdleDelayField");
            }
            if (idleThrottleRateField.isModified()) {
                throw new SettingModifiedException("idleThrottleRateField");
            }
            if (activeThrottleRateField.isModified()) {
                throw new SettingModifiedException("activeThrottleRateField");
            }
            // Null fields for platform rows that were not built are skipped.
            if (runOnBatteryPowerField != null && runOnBatteryPowerField.isModified()) {
                throw new SettingModifiedException("runOnBatteryPowerField");
            }
            if (systrayField != null && systrayField.isModified()) {
                throw new SettingModifiedException("systrayField");
            }
            if (pathsField.isModified()) {
                throw new SettingModifiedException("showFullFilePathButton");
            }
            if (langField.isModified()) {
                throw new SettingModifiedException("locale");
            }
            if (notifyTimeField.isModified()) {
                throw new SettingModifiedException("notifyDeliveryTime");
            }
            return false;
        } catch (SettingModifiedException pe) {
            if (log.isTraceEnabled()) {
                log.trace(pe.getName() + " modified");
            }
            return true;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void revert() {
        // Each bound field is updated from its model with the true flag, skipping the null
        // platform fields; the model-update handlers pass false instead.
        nameField.update(true);
        idleThrottleRateField.update(true);
        activeThrottleRateField.update(true);
        userIdleDelayField.update(true);
        if (runOnBatteryPowerField != null) {
            runOnBatteryPowerField.update(true);
        }
        if (systrayField != null) {
            systrayField.update(true);
        }
        pathsField.update(true);
        langField.update(true);
        notifyTimeField.update(true);
    }

    @Override
    public void save(final SettingsPanel.Event.SettingsSubmitEvent event) {
        // When no field differs, nothing is written into the event's config.
        if (!isModified()) {
            return;
        }
        final ServiceConfig sc = event.createConfig();
        final BackupConfig bc = sc.serviceBackup.backup;
        // The name is written through the event's computer only when it changed and is not empty;
        // an empty name is left to validate to report.
        if (nameField.isModified() && !nameField.isEmpty()) {
            final Computer c = event.createComputer();
            c.setName(nameField.getValue());
        }
        // Locked fields are skipped, so only unlocked values are copied into the config created by
        // the event.
        if (!userIdleDelayField.isLocked()) {
            sc.userIdleDelay.setValue(userIdleDelayField.getValue());
        }
        if (!idleThrottleRateField.isLocked()) {
            bc.idleThrottleRate.setValue(idleThrottleRateField.getValue());
        }
        if (!activeThrottleRateField.isLocked()) {
            bc.activeThrottleRate.setValue(activeThrottleRateField.getValue());
        }
        if (runOnBatteryPowerField != null && !runOnBatteryPowerField.isLocked()) {
            final Integer minBattery = runOnBatteryPowerField.getValue();
            sc.serviceBackup.minimumBatteryPercent.setValue(minBattery);
        }
        if (systrayField != null && !systrayField.isLocked()) {
            final boolean on = systrayField.getValue();
            sc.systrayOnStartup.setValue(on);
        }
        if (!pathsField.isLocked()) {
            final boolean show = pathsField.getValue();
            sc.serviceUI.showFullFilePath.setValue(show);
        }
        if (!langField.isLocked()) {
            final String locale = langField.getValue();
            sc.serviceUI.locale.setValue(locale);
        }
        if (!notifyTimeField.isLocked()) {
            final String value = notifyTimeField.getValue();
            sc.serviceBackup.notifyDeliveryTime.setValue(value);
        }
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        // An empty or blank name adds MACHINE_NAME_BLANK.
        if (!LangUtils.hasValue(nameField.getValue())) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.MACHINE_NAME_BLANK));
        }

        // Reads the raw number from the text control, so 0 or 1000 both add INVALID_MINUTES even
        // though the text filter sets the same 1..999 range.
        final int userIdleDelayMinutes = SWTUtil.getInt(userIdleDelayField.getControl());
        if (userIdleDelayMinutes < 1 || userIdleDelayMinutes > 999) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_MINUTES));
        }
    }

    // --------------------------- Visitors --------------------------

    public void handleModelUpdate(ComputerModel model) {
        // The name is refreshed on every computer update, whichever computer sent it.
        nameField.update(false);

        final ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        // The Twitter button state changes only for updates from the cpc computer and only when
        // that button was built.
        if (model.getGuid() == cpc.getGuid() && twitterButton != null) {
            final UserModel user = SocialNetworkModel.getInstance().getMyUser();
            final boolean setup = user.isTwitterEnabled();
            final boolean connected = ComputerListModel.getInstance().isConnected(cpc);
            // The button is enabled when the user has Twitter set up or the cpc computer is
            // connected.
            twitterButton.setEnabled(setup || connected);
        }
    }

    public void handleModelUpdate(ConfigModel model) {
        // Inbound counts as locked only when listenForBackup is both locked and false; a locked
        // true value still shows the row.
        final boolean inboundLocked =
                model.getConfig().servicePeer.listenForBackup.isLocked() && !model.getConfig().servicePeer.listenForBackup.getValue();
        form.layout(inboundLabel).include(!inboundLocked);
        form.layout(inboundButton).include(!inboundLocked);
        if (!inboundLocked) {
            // The "..." binds only to the enable text by operator precedence, so the button reads
            // the plain configure text when listening is on and the enable text with "..." when it
            // is off.
            final String name =
                    model.getConfig().servicePeer.listenForBackup.getValue() ? CPText.getString("button.configure") : CPText
                            .getString("button.enable")
                            + "...";
            SWTUtil.setText(inboundButton, name);
        }

        nameField.update(false);
        userIdleDelayField.update(false);
        idleThrottleRateField.update(false);
        activeThrottleRateField.update(false);
        if (runOnBatteryPowerField != null) {
            runOnBatteryPowerField.update(false);
        }

        if (systrayField != null) {
            systrayField.update(false);
        }
        pathsField.update(false);
        langField.update(false);

        // The whole alerts group is included or excluded from the main layout according to
        // isAlertsVisible.
        final boolean visible = isAlertsVisible(model);
        form.layout(notifyForm.getComposite()).include(visible);
        notifyTimeField.update(false);

        if (twitterButton != null) {
            final ServiceConfig sc = model.getConfig();
            final ServiceBackupConfig sbc = sc.serviceBackup;
            // Each Twitter alert flag counts as shown when it is on or unlocked, so the row is
            // hidden only when all three are locked off.
            final boolean status = sbc.backupStatusTwitterEnabled.getValue() || !sbc.backupStatusTwitterEnabled.isLocked();
            final boolean warn = sbc.warningTwitterEnabled.getValue() || !sbc.warningTwitterEnabled.isLocked();
            final boolean severe = sbc.severeTwitterEnabled.getValue() || !sbc.severeTwitterEnabled.isLocked();
            final boolean showTwitter = status || warn || severe;
            notifyForm.layout().include(showTwitter, ControlGroups.TWITTER);
        }

        // Layout is rerun after the include changes so hidden rows give up their space.
        layoutControls();
        layout(true, true);
    }

    private boolean isAlertsVisible(final ConfigModel model) {
        // Consumer apps always show the alerts group.
        if (AppModel.getInstance().isConsumer()) {
            return true;
        }

        final ServiceConfig sc = model.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        // Outside consumer mode the group is hidden only when all three email alert flags are both
        // locked and off; for example, a single unlocked flag keeps it visible.
        boolean visible = sbc.backupStatusEmailEnabled.getValue() || !sbc.backupStatusEmailEnabled.isLocked();
        visible |= sbc.warningEmailEnabled.getValue() || !sbc.warningEmailEnabled.isLocked();
        visible |= sbc.severeEmailEnabled.getValue() || !sbc.severeEmailEnabled.isLocked();
        return visible;
    }

}
