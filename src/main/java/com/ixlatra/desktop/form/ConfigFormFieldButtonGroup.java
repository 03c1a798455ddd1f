/*
 * Maps a boolean config item onto a yes button and a no button held in a ButtonGroup keyed by a
 * private enum. True selects yes, and false or null selects no.
 */
package com.ixlatra.desktop.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.ButtonGroup;

import org.eclipse.swt.widgets.Button;

public class ConfigFormFieldButtonGroup extends ConfigFormField<Button, Boolean> {

    private enum YesNo {
        YES, NO
    };

    private final ButtonGroup<Button, YesNo> group = new ButtonGroup<Button, YesNo>();

    public ConfigFormFieldButtonGroup(ConfigItem<Boolean> model, Button yes, Button no) {
        // The model is passed as null here and attached only after both buttons are registered and
        // YES is preselected, so the group is filled before the model is set.
        super(null, yes, no);
        group.add(yes, YesNo.YES);
        group.add(no, YesNo.NO);
        group.setSelection(YesNo.YES);
        setModel(model);
    }

    @Override
    protected Boolean getValueFromControl() {
        YesNo value = group.getSelection();
        // With no button selected, the value reads as false.
        return value != null ? value.equals(YesNo.YES) : false;
    }

    @Override
    protected void setValueInControl(Boolean value) {
        group.setSelection((value != null && value) ? YesNo.YES : YesNo.NO);
    }

    public ButtonGroup<Button, YesNo> getButtonGroup() {
        return group;
    }

    @Override
    public boolean isEmpty() {
        // Returns false unconditionally, because a yes/no choice is treated as always holding a
        // value.
        return false;
    }
}
