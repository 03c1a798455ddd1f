/*
 * Edits a backup set's retention policy: how often new versions are made, how densely versions are
 * kept across four age ranges, and how long deleted files are kept. update fills the controls from
 * the set's RetentionPolicyConfig when the dialog is built and again on every ConfigModel change
 * while it is open. Every edit goes through handleModified, which chains each scale's maximum to
 * the scale above, enables submit when isModified finds a difference and enables Defaults when the
 * controls differ from a fresh RetentionPolicyConfig. On submit, only settings the license allows
 * and that are not locked are written back. Checks on the REALTIME and ADVANCED_SETTINGS
 * permissions and per-setting locks gate reads, writes and which controls are enabled.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.FrequencyScale;
import com.ixlatra.desktop.components.RemoveDeletedScale;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class SettingsBackupVersioningDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SettingsBackupVersioningDialog.class);

    /**
     * Holds the backup set being edited; when it has no set, any read of the policy closes the
     * dialog.
     */
    private final BackupSetConfigModel model;
    /**
     * A newly constructed policy, read only as the source of default values for clickDefaults and
     * for the Defaults button's enabled state.
     */
    private static final RetentionPolicyConfig defaultConfig = new RetentionPolicyConfig();

    private CPGridFormBuilder form;
    private FrequencyScale newVersions;
    private FrequencyScale lastWeek;
    private FrequencyScale lastNinetyDays;
    private FrequencyScale lastYear;
    private FrequencyScale prevYear;
    private RemoveDeletedScale removeDeleted;
    private SubmitForm submit;
    /**
     * Enabled by handleModified only while some control differs from the defaults.
     */
    private Button defaults;

    public SettingsBackupVersioningDialog(Shell parent, BackupSetConfigModel model) {
        super(parent, "Settings.Backup.Versioning");
        this.model = model;
    }

    /**
     * With no set, closes the dialog and returns null; every caller stops on null.
     */
    private RetentionPolicyConfig getRetentionPolicyConfig() {
        if (model.hasSet()) {
            return model.getSet().retentionPolicy;
        }
        close();
        return null;
    }

    @Override
    public void createControls(AppComposite app) {
        // Captured for the anonymous listeners below, where this would refer to the listener.
        final SettingsBackupVersioningDialog self = this;

        boolean allowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.REALTIME);

        // Observe availability of model data
        ConfigModel.getInstance().addObserver(this);
        // Unregisters on dispose so ConfigModel stops calling handleModelUpdate on a dialog whose
        // widgets are gone.
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                ConfigModel.getInstance().removeObserver(self);
            }
        });

        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(2);

        // Frequency Scale
        GridFormBuilder titleForm = form.createForm(2);
        titleForm.layout().compact().spacing(8);
        form.layout(titleForm).span(2);

        titleForm.createLabel("frequencyLabel");
        boolean realtime = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.REALTIME);
        // Without the realtime permission a link is added to the heading; clicking it launches a
        // browser at the link target carried in the selection event.
        if (!realtime) {
            Link plusLink = titleForm.createLink("proFeature");
            plusLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    boolean secure = false;
                    ActionManager.run(new LaunchBrowserAction(e.text, false, false));
                }
            });
        }

        form.createLabel("newVersionLabel");
        // newVersions is built first because each later scale reads the frequency of the scale
        // before it to set its maximum.
        newVersions = new FrequencyScale(app, getId(), 14, false, false);
        newVersions.addFormListener(self);

        Label lbl = form.skip();
        // The label returned by skip spans both columns, separating the sections.
        form.layout(lbl).span(2);

        // Backup Time Span Scales

        titleForm = form.createForm(2);
        titleForm.layout().compact().spacing(8);
        form.layout(titleForm).span(2);

        lbl = titleForm.createLabel("versionToKeep");
        if (!allowed) {
            Link plusLink = titleForm.createLink("proFeature");
            plusLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    boolean secure = false;
                    ActionManager.run(new LaunchBrowserAction(e.text, false, false));
                }
            });
        }

        form.createLabel("lastWeek");
        lastWeek = new FrequencyScale(app, getId(), 17, true, false);
        lastWeek.addFormListener(self);
        // Seeds the chain of maxima here; handleModified repeats it after each change but returns
        // early until submit exists.
        int f = newVersions.getFrequency();
        lastWeek.setMaximumFrequency(f);

        form.createLabel("lastNinetyDays");
        lastNinetyDays = new FrequencyScale(app, getId(), 20,
                true, true);
        lastNinetyDays.addFormListener(self);
        f = lastWeek.getFrequency();
        lastNinetyDays.setMaximumFrequency(f);

        form.createLabel("lastYear");
        lastYear = new FrequencyScale(app, getId(), 22, true, true);
        lastYear.addFormListener(self);
        f = lastNinetyDays.getFrequency();
        lastYear.setMaximumFrequency(f);

        form.createLabel("prevYear");
        prevYear = new FrequencyScale(app, getId(), 22, true, true);
        prevYear.addFormListener(self);
        f = lastYear.getFrequency();
        prevYear.setMaximumFrequency(f);

        lbl = form.skip();
        form.layout(lbl).span(2);

        // RemoveDeleted Scale

        lbl = form.createLabel("keepDeleted");
        // removeDeleted works in minutes, converted to and from the two keep-deleted settings by
        // getKeepDeletedMinutes and setKeepDeletedMinutes.
        removeDeleted = new RemoveDeletedScale(app, getId());
        removeDeleted.addFormListener(self);

        lbl = form.skip();
        form.layout(lbl).span(2);

        GridFormBuilder submitRow = form.createForm(2);
        submitRow.layout().compact();

        defaults = submitRow.createButton("button.defaults");
        defaults.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.clickDefaults();
            }
        });

        // submit is created last, so events fired by scales while the form is built are ignored by
        // handleModified.
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(1).fill(true, false);
        submit.addListeners(this);

        this.layout(true, true);
        // force is true here so every control takes its value from the config, locked or not.
        update(true);
    }

    /**
     * A ConfigModel change pushes only locked values (unless the license forces all), so unlocked
     * edits in progress are kept.
     */
    public void handleModelUpdate(ConfigModel config) {
        update(false);
    }

    /**
     * Resets licensed, unlocked controls to the defaults. With realtime, newVersions takes the
     * default backupFrequency converted from milliseconds to minutes, e.g. 900000 / 60000 = 15.
     * lastWeek is given newVersions' current value rather than a stored default. Keep-deleted is
     * reset only when neither of its two settings is locked.
     */
    protected void clickDefaults() {
        RetentionPolicyConfig config = getRetentionPolicyConfig();
        if (config == null) {
            return;
        }

        boolean allowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.REALTIME);
        if (allowed && !config.backupFrequency.isLocked()) {
            newVersions.setFrequency((int) (defaultConfig.backupFrequency.getValue() / 60000L));
        }

        allowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        if (allowed && !config.versionLastWeekInterval.isLocked()) {
            lastWeek.setFrequency(newVersions.getFrequency());
            // Each handleModified call re-chains the maxima before the next scale is set.
            handleModified();
        }

        if (allowed && !config.versionLastNinetyDaysInterval.isLocked()) {
            lastNinetyDays.setFrequency(defaultConfig.versionLastNinetyDaysInterval.getValue());
            handleModified();
        }

        if (allowed && !config.versionLastYearInterval.isLocked()) {
            lastYear.setFrequency(defaultConfig.versionLastYearInterval.getValue());
            handleModified();
        }

        if (allowed && !config.versionPrevYearsInterval.isLocked()) {
            prevYear.setFrequency(defaultConfig.versionPrevYearsInterval.getValue());
            handleModified();
        }

        if (!config.keepDeletedMinutes.isLocked() && !config.keepDeleted.isLocked()) {
            int min = getKeepDeletedMinutes(defaultConfig);
            removeDeleted.setMinutes(min);
        }

        // submit reflects the difference from the stored config, not from the defaults.
        submit.setEnabled(isModified());
        handleModified();
    }

    /**
     * keepDeleted true maps to 0; otherwise the stored minutes, e.g. keepDeleted false with 1440
     * stored gives 1440.
     */
    private int getKeepDeletedMinutes(RetentionPolicyConfig rpc) {
        if (rpc.keepDeleted.getValue()) {
            return 0;
        }
        return rpc.keepDeletedMinutes.getValue().intValue();
    }

    /**
     * Inverse of getKeepDeletedMinutes: 0 or less sets keepDeleted true and leaves the stored
     * minutes untouched; 1440 sets keepDeleted false and keepDeletedMinutes to 1440.
     */
    private void setKeepDeletedMinutes(int value, RetentionPolicyConfig rpc) {
        rpc.keepDeleted.setValue(value <= 0);
        if (value > 0) {
            rpc.keepDeletedMinutes.setValue(value);
        }
    }

    /**
     * Copies config values into the controls and sets which controls are enabled. With force,
     * every value is pushed; otherwise only locked settings are pushed, so a locked value always
     * overrides the control.
     */
    private void update(boolean force) {
        boolean realtime = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.REALTIME);
        boolean advanced = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);

        // Without the advanced permission the controls always mirror the config, since submit
        // never saves the interval scales in that case.
        force |= !advanced;

        // newVersions' maximum frequency is 1 with the realtime permission and 1440 without it.
        newVersions.setMaximumFrequency(realtime ? 1 : 1440);

        RetentionPolicyConfig config = getRetentionPolicyConfig();
        if (config == null) {
            return;
        }

        // backupFrequency is stored in milliseconds and the scale works in minutes, e.g. 3600000 /
        // 60000 = 60.
        int cv = (int) (config.backupFrequency.getValue() / 60000L);
        // Without realtime, newVersions is always set to 1440 instead of the stored value,
        // whatever force or the lock says.
        if (force || !realtime || config.backupFrequency.isLocked()) {
            if (realtime) {
                newVersions.setFrequency(cv);
            } else {
                newVersions.setFrequency(1440); // default 1 day
            }
        }

        if (force || config.versionLastWeekInterval.isLocked()) {
            lastWeek.setFrequency(config.versionLastWeekInterval.getValue());
            handleModified();
        }

        if (force || config.versionLastNinetyDaysInterval.isLocked()) {
            lastNinetyDays.setFrequency(config.versionLastNinetyDaysInterval.getValue());
            handleModified();
        }

        if (force || config.versionLastYearInterval.isLocked()) {
            lastYear.setFrequency((config.versionLastYearInterval.getValue()));
            handleModified();
        }

        if (force || config.versionPrevYearsInterval.isLocked()) {
            prevYear.setFrequency((config.versionPrevYearsInterval.getValue()));
            handleModified();
        }

        // Only the minutes lock forces a refresh here, though both keep-deleted locks disable the
        // control below.
        if (force || config.keepDeletedMinutes.isLocked()) {
            removeDeleted.setMinutes(getKeepDeletedMinutes(config));
        }

        // Scales are editable only with the realtime permission and an unlocked setting of their
        // own; removeDeleted depends on the locks alone.
        newVersions.setEnabled(realtime && !config.backupFrequency.isLocked());
        lastWeek.setEnabled(realtime && !config.versionLastWeekInterval.isLocked());
        lastNinetyDays.setEnabled(realtime && !config.versionLastNinetyDaysInterval.isLocked());
        lastYear.setEnabled(realtime && !config.versionLastYearInterval.isLocked());
        prevYear.setEnabled(realtime && !config.versionPrevYearsInterval.isLocked());
        removeDeleted.setEnabled(!(config.keepDeletedMinutes.isLocked() || config.keepDeleted.isLocked()));

        submit.setEnabled(isModified());
        handleModified();
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // With nothing changed, the dialog closes without touching the config.
        if (!isModified()) {
            close();
            return;
        }

        RetentionPolicyConfig config = getRetentionPolicyConfig();
        if (config == null) {
            return;
        }

        // Writes back exactly what isModified compares: the frequency converted back to
        // milliseconds (15 minutes becomes 900000), the interval scales under the advanced
        // permission, and keep-deleted when its minutes setting is unlocked.
        boolean allowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.REALTIME);
        if (allowed && !config.backupFrequency.isLocked()) {
            config.backupFrequency.setValue(newVersions.getFrequency() * 60000L);
        }

        allowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        if (allowed && !config.versionLastWeekInterval.isLocked()) {
            config.versionLastWeekInterval.setValue(lastWeek.getFrequency());
        }

        if (allowed && !config.versionLastNinetyDaysInterval.isLocked()) {
            config.versionLastNinetyDaysInterval.setValue(lastNinetyDays.getFrequency());
        }

        if (allowed && !config.versionLastYearInterval.isLocked()) {
            config.versionLastYearInterval.setValue(lastYear.getFrequency());
        }

        if (allowed && !config.versionPrevYearsInterval.isLocked()) {
            config.versionPrevYearsInterval.setValue(prevYear.getFrequency());
        }

        if (!config.keepDeletedMinutes.isLocked()) {
            setKeepDeletedMinutes(removeDeleted.getMinutes(), config);
        }

        // Closes only after all writes; a missing set returns earlier, because
        // getRetentionPolicyConfig has already closed the dialog.
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleModified();
    }

    /**
     * Runs after every user edit and after each programmatic change made in update and
     * clickDefaults.
     */
    private void handleModified() {
        if (submit == null) {
            // this could happen as events may be called during the creation of the form
            return;
        }

        // Each scale's maximum is the current frequency of the scale above it, in the order
        // newVersions, lastWeek, lastNinetyDays, lastYear, prevYear; each step reads the frequency
        // after the previous step has run.
        int f = newVersions.getFrequency();
        lastWeek.setMaximumFrequency(f);

        f = lastWeek.getFrequency();
        lastNinetyDays.setMaximumFrequency(f);

        f = lastNinetyDays.getFrequency();
        lastYear.setMaximumFrequency(f);

        f = lastYear.getFrequency();
        prevYear.setMaximumFrequency(f);

        boolean modified = isModified();
        submit.setEnabled(modified);
        if (modified) {
            submit.reset();
        }

        RetentionPolicyConfig config = getRetentionPolicyConfig();
        if (config == null) {
            return;
        }

        // Defaults compares every control only when both permissions are held and at least one of
        // the five scale settings is unlocked; otherwise only keep-deleted counts.
        boolean allowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS)
                && LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.REALTIME);

        boolean allLocked = config.backupFrequency.isLocked() && config.versionPrevYearsInterval.isLocked()
                && config.versionLastWeekInterval.isLocked() && config.versionLastNinetyDaysInterval.isLocked()
                && config.versionLastYearInterval.isLocked();
        if (allowed && !allLocked) {
            // As in clickDefaults, lastWeek's default is newVersions' value, so any gap between
            // the two counts as a difference.
            boolean diff = newVersions.getFrequency() != lastWeek.getFrequency();
            diff |= defaultConfig.versionLastNinetyDaysInterval.getValue() != lastNinetyDays.getFrequency();
            diff |= defaultConfig.versionLastYearInterval.getValue() != lastYear.getFrequency();
            diff |= defaultConfig.versionPrevYearsInterval.getValue() != prevYear.getFrequency();
            diff |= defaultConfig.backupFrequency.getValue() / 60000L != newVersions.getFrequency();
            diff |= getKeepDeletedMinutes(defaultConfig) != removeDeleted.getMinutes();

            defaults.setEnabled(diff);
        } else {
            boolean diff = getKeepDeletedMinutes(defaultConfig) != removeDeleted.getMinutes();
            defaults.setEnabled(diff);
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Compares controls with the stored config, throwing at the first changed setting so its name
     * can be logged at trace level. Only licensed, unlocked settings are compared. Any other
     * Throwable raised while comparing also returns true.
     */
    private boolean isModified() {
        RetentionPolicyConfig config = getRetentionPolicyConfig();
        if (config == null) {
            return false;
        }

        try {
            boolean realtime = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.REALTIME);
            if (realtime && !config.backupFrequency.isLocked()
                    && newVersions.getFrequency() != config.backupFrequency.getValue() / 60000L) {
                throw new SettingModifiedException("backupFrequency");
            }

            boolean allowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
            if (allowed) {

                if (!config.versionLastWeekInterval.isLocked()
                        && config.versionLastWeekInterval.getValue() != lastWeek.getFrequency()) {
                    throw new SettingModifiedException("lastWeek");
                }

                if (!config.versionLastNinetyDaysInterval.isLocked()
                        && config.versionLastNinetyDaysInterval.getValue() != lastNinetyDays.getFrequency()) {
                    throw new SettingModifiedException("lastNinetyDays");
                }

                if (!config.versionLastYearInterval.isLocked()
                        && config.versionLastYearInterval.getValue() != lastYear.getFrequency()) {
                    throw new SettingModifiedException("lastYear");
                }

                if (!config.versionPrevYearsInterval.isLocked()
                        && config.versionPrevYearsInterval.getValue() != prevYear.getFrequency()) {
                    throw new SettingModifiedException("prevYear");
                }
            }

            // Only the minutes lock is checked, the same as in the submit handler.
            if (!config.keepDeletedMinutes.isLocked() && removeDeleted.getMinutes() != getKeepDeletedMinutes(config)) {
                throw new SettingModifiedException("keepDeletedMinutes");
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
     * Opens a window whose button shows the dialog for the backup set with key 1L of a newly built
     * ServiceConfig.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        Button b = new Button(app, SWT.BORDER);
        b.setText("Show MessageBox");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                BackupSetConfigModel model = new BackupSetConfigModel();
                model.setSet(new ServiceConfig().serviceBackup.backup.backupSets.get(1L), true);
                SettingsBackupVersioningDialog mb = new SettingsBackupVersioningDialog(app.getShell(), model);
                mb.open();
                app.layout(true, true);
            }
        });
        app.getShell().setSize(300, 300);
        app.run();
    }
}
