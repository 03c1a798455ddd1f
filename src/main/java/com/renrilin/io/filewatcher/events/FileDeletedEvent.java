package com.renrilin.io.filewatcher.events;

public class FileDeletedEvent extends FileEvent {
    private static final long serialVersionUID = 25031489150416L;

    public FileDeletedEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }
}
