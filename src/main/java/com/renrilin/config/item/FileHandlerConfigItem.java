package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.file.FileHandlerParams;

/**
 * ConfigItem of type FileHandlerParams: a log file's pattern, size limit, file count and append
 * flag.
 */
public class FileHandlerConfigItem extends ConfigItem<FileHandlerParams> {

    private static final long serialVersionUID = 1625146587296911453L;

    public FileHandlerConfigItem(String pattern, int limit, int count, boolean append) {
        super(new FileHandlerParams());
        getValue().setPattern(pattern);
        getValue().setLimit(limit);
        getValue().setCount(count);
        getValue().setAppend(append);
    }
}
