package com.renrilin.os.win.process;

/**
 * Scheduling priority class of the Windows process, stored in the config by name.
 */
public enum WindowsPriorityClass {
    NORMAL
}
