/*
 * Holds the desktop UI's shared SWT colors as interface constants, created when the interface is
 * first initialized. Most are built from RGB values. The others alias entries of the nested
 * _CommonColor palette, so several names share one Color object. Initialization calls
 * Display.getCurrent(), which is null off the UI thread, so the first access must come from the
 * thread that owns the display.
 */
package com.ixlatra.desktop.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public interface CPColor {

    /**
     * Each constant built with new Color allocates its own resource on the current display. The
     * constants taken from _CommonColor reuse one shared instance instead.
     */
    static final Color BACKUP_SET_PORTLET_BACKGROUND = new Color(Display.getCurrent(), 247, 247, 247);

    static final Color BACKUP_SET_PORTLET_BORDER = new Color(Display.getCurrent(), 230, 230, 230);

    /**
     * Aliases of the same _CommonColor entry are the same object, so SOFT_BLACK_TEXT and TASK, for
     * example, compare equal with ==.
     */
    static final Color BACKGROUND = _CommonColor.WHITE;

    static final Color SOFT_BLACK_TEXT = _CommonColor.SOFT_BLACK;

    static final Color HARD_BLACK_TEXT = _CommonColor.SOFT_BLACK;

    static final Color FADED_TEXT = _CommonColor.GRAY;

    static final Color ERROR_TEXT = new Color(Display.getCurrent(), 200, 0, 0);

    static final Color ERROR_TEXT_INPUT = new Color(Display.getCurrent(), 255, 171, 171);

    static final Color HORIZONTAL_RULE = _CommonColor.LIGHT_GRAY;

    static final Color TASK = _CommonColor.SOFT_BLACK;

    static final Color MESSAGE_HEADER_TEXT = _CommonColor.SOFT_BLACK;

    static final Color MESSAGE_BODY_TEXT = _CommonColor.BLACK;

    static final Color MESSAGE_WELCOME_BG = _CommonColor.LIGHT_BLUE;

    static final Color MESSAGE_DEFAULT_BG = new Color(Display.getCurrent(), 227, 227, 227);

    static final Color MESSAGE_ERROR_BG = new Color(Display.getCurrent(), 255, 255, 225);

    static final Color MESSAGE_ERROR_BORDER = new Color(Display.getCurrent(), 246, 241, 179);

    static final Color MESSAGE_LICENSE_HEADER_TEXT = new Color(Display.getCurrent(), 30, 133, 159);

    static final Color MESSAGE_LICENSE_BG = new Color(Display.getCurrent(), 211, 238, 245);

    static final Color PORTLET_TITLE = _CommonColor.SOFT_BLACK;

    static final Color PORTLET_BORDER = _CommonColor.LIGHT_GRAY;

    static final Color CP_GREEN = new Color(Display.getCurrent(), 120, 155, 26);

    static final Color WARNING_YELLOW = new Color(Display.getCurrent(), 244, 180, 1);

    static final Color HISTORY_WARNING_YELLOW = new Color(Display.getCurrent(), 204, 140, 1);

    static final Color SEVERE_RED = new Color(Display.getCurrent(), 225, 0, 0);

    static final Color PIE_GRAPH_USED_SPACE = new Color(Display.getCurrent(), 127, 191, 31);

    static final Color PIE_GRAPH_UNUSED_SPACE = new Color(Display.getCurrent(), 185, 220, 205);

    static final Color DESTINATIONS_BG = new Color(Display.getCurrent(), 112, 184, 89);

    static final Color DESTINATIONS_TITLE_BG = new Color(Display.getCurrent(), 192, 221, 170);

    static final Color INVITE_PANEL_BG = new Color(Display.getCurrent(), 243, 244, 234);

    static final Color CPC_DESTINATION_COST_PORTLET = _CommonColor.LIGHT_BLUE;

    static final Color MAC_SETTINGS_BACKGROUND = new Color(Display.getCurrent(), 248, 248, 248);

    /**
     * Base palette reused by the public constants above and by BackupDestinationListPanelColor.
     * Because it is nested in an interface, its members are implicitly public, static and final.
     */
    interface _CommonColor {
        /**
         * WHITE and BLACK come from getSystemColor, so they belong to the display rather than
         * being allocated here.
         */
        static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

        static final Color LIGHT_BLUE = new Color(Display.getCurrent(), 212, 234, 239);

        static final Color SOFT_BLACK = new Color(Display.getCurrent(), 38, 38, 38);

        static final Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);

        static final Color DARK_GRAY = new Color(Display.getCurrent(), 77, 77, 77);

        static final Color GRAY = new Color(Display.getCurrent(), 127, 127, 127);

        static final Color LIGHT_GRAY = new Color(Display.getCurrent(), 190, 190, 190);

        static final Color LIGHTEST_GRAY = new Color(Display.getCurrent(), 238, 238, 238);
    }

    /**
     * Colors for the backup destination list panel, all taken from the shared palette. ALPHA and
     * BORDER are the same LIGHTEST_GRAY object.
     */
    public interface BackupDestinationListPanelColor {
        static final Color ALPHA = _CommonColor.LIGHTEST_GRAY;

        static final Color BORDER = _CommonColor.LIGHTEST_GRAY;

        static final Color TITLE = _CommonColor.SOFT_BLACK;

        static final Color NAME = _CommonColor.SOFT_BLACK;

        static final Color ADD_DESTINATION = _CommonColor.DARK_GRAY;
    }

}
