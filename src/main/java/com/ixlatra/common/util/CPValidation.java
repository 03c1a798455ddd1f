/*
 * Checks user input in two ways. A registration key must have exactly 16 characters once every
 * dash is removed and outer whitespace is trimmed. A password passes only when rules are given and
 * its length reaches their minimum.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.utils.LangUtils;

public class CPValidation {

    public static boolean isValidRegistrationKey(String regKey) {
        if (!LangUtils.hasValue(regKey)) {
            return false;
        }
        final String trimDash = regKey.replaceAll("-", "").trim();
        final boolean valid = LangUtils.length(trimDash) == 16;
        return valid;
    }

    public static boolean isValidPassword(String password, AuthorizeRules rules) {
        return rules != null && isValidPasswordLength(password, rules);
    }

    public static boolean isValidPasswordLength(String password, AuthorizeRules rules) {
        return rules != null && LangUtils.length(password) >= rules.getMinPasswordLength();
    }
}
