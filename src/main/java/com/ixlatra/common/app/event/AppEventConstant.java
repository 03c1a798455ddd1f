/*
 * Holds the fixed values used to label app events. It defines the application codes, the name and
 * version pair that each event type is published under, and the setting key and default that
 * switch the app event feature on or off.
 */
package com.ixlatra.common.app.event;

public class AppEventConstant {

    private AppEventConstant() {}

    public static enum AppCode {
        CPD,
        CPS
    }

    public static enum AppEventVersion {
        SESSION_START_V1("session-start", 1),
        SESSION_STOP_V1("session-stop", 1),
        CONTENT_VIEW_V1("content-view", 1);

        private final String name;
        private final int version;

        private AppEventVersion(final String name, final int version) {
            this.name = name;
            this.version = version;
        }

        public String getEventName() {
            return name;
        }

        public int getEventVersion() {
            return version;
        }
    }

    public static class Setting {

        public static final String APP_EVENT_FEATURE_ENABLED_NAME = "platform-app-events-enabled";
        public static final boolean APP_EVENT_FEATURE_ENABLED_DEFAULT = false;

    }

}
