/*
 * Looks up localized strings, preferring variants of a key that match the current organization
 * type. For a type that is set and is not CONSUMER, getString tries key plus the BUSINESS or
 * ENTERPRISE code, then key.proClient, then key.proclient. It returns the first result that does
 * not both start and end with "!". When the type is null or CONSUMER, or every variant misses, it
 * returns the lookup of the plain key. setOrgType changes the choice for later calls.
 */
package com.ixlatra.service;

import com.ixlatra.common.OrgType;

public class Text extends com.renrilin.i18n.Text {

    private OrgType orgType;

    public Text() {
        super("custom" + "/txt", "txt");
    }

    @Override
    public String getString(String key, Object... objects) {

        // A null or CONSUMER org type skips every variant and goes straight to the plain key.
        if (orgType != null && orgType != OrgType.CONSUMER) {

            if (orgType == OrgType.BUSINESS) {
                String str = super.getString(key + "." + CPText.OrgTypeCode.BUSINESS, objects);
                // A result wrapped in "!" on both ends is treated as not found, so the lookup
                // falls through to the next variant.
                if (!str.startsWith("!") || !str.endsWith("!")) {
                    return str;
                }
            } else if (orgType == OrgType.ENTERPRISE) {
                String str = super.getString(key + "." + CPText.OrgTypeCode.ENTERPRISE, objects);
                if (!str.startsWith("!") || !str.endsWith("!")) {
                    return str;
                }
            }
            // non-consumer org types fall back to the "proClient" variant of the key before the plain key
            String str = super.getString(key + "." + "proClient", objects);
            if (!str.startsWith("!") || !str.endsWith("!")) {
                return str;
            }

            // toLowerCase turns this into "proclient", so a lower-case spelling of the variant is
            // tried as well.
            str = super.getString(key + "." + "proClient".toLowerCase(), objects);
            if (!str.startsWith("!") || !str.endsWith("!")) {
                return str;
            }
        }
        return super.getString(key, objects);
    }

    /**
     * @param orgType
     *            the orgType to set
     */
    public void setOrgType(OrgType orgType) {
        this.orgType = orgType;
    }
}
