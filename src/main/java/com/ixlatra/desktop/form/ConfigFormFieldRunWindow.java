/*
 * Binds a RunWindow config item to a backup schedule composite. The schedule object passes
 * straight through in both directions.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.task.settings.BackupScheduleComposite;
import com.renrilin.backup.RunWindow;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;

public class ConfigFormFieldRunWindow extends ConfigFormField<BackupScheduleComposite, RunWindow> {

    public ConfigFormFieldRunWindow(ConfigItem<RunWindow> model, BackupScheduleComposite schedule) {
        super(model, schedule);
    }


    @Override
    protected RunWindow getValueFromControl() {
        return getControl().getSchedule();
    }


    @Override
    protected void setValueInControl(RunWindow window) {
        getControl().setSchedule(window);
    }

    @Override
    public boolean isEmpty() {
        // Returns false unconditionally, so this field never counts as empty, whatever the
        // composite holds.
        return false;
    }

}
