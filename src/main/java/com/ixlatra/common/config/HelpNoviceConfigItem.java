/*
 * Config item that keeps a delimited text list of HelpNovice names and mirrors it into an EnumSet.
 * setValue stores the text and reparses it, add appends a name through setValue, and is answers
 * from the parsed set.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.EnumSet;
import java.util.Locale;

public class HelpNoviceConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 5966609120803871026L;

    private static final Logger log = LoggerFactory.getLogger(HelpNoviceConfigItem.class);

    // | , ; :
    private static final String DELIMS = "[|,;:]";

    private EnumSet<HelpNovice> helpNovice = EnumSet.noneOf(HelpNovice.class);

    public HelpNoviceConfigItem() {
    }

    @Override
    public ConfigItem<String> setValue(String value) {
        super.setValue(value);
        readValue();
        return this;
    }

    public boolean is(HelpNovice help) {
        return helpNovice.contains(help);
    }

    /**
     * Add the help that the user has now seen.
     */
    public void add(HelpNovice help) {
        String value = getValue();
        if (LangUtils.hasValue(value)) {
            value = value + ",";
        } else {
            value = "";
        }
        value = value + help.name();
        // Going through setValue reparses the text, so is() sees the new name at once. A name that
        // is already present is appended again, but the EnumSet holds it only once.
        setValue(value);
    }

    private void readValue() {
        // Starting from an empty set drops any names that are no longer in the text.
        helpNovice = EnumSet.noneOf(HelpNovice.class);
        if (LangUtils.hasValue(getValue())) {
            String[] values = getValue().split(DELIMS);
            for (String value : values) {
                try {
                    // Trimming and upper-casing make " intro" match INTRO. An empty token, as in
                    // "INTRO,,WELCOME", throws inside valueOf and is only logged.
                    HelpNovice help = HelpNovice.valueOf(value.trim().toUpperCase(Locale.ROOT));
                    if (help != null) {
                        helpNovice.add(help);
                    }
                } catch (IllegalArgumentException e) {
                    log.warn("Unable to read HelpNovice config. value=" + value);
                }
            }
        }
    }
}
