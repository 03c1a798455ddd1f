/*
 * Shared pixel sizes for desktop layouts: margins, spacings, name column widths, portlet margins,
 * the default window size and left column widths. CPMigLayout turns several of these into
 * MigLayout pixel strings.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.LayoutData;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.graphics.Point;

public interface CPLayout {

    public static final int MARGIN = 15;
    /**
     * The top margin inside tabs is 5 pixels on Macintosh and 15 elsewhere.
     */
    public static final int MARGIN_TOP_TABS = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
    public static final int SPACING_LABELS = 15;
    public static final int SPACING_TEXT = 6;
    public static final int SPACING_BUTTONS = 4;
    public static final int SPACING_STANDARD = 8;
    public static final int SPACING_SMALL = 2;
    public static final int MIN_NAME_WIDTH_IN_PIXELS = 50;
    public static final int MAX_NAME_WIDTH_IN_PIXELS = 140;
    public static final int NAME_WIDTH_IN_PIXELS = 137;
    public static final int NAME_WIDTH_IN_PIXELS_WIDER = 180;

    public interface Portlet {
        /**
         * Four margin values passed in the order LayoutData.Margin defines.
         */
        public static final LayoutData.Margin MARGINS = new LayoutData.Margin(13, 9, 13, 13);
    }

    /**
     * Set the default window size (#/pixels wide by #/pixels tall).
     */
    public static final Point WINDOW_SIZE = new Point(800, 610);

    public static final int LEFT_COLUMN_WIDTH = 200;
    public static final int LEFT_COLUMN_WIDTH_SMALL = 55;
}
