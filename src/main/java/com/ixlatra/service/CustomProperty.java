/*
 * Groups the string keys of custom properties by topic as constants nested in interfaces, so
 * callers write names such as Authority.USERNAME_KEY.
 */
package com.ixlatra.service;

/**
 * Keys for custom properties.
 */
public interface CustomProperty {
    /**
     * Keys for login credentials and for server address settings.
     */
    interface Authority {
        String USERNAME_KEY = "username";

        String PASSWORD_KEY = "password";

        String ADDRESS = "address";

        String HIDE_ADDRESS_KEY = "hideAddress";

        String LOCKED_ADDRESS = "lockedAddress";

        String REGISTRATION_KEY = "registrationKey";

        String SECONDARY_ADDRESS = "secondaryAddress";
    }

    interface Lang {
        String APP_NAME = "application.name";
    }

    interface Proxy {
        String ENABLE = "proxy.enable";
        String PAC_URL = "proxy.pacUrl";
    }

    interface SSO {
        String ENABLED = "ssoAuth.enabled";
        String REQUIRED = "ssoAuth.required";
        String PROVIDER = "ssoAuth.provider";
        /**
         * Unlike its neighbours, this holds plain text with spaces rather than a dotted key name.
         */
        String PROVIDER_DEFAULT = "single sign-on";
    }
}
