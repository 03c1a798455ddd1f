/*
 * Binds a config string holding a host and a port to two text inputs. Reading joins the first
 * text's host and the second text's port into one address through Location, and writing splits a
 * stored address back into the two texts.
 */
package com.ixlatra.desktop.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.messaging.Location;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldAddress extends ConfigFormField<Text, String> {

    public ConfigFormFieldAddress(ConfigItem<String> model, Text control1, Text control2) {
        super(model, control1, control2);
    }

    @Override
    protected String getValueFromControl() {
        String host = SWTUtil.getText(getControls().get(0));
        // A port that can't be read falls back to 0, so an address is still built when the port
        // text is blank.
        int port = SWTUtil.getInt(getControls().get(1), 0);
        Location loc = new Location(host, port);
        return loc.getFullAddress();
    }

    @Override
    protected void setValueInControl(String value) {
        Location loc = new Location(value);
        SWTUtil.setText((Control) getControls().get(0), loc.getAddress());
        SWTUtil.setText((Control) getControls().get(1), "" + loc.getPort());
    }

    @Override
    public boolean isEmpty() {
        // A blank text in either input makes the whole field count as empty, so a host without a
        // port is still empty.
        for (Text txt : getControls()) {
            if (!LangUtils.hasValue(txt.getText())) {
                return true;
            }
        }
        return false;
    }
}
