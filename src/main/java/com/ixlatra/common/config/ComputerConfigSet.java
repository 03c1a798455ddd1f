package com.ixlatra.common.config;

import com.renrilin.config.ConfigMap;

public class ComputerConfigSet extends ConfigMap<Long, ComputerConfig> {

    private static final long serialVersionUID = -7676975668904685240L;

    /**
     * Never returns null. If the specified key does not exist in the map an empty ComputerConfig is created, added
     * to the map and returned.
     */
    @Override
    public synchronized ComputerConfig get(Long guid) {
        ComputerConfig cc = super.get(guid);
        if (cc == null) {
            cc = new ComputerConfig(guid);
            super.add(cc);
        }
        return cc;
    }

}
