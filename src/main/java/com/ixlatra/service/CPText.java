/*
 * Offers static access to one shared, lazily created text instance for localized strings, plurals,
 * elapsed times and the app name. setOrgType configures that instance, and clearInstance drops it
 * so that the next call builds a fresh one. The supported locale list is parsed once from the
 * ".locales" string and then cached.
 */
package com.ixlatra.service;

import com.ixlatra.common.OrgType;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CPText {

    private static com.renrilin.i18n.Text text;

    private static Locale supportedLocales[] = null;

    public static final String EMPTY = "";

    public static final String NEWLINE = "\n";

    public static final String SPACE = " ";

    public static final String QUOTE = "!";

    /**
     * Business and enterprise codes are the lowercase names of their OrgType constants; the
     * consumer and pro-client codes are fixed strings.
     */
    public static interface OrgTypeCode {
        static final String CONSUMER = "";
        static final String BUSINESS = OrgType.BUSINESS.name().toLowerCase();
        static final String ENTERPRISE = OrgType.ENTERPRISE.name().toLowerCase();
        static final String PRO_CLIENT = "proClient";
    }

    private CPText() {
    }

    public static com.renrilin.i18n.Text getTextInstance() {
        if (text == null) {
            text = new Text();
        }
        return text;
    }

    /**
     * The cast works because getTextInstance always creates the package's own Text subclass;
     * calling this creates the instance first if needed.
     */
    public static void setOrgType(OrgType orgType) {
        ((Text) getTextInstance()).setOrgType(orgType);
    }

    /**
     * Only the text instance is reset here; any cached supported locales are kept.
     */
    public static void clearInstance() {
        text = null;
    }

    public static String getString(String key, Object... objects) {
        return getTextInstance().getString(key, objects);
    }

    public static String getPlural(String key, long files) {
        return getTextInstance().getPlural(key, files);
    }

    public static String getElapsedTimeString(long millis) {
        return getTextInstance().getElapsedTimeString(millis);
    }

    public static String getElapsedTimeString(long millis, boolean round) {
        return getTextInstance().getElapsedTimeString(millis, round);
    }

    public static String getAppName() {
        return getString("application.name");
    }

    /**
     * Built on the first call and then reused. For example, a ".locales" value of "en,fr" becomes
     * two Locale objects through LocaleUtil, and later calls return that same array.
     */
    public static Locale[] getSupportedLocales() {
        if (supportedLocales == null) {
            List<Locale> locales = new ArrayList<Locale>();
            final String localesCommaList = getString(".locales");
            final List<String> localesList = LangUtils.toList(localesCommaList);
            for (String localeName : localesList) {
                final Locale l = LocaleUtil.getLocale(localeName);
                locales.add(l);
            }
            supportedLocales = locales.toArray(new Locale[] {});
        }
        return supportedLocales;
    }

}
