/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.shell;

/**
 * A Windows special folder, whose path the shell gives, which needs native code.
 */
public class ShellFolder {

    public static final ShellFolder DESKTOP = new ShellFolder("DESKTOP");
    public static final ShellFolder LOCAL_APPDATA = new ShellFolder("LOCAL_APPDATA");
    public static final ShellFolder COMMON_APPDATA = new ShellFolder("COMMON_APPDATA");

    private final String name;

    private ShellFolder(String name) {
        this.name = name;
    }

    public String getAbsolutePath() {
        throw new UnsatisfiedLinkError("Windows shell calls are not available on this system: " + name);
    }
}
