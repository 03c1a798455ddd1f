/*
 * Binds a config string to the file of a Location component, passing the value straight through in
 * both directions. The field is empty when the component's file is blank.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.components.Location;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.utils.LangUtils;

public class ConfigFormFieldLocation extends ConfigFormField<Location, String> {

    public ConfigFormFieldLocation(ConfigItem<String> model, Location control) {
        super(model, control);
    }

    @Override
    protected String getValueFromControl() {
        return getControl().getFile();
    }

    @Override
    protected void setValueInControl(String value) {
        getControl().setFile(value);
    }

    @Override
    public boolean isEmpty() {
        return !LangUtils.hasValue(getControl().getFile());
    }
}
