/*
 * Keeps the deduplication setting as the DataDeDuplication constant's name string, while callers
 * read and write the enum through get and set.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class DataDeDuplicationConfigItem<T extends String> extends ConfigItem<String> {

	private static final long serialVersionUID = 8931373416479096259L;
	private static final Logger log = LoggerFactory.getLogger(DataDeDuplicationConfigItem.class);

	public DataDeDuplicationConfigItem() {
	}

	public DataDeDuplicationConfigItem(DataDeDuplication dataDeDuplication) {
		super(dataDeDuplication.name());
	}

	public DataDeDuplication get() {
		try {
			// Any parse failure, including a null or unknown name, is logged and answered with
			// DataDeDuplication.AUTOMATIC instead of being thrown.
			return DataDeDuplication.valueOf(super.getValue());
		} catch (Throwable t) {
			DebugException e = new DebugException("Unable to read DataDeDuplicationConfigItem! {}" + this);
			log.warn("{}", e.getMessage(), e);
			return DataDeDuplication.AUTOMATIC;
		}
	}

	public void set(DataDeDuplication dataDeDuplication) {
		super.setValue(dataDeDuplication.name());
	}
}
