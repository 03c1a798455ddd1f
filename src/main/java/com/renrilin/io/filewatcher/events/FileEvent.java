/*
 * Wraps a file path and a boxed directory flag in an Event whose source is that same path string,
 * and adds both values to the inherited toString text.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

public class FileEvent extends Event {
    private static final long serialVersionUID = 1452600863793097060L;

    private final String filepath;
    private final Boolean directory;

    public FileEvent(String filepath, Boolean directory) {
        super(filepath);
        this.filepath = filepath;
        this.directory = directory;
    }

    public String getFilepath() {
        return filepath;
    }

    public Boolean getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return super.toString() + ", filepath=" + filepath + ", directory=" + directory;
    }
}
