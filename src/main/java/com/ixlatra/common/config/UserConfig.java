/*
 * Holds per-user settings, a manifest path and a flag, under an Integer user id. getId and setId
 * route the map key through the userId item. Ordering and clone also work from that item.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigId;

public final class UserConfig extends AConfigMapComponent<Integer> implements ConfigComparable<UserConfig>, Cloneable {
    private static final long serialVersionUID = 4135509733775254272L;

    @ConfigId("userId")
    public ConfigItem<Integer> userId = new ConfigItem<Integer>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(false);


    public UserConfig() {
        super();
    }

    /**
     * Sets the key at construction; UserConfigSet.get uses this to create missing entries.
     */
    public UserConfig(Integer userId) {
        super();
        this.userId.setValue(userId);
    }

    @Override
    public Integer getId() {
        return this.userId.getValue();
    }

    @Override
    public void setId(Integer id) {
        this.userId.setValue(id);
    }

    /**
     * Only when this returns true is compareTo usable: compareTo calls compareTo on the userId
     * Integer and throws NullPointerException if either id is unset.
     */
    @Override
    public boolean isComparableValid() {
        return this.userId.getValue() != null;
    }

    @Override
    public int compareTo(UserConfig o) {
        // Orders by numeric id. For example, ids 3 and 7 give a negative result.
        return this.userId.getValue().compareTo(o.userId.getValue());
    }

    /**
     * Builds a fresh instance through the id constructor rather than super.clone, then copies the
     * two remaining values into the new items.
     */
    @Override
    public Object clone() {
        UserConfig conf = new UserConfig(this.userId.getValue());
        conf.manifestPath.setValue(this.manifestPath.getValue());
        conf.manifestPathDefault.setValue(this.manifestPathDefault.getValue());
        return conf;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", userId=").append(this.userId);
        sb.append(", manifestPath=").append(this.manifestPath);
        sb.append(", manifestPathDefault=").append(this.manifestPathDefault);
        sb.append("]");
        return sb.toString();
    }
}
