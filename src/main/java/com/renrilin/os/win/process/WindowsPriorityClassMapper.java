package com.renrilin.os.win.process;

/**
 * Maps a WindowsPriorityClass to its native priority class value.
 */
public class WindowsPriorityClassMapper {

    private static final int NORMAL_PRIORITY_CLASS = 0x00000020;

    public static int getPriorityClass(WindowsPriorityClass priorityClass) {
        switch (priorityClass) {
        case NORMAL:
            return NORMAL_PRIORITY_CLASS;
        default:
            throw new IllegalArgumentException("Unknown priority class: " + priorityClass);
        }
    }
}
