/*
 * Holds the UI's settings for reaching a service and for login, path display and locale, each as a
 * ConfigItem field tagged with a @ConfigId name. getServiceLocation joins the current host and
 * port into one Location. getLocale resolves the stored locale string through LocaleUtil. Events
 * declares two event types that extend AConfigItemModifiedEvent and add no members.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.util.Locale;

public final class ServiceUIConfig implements IConfigComponent {
    private static final long serialVersionUID = -4100887834355083533L;

    @ConfigId("serviceHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> serviceHost = new ConfigItem<String>("localhost");

    @ConfigId("webUiEnabled")
    @ConfigClientOnly
    @ConfigDev
    public ConfigItem<Boolean> webUiEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("servicePort")
    @ConfigIgnoreDefaults
    public ConfigItem<Integer> servicePort = new ConfigItem<Integer>(4243);

    /**
     * The default is built as an explicit Long because a bare 0 would box to Integer and would not
     * fit ConfigItem<Long>.
     */
    @ConfigId("connectCheck")
    public ConfigItem<Long> connectCheck = new ConfigItem<Long>(new Long(0));

    @ConfigId("showFullFilePath")
    public ConfigItem<Boolean> showFullFilePath = new ConfigItem<Boolean>(false);

    /**
     * Has no default, so the value stays unset until one is stored.
     */
    @ConfigId("autoLoginPasswordHash")
    @ConfigIgnoreDefaults
    public ConfigItem<String> autoLoginPasswordHash = new ConfigItem<String>();

    @ConfigId("autoLogin")
    public ConfigItem<Boolean> autoLogin = new ConfigItem<Boolean>(true);

    /**
     * Has no default. getLocale passes the raw value, unset or not, to LocaleUtil.
     */
    @ConfigId("locale")
    public ConfigItem<String> locale = new ConfigItem<String>();

    public ServiceUIConfig() {
        super();
    }

    /**
     * Builds a new Location from the values current at call time. With the defaults this is
     * localhost and port 4243.
     */
    public ILocation getServiceLocation() {
        return new Location(serviceHost.getValue(), servicePort.getValue());
    }

    public static interface Events {
        public static class LocaleModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class AutoLoginPasswordHashModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * Lists only the host, port, connectCheck, showFullFilePath and the resolved Locale. The
     * password hash and the two boolean UI and login flags are left out of the text.
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        b.append("serviceHost=").append(this.serviceHost);
        b.append(", servicePort=").append(this.servicePort);
        b.append(", connectCheck=").append(this.connectCheck);
        b.append(", showFullFilePath=").append(this.showFullFilePath);
        b.append(", locale=").append(this.getLocale());
        b.append(" ]");
        return b.toString();
    }

    public Locale getLocale() {
        return LocaleUtil.getLocale(this.locale.getValue());
    }
}
