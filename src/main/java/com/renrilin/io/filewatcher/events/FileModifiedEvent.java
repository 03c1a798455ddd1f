package com.renrilin.io.filewatcher.events;

public class FileModifiedEvent extends FileEvent {
    private static final long serialVersionUID = 34000243819173L;

    public FileModifiedEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }
}
