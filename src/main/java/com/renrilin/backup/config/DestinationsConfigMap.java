/*
 * Holds a set's destinations keyed by guid and decides whether they count as locked.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;

public class DestinationsConfigMap extends ConfigMap<Long, DestinationConfig> {

	private static final long serialVersionUID = -3121768140996788384L;

	/**
	 * Locked when the map itself is locked. Otherwise every entry must be non-null and locked, and
	 * the count must equal availableDestinations: two locked entries with three available gives
	 * false.
	 */
	public boolean isLocked(int availableDestinations) {
		if (isLocked()) {
			return true;
		}
		for (DestinationConfig dc : values()) {
			if (!(dc != null && dc.isLocked())) {
				return false;
			}
		}
		return availableDestinations == size();
	}
}
