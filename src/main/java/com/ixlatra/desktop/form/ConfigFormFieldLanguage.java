/*
 * Lists an automatic entry followed by every supported locale in a combo, and stores the chosen
 * locale's string in a config item, or null for automatic. Combo index 0 is automatic and index
 * i+1 is the supported locale at i, so reading and writing both rely on CPText.getSupportedLocales
 * keeping the same order on each call.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.service.CPText;
import com.renrilin.config.ConfigItem;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.utils.LangUtils;

import java.util.Locale;

import org.eclipse.swt.widgets.Combo;

public class ConfigFormFieldLanguage extends ConfigFormField<Combo, String> {

    public ConfigFormFieldLanguage(ConfigItem<String> configItem, Combo control) {
        // The model is attached only after the items are added and index 0 is selected, so the
        // combo already holds its entries when the stored value is applied.
        super(null, control);

        // First item is 'useSystemLocale'
        String auto = CPText.getString("Global.Automatic");
        control.add(auto);

        for (Locale l : CPText.getSupportedLocales()) {
            String name = CPText.getString(l.toString());
            // Falls back to the locale's display name when no translated name exists or the
            // returned text holds the locale code past its first character.
            if (!LangUtils.hasValue(name) || name.indexOf(l.toString()) > 0) {
                if (l.getDisplayName().equals("Spanish")) {
                    name = "Spanish (Latin America)";
                } else {
                    name = l.getDisplayName();
                }
            }
            control.add(name);
        }
        getControl().select(0);
        setModel(configItem);
    }

    @Override
    protected String getValueFromControl() {
        int index = getControl().getSelectionIndex();
        if (index < 1)
            return null; // either blank or automatic
        Locale[] supportedLocales = CPText.getSupportedLocales();
        // For example, with supported locales [en, fr], combo index 2 reads back as "fr".
        Locale selectedLocale = supportedLocales[index - 1]; // 0 is reserved for Automatic
        return selectedLocale.toString();
    }

    @Override
    protected void setValueInControl(String value) {
        if (!LangUtils.hasValue(value)) {
            getControl().select(0);
            return;
        }
        Locale locale = LocaleUtil.getLocale(value);
        // A locale that isn't supported maps to index 0, so it is shown as automatic.
        int index = getLocaleIndex(locale);
        getControl().select(index);
    }

    private int getLocaleIndex(Locale locale) {
        Locale[] supportedLocales = CPText.getSupportedLocales();
        for (int i = 0; i < supportedLocales.length; i++) {
            if (supportedLocales[i].equals(locale))
                return i + 1; // 0 is reserved for Automatic
        }
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // Only a missing selection counts as empty, because automatic at index 0 is a valid
        // choice.
        return getControl().getSelectionIndex() < 0;
    }
}
