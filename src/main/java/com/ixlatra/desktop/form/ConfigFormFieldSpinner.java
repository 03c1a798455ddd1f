/*
 * Binds an integer config item to a Spinner component, optionally through an IConverter handed to
 * the base field. The spinner's int is boxed on read and the stored Integer is passed back on
 * write.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.components.Spinner;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.form.converter.IConverter;

public class ConfigFormFieldSpinner extends ConfigFormField<Spinner, Integer> {

    public ConfigFormFieldSpinner(ConfigItem<Integer> model, Spinner control) {
        super(model, control);
    }

    public ConfigFormFieldSpinner(ConfigItem<Integer> model, IConverter<Integer> lConverter, Spinner control) {
        super(model, lConverter, control);
    }

    @Override
    protected Integer getValueFromControl() {
        int value = getControl().getValue();
        return value;
    }

    @Override
    protected void setValueInControl(Integer value) {
        getControl().setValue(value);
    }

    @Override
    public boolean isEmpty() {
        // Returns false unconditionally, because a spinner always shows a number.
        return false;
    }
}
