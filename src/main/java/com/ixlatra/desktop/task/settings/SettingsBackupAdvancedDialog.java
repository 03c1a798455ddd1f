/*
 * A dialog that edits five advanced options of a backup set: deduplication, compression,
 * encryption, real-time file watching and backing up open files. createControls wraps each widget
 * in a ConfigFormField bound to the matching config value and loads it through revert, which must
 * happen before any event handler uses those fields. Each ModifyEvent enables OK only while some
 * field differs, and a SubmitEvent writes the unlocked fields back into the config and closes. The
 * dialog also observes the LicenseModel and closes itself when the user lacks the
 * advanced-settings permission.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.layout.FormEvent;

import java.util.Collection;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

public class SettingsBackupAdvancedDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(SettingsBackupAdvancedDialog.class);

    private final BackupSetConfigModel model;

    private CPGridFormBuilder form;
    private ConfigFormFieldCombo dataDeDuplicationField;
    private ConfigFormFieldCombo compressionField;
    private ConfigFormFieldCheckbox encryptionField;
    private ConfigFormFieldCheckbox realtimeField;
    private ConfigFormFieldCheckbox backupOpenFilesField;
    private SubmitForm submit;

    public SettingsBackupAdvancedDialog(Shell parent, BackupSetConfigModel model) {
        super(parent, "Settings.Backup.Advanced");
        this.model = model;
    }

    /**
     * Closes the dialog and returns null when the model has no backup set; the submit handler
     * checks for that null.
     */
    private BackupSetConfig getConfig() {
        if (model.hasSet()) {
            return model.getSet();
        } else {
            close();
            return null;
        }
    }

    @Override
    public void createControls(AppComposite app) {
        BackupSetConfig config = getConfig();

        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(2).spacing(8);

        form.createLabel("dataDeDuplication");
        Combo dataDeDuplication = form.createCombo("Settings.Backup.Advanced.dataDeDuplication.automatic",
                                                   "Settings.Backup.Advanced.dataDeDuplication.full",
                                                   "Settings.Backup.Advanced.dataDeDuplication.minimal");
        // The enum names are listed in the same order as the combo items above: automatic, full,
        // minimal.
        dataDeDuplicationField = new ConfigFormFieldCombo(config.dataDeDuplication, dataDeDuplication, new String[] {
                DataDeDuplication.AUTOMATIC.name(), DataDeDuplication.FULL.name(), DataDeDuplication.MINIMAL.name() });

        form.createLabel("compression");
        Combo compression = form.createCombo("Settings.Backup.Advanced.compression.automatic",
                                             "Settings.Backup.Advanced.compression.on",
                                             "Settings.Backup.Advanced.compression.off");
        // Same ordering rule as above: automatic, on, off.
        compressionField = new ConfigFormFieldCombo(config.compression, compression, new String[] {
                Compression.AUTOMATIC.name(), Compression.ON.name(), Compression.OFF.name() });

        form.createLabel("encryption");
        Button encryptionButton = form.createCheckbox();
        encryptionField = new ConfigFormFieldCheckbox(config.encryptionEnabled, encryptionButton);

        form.createLabel("realtime");
        Button realtimeButton = form.createCheckbox();
        realtimeField = new ConfigFormFieldCheckbox(config.watchFiles, realtimeButton);

        form.createLabel("backupOpenFiles");
        Button backupOpenFilesButton = form.createCheckbox();
        backupOpenFilesField = new ConfigFormFieldCheckbox(config.backupOpenFiles, backupOpenFilesButton);

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        // OK starts enabled only if a field already differs; each ModifyEvent recomputes it.
        submit.setEnabled(isModified());

        // Revert
        revert();

        // Update License
        LicenseModel lic = LicenseModel.getInstance();
        handleModelUpdate(lic);
        lic.addObserver(this);
    }

    /**
     * Calls update(true) on every field; createControls runs it once the widgets exist.
     */
    private void revert() {
        dataDeDuplicationField.update(true);
        compressionField.update(true);
        encryptionField.update(true);
        realtimeField.update(true);
        backupOpenFilesField.update(true);
    }

    /**
     * Stops at the first modified field by throwing SettingModifiedException with its name, which
     * is logged at trace level before returning true. Any other Throwable, such as a
     * NullPointerException from a field not yet created, also counts as modified.
     */
    private boolean isModified() {
        try {
            if (dataDeDuplicationField.isModified()) {
                throw new SettingModifiedException("dataDeDuplicationField");
            }
            if (compressionField.isModified()) {
                throw new SettingModifiedException("compressionField");
            }
            if (encryptionField.isModified()) {
                throw new SettingModifiedException("encryptionField");
            }
            if (realtimeField.isModified()) {
                throw new SettingModifiedException("realtimeField");
            }
            if (backupOpenFilesField.isModified()) {
                throw new SettingModifiedException("backupOpenFilesField");
            }
            // nothing is modified
            return false;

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
    }

    @Override
    // FormEvent.Listener
    public void handleEvent(FormEvent.SubmitEvent event) {
        // With nothing changed, OK just closes without touching the config.
        if (!isModified()) {
            close();
            return;
        }

        // Re-reads the set, because it may have gone away while the dialog was open.
        BackupSetConfig config = getConfig();
        if (config == null) {
            return;
        }

        // Locked fields are skipped, so their config values stay as they were.
        if (!dataDeDuplicationField.isLocked()) {
            config.dataDeDuplication.setValue(dataDeDuplicationField.getValue());
        }
        if (!compressionField.isLocked()) {
            config.compression.setValue(compressionField.getValue());
        }
        if (!encryptionField.isLocked()) {
            config.encryptionEnabled.setValue(encryptionField.getValue());
        }
        if (!realtimeField.isLocked()) {
            config.watchFiles.setValue(realtimeField.getValue());
        }
        if (!backupOpenFilesField.isLocked()) {
            config.backupOpenFiles.setValue(backupOpenFilesField.getValue());
        }
        close();
    }

    //IModelObserver
    public void handleModelUpdate(LicenseModel model) {
        // Updates can still arrive after the dialog has closed, so they are ignored once it is
        // disposed.
        if (isDisposed()) {
            return;
        }

        // verify user has permission to edit
        boolean allowed = model.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        // Losing the advanced-settings permission closes the dialog and discards any unsaved
        // edits.
        if (!allowed) {
            close();
            return;
        }
    }

    @Override
    // FormEvent.Listener
    public void handleEvent(FormEvent.ModifyEvent event) {
        // ModifyEvents raised while the form is being built, before submit exists, are ignored.
        if (submit == null) {
            return;
        }
        submit.setEnabled(isModified());
    }

    @Override
    //FormEvent.Listener
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    @Override
    // CPDialog override
    public void showErrors(Collection<CPErrors.Error> errors) {
        // Resets the submit form before the base class shows the errors.
        submit.reset();
        super.showErrors(errors);
    }
}
