/*
 * Supplies data an upgrade needs from outside the config: destination guids, default
 * no-compression patterns and a deferred flag.
 */
package com.ixlatra.common.config;

import java.util.List;

public interface ConfigUpgradeToolInterface {
    public List<Long> getDestinations(Long serverSideConfigId);

    public List<String> getNoCompressionPatterns(ServiceConfig sc);

    public void setDeferred(boolean deferred);

    public boolean isDeferred();
}
