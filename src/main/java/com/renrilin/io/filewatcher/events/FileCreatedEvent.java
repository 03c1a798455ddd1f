package com.renrilin.io.filewatcher.events;

public class FileCreatedEvent extends FileEvent {
    private static final long serialVersionUID = 19318106219274L;

    public FileCreatedEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }
}
