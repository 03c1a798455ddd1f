package com.ixlatra.desktop.task.settings;

/**
 * Thrown by a settings form's modification check at the first setting that differs from the
 * saved config; the name says which one.
 */
public class SettingModifiedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String name;

    public SettingModifiedException(String name) {
        super(name + " modified");
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
