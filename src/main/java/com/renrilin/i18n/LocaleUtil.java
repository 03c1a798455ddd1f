package com.renrilin.i18n;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.Locale;

public class LocaleUtil {

    /**
     * Parses a locale string positionally: two letters of language, then two of country starting
     * at index 3, then any variant from index 6. With a null or empty argument the JVM's
     * user.language, user.country and user.variant properties are used instead, defaulting to "en"
     * and "US".
     */
    public static Locale getLocale(String confLocale) {

        if (!LangUtils.hasValue(confLocale)) {
            confLocale = SystemProperties.getOptional("user.language", "en");
            String country = SystemProperties.getOptional("user.country", "US");
            if (LangUtils.hasValue(country)) {
                confLocale += "_" + country;
                String variant = SystemProperties.getOptional("user.variant", null);
                if (LangUtils.hasValue(variant)) {
                    confLocale += "_" + variant;
                }
            }
        }
        // Assumes at least two characters; a shorter string makes substring throw. Example:
        // "fr_CA_x" gives language "fr", country "CA", variant "x".
        String lang = confLocale.substring(0, 2);
        // A length of 5 or 6 yields language and country only; a trailing separator at index 5
        // carries no variant.
        if (confLocale.length() >= 5) {
            String country = confLocale.substring(3, 5);
            if (confLocale.length() > 6) {
                String variant = confLocale.substring(6);
                return new Locale(lang, country, variant);
            } else {
                return new Locale(lang, country);
            }
        } else {
            return new Locale(lang);
        }
    }

    /**
     * Always builds from the JVM user properties, never from a configured value.
     */
    public static Locale getUserLocale() {
        return getLocale(null);
    }

    /**
     * Returns a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater
     * than the second.
     * 
     * The general contract of this method is that if it returns zero then the two will be equal from a User perspective,
     * OR the two may not be equal but can be considered equal to each other based on another field containing more
     * specific locale data (different variants.) If country codes are different, then the returned value will be
     * negative or positive according to lexicographical ordering. In pseudo-code... Lexicographically, -1 if
     * (c1.getLanguage() < c2.getLanguage()) Lexicographically, -1 if (c1.getLanguage() equals c2.getLanguage()) &&
     * (c1.getCountry() < c2.getCountry()) Lexicographically, 1 if (c1.getLanguage() > c2.getLanguage()) Lexicographically,
     * 1 if (c1.getLanguage() equals c2.getLanguage()) && (c1.getCountry() > c2.getCountry() )
     * 
     * 
     * @param c1
     *            The first locale to be compared
     * @param c2
     *            The second locale to be compared
     * @param nullsHigh
     *            A flag for how to handle null comparisons. This method introduces a mild "trinary" logic to handle
     *            comparisons between null and non-null values. The problem this solves is: say we have a List of two
     *            elements: Locale c1 and Locale c2. One of them is null. For the sake of this example, we don't want to
     *            declare equality between a null Locale and some other Locale. There are two possible ordered Lists:
     * 
     *            List[c1,c2] or List[c2,c1]
     * 
     *            For the sake of this example, assume neither ordering is correct. To avoid that happening with a
     *            combination of null and non-null, the boolean argument "nullsHigh" can be set to "true" to indicate
     *            that null should always be GREATER than any non-null value. Likewise setting the boolean argument
     *            "nullsHigh" to "false" indicates that null should always be LESS than non-null values.
     * 
     * @return The value that signifies the positional importance of the method arguments. Normal integer comparison
     *         values pertain here.
     */
    public static int compare(Locale c1, Locale c2, boolean nullsHigh) {
        // Two nulls compare equal; a single null sorts last when nullsHigh is true and first
        // otherwise.
        if (c1 == null) {
            return c2 == null ? 0 : nullsHigh ? 1 : -1;
        } else if (c2 == null) {
            return nullsHigh ? -1 : 1;
        }

        // Since different systems can access the getCountry method with different results, make sure that the countries
        // have the same length by taking the shorter substring
        boolean c1Longer = c1.toString().length() > c2.toString().length();
        // Comparing only the common prefix makes "en_US" and "en_US_x" equal, and also "en" and
        // "en_US", because the longer string is cut to the shorter length.
        String c1Short = c1Longer ? c1.toString().substring(0, c2.toString().length()) : c1.toString();
        String c2Short = !c1Longer ? c2.toString().substring(0, c1.toString().length()) : c2.toString();
        return c1Short.compareTo(c2Short);
    }

    /**
     * Are two locales equal for the user. Note: This method is created because we want to make sure that the performed
     * comparison is based on compare() method of this class.
     * 
     * @param c1
     *            The first locale to be compared
     * @param c2
     *            The second locale to be compared
     */
    public static boolean equals(Locale c1, Locale c2) {
        // Nulls count as equal to each other and unequal to any locale; a locale with no country
        // equals the same language with any country.
        return compare(c1, c2, true) == 0;
    }
}
