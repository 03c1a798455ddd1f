/*
 * Represents one destination inside a backup set, identified only by its Long guid, which serves
 * as the map key through getId and setId.
 */
package com.renrilin.backup.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.utils.LangUtils;

public final class DestinationConfig extends AConfigMapComponent<Long> {

	private static final long serialVersionUID = -1196704981438396259L;

	private Long guid;

	public DestinationConfig() {
	}

	public DestinationConfig(Long guid) {
		this.guid = guid;
	}

	@Override
	public Long getId() {
		return guid;
	}

	@Override
	public void setId(Long guid) {
		this.guid = guid;
	}

	@Override
	public boolean equals(Object obj) {
		// Two destinations are equal when their guids match, and hashCode uses the guid alone, so
		// the two agree.
		if (obj instanceof DestinationConfig) {
			DestinationConfig other = (DestinationConfig) obj;
			return LangUtils.equals(guid, other.getId());

		} else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", guid=").append(guid);
		buffer.append(" ]");
		return buffer.toString();
	}
}
