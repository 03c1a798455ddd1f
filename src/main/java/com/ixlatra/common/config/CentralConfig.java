/*
 * Config component with two items, a website host with no default and a hide flag defaulting to
 * false, both marked ConfigIgnoreDefaults.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;

public final class CentralConfig implements IConfigComponent {

    private static final long serialVersionUID = -2585892778582698471L;

    @ConfigId("websiteHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> websiteHost = new ConfigItem<String>();

    @ConfigId("hideDestinationUsageSetting")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> hideDestinationUsageSetting = new ConfigItem<Boolean>(false);

    public CentralConfig() {
    }

    /**
     * Only websiteHost appears in the text; hideDestinationUsageSetting is left out.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CentralConfig[");
        b.append("websiteHost=").append(websiteHost);
        b.append("]");
        return b.toString();
    }

}
