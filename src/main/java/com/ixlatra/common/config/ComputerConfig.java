/*
 * Per-computer config entry keyed by its guid, which serves as the map id, the sort key and the
 * clone's identity. It holds a manifest path, a flag defaulting to false, and an allocated
 * capacity defaulting to -1.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigId;

public final class ComputerConfig extends AConfigMapComponent<Long> implements ConfigComparable<ComputerConfig>, Cloneable {

    private static final long serialVersionUID = 7765826266235052745L;

    @ConfigId("guid")
    public ConfigItem<Long> guid = new ConfigItem<Long>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(false);

    @ConfigId("allocatedCapacity")
    public ConfigItem<Long> allocatedCapacity = new ConfigItem<Long>(-1L);

    public ComputerConfig() {
    }

    public ComputerConfig(Long guid) {
        this.guid.setValue(guid);
    }

    @Override
    public Long getId() {
        return guid.getValue();
    }

    @Override
    public void setId(Long id) {
        guid.setValue(id);
    }

    /**
     * compareTo dereferences both guids, so this must hold for both entries; a null guid makes it
     * throw NullPointerException.
     */
    @Override
    public boolean isComparableValid() {
        return guid.getValue() != null;
    }

    @Override
    public int compareTo(ComputerConfig o) {
        // Ordering is ascending by guid, e.g. 5 before 12.
        return guid.getValue().compareTo(o.guid.getValue());
    }

    /**
     * Builds a new instance through the guid constructor and copies each item's value rather than
     * using Object.clone.
     */
    @Override
    public Object clone() {
        ComputerConfig conf = new ComputerConfig(guid.getValue());
        conf.manifestPath.setValue(manifestPath.getValue());
        conf.manifestPathDefault.setValue(manifestPathDefault.getValue());
        conf.allocatedCapacity.setValue(allocatedCapacity.getValue());
        return conf;
    }

    /**
     * Appends to the superclass text and closes with " ]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", guid=").append(guid);
        sb.append(", allocatedCapacity=").append(allocatedCapacity);
        sb.append(", manifestPath=").append(manifestPath);
        sb.append(", manifestPathDefault=").append(manifestPathDefault);
        sb.append(" ]");
        return sb.toString();
    }

}
