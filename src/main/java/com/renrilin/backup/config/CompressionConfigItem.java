/*
 * Keeps the compression setting as the Compression constant's name string, while callers read and
 * write the enum through get and set.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class CompressionConfigItem<T extends String> extends ConfigItem<String> {

	private static final long serialVersionUID = -9062968789779016172L;
	private static final Logger log = LoggerFactory.getLogger(CompressionConfigItem.class);

	public CompressionConfigItem() {
	}

	public CompressionConfigItem(Compression compression) {
		super(compression.name());
	}

	public Compression get() {
		try {
			// Any parse failure, including a null or unknown name, is logged and answered with
			// Compression.ON instead of being thrown.
			return Compression.valueOf(super.getValue());
		} catch (Throwable t) {
			DebugException e = new DebugException("Unable to read CompressionConfigItem! " + this);
			log.warn("{}", e.getMessage(), e);
			return Compression.ON;
		}
	}

	public void set(Compression compression) {
		super.setValue(compression.name());
	}
}
