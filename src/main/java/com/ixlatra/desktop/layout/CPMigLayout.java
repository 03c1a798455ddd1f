/*
 * Provides MigLayout presets for desktop forms. It exposes CPLayout sizes as pixel strings, and
 * its constructor applies margins, spacing, wrapping, hide mode and row and column constraints.
 * The static factories start from that preset and then override margins or clear the constraints.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.MigLayout;

import java.util.Locale;

/**
 * Default MigLayout settings for the desktop forms.
 */
public class CPMigLayout extends MigLayout {

    public static final String MARGIN = CPLayout.MARGIN + "px";
    public static final String MARGIN_TOP_TABS = CPLayout.MARGIN_TOP_TABS + "px";
    public static final String SPACING_LABELS = CPLayout.SPACING_LABELS + "px";
    public static final String SPACING_TEXT = CPLayout.SPACING_TEXT + "px";
    public static final String SPACING_BUTTONS = CPLayout.SPACING_BUTTONS + "px";
    public static final String SPACING_SMALL = CPLayout.SPACING_SMALL + "px";
    public static final String SPACING_STANDARD = CPLayout.SPACING_STANDARD + "px";
    public static final String TEXT_WIDTH_3DIGIT = "45px!";
    public static final String SPACING_DOUBLE_WIDE = "12px";

    public CPMigLayout() {
        this(2); // number of columns 2: label, control
    }

    public CPMigLayout(int columns) {
        // With MARGIN at 15, this produces "15px 15px 15px 15px"; the English locale keeps the
        // digits formatted the same everywhere.
        String margins = String.format(
            Locale.ENGLISH,
            "%1$dpx %1$dpx %1$dpx %1$dpx",
            CPLayout.MARGIN);
        margins(margins);

        spacing(SPACING_TEXT);
        wrap(columns + "");
        // Hide mode 3 lets invisible components take no space in the layout.
        hidemode("3");
        rowContraints("sizegroup");

        // Only two-column layouts get default column constraints; other column counts keep
        // whatever the base layout uses.
        if (columns == 2) {
            columnContraints("[shp 50][shp 100]");
        }
    }

    public static MigLayout createForm() {
        return new CPMigLayout();
    }

    public static MigLayout createForm(int columns) {
        return new CPMigLayout(columns);
    }

    public static MigLayout createFormInTabs() {
        // Only the top margin switches to the tab value, for example "5px 15px 15px 15px" on
        // Macintosh.
        return new CPMigLayout().margins(String.format(
            Locale.ENGLISH,
            "%1$s %2$s %2$s %2$s",
            MARGIN_TOP_TABS, MARGIN));
    }

    public static MigLayout createFreeForm() {
        // Clears the column and row constraints set by the constructor, keeping its margins,
        // spacing, wrap and hide mode.
        return new CPMigLayout().columnContraints("").rowContraints("");
    }
}
