package com.renrilin.swt.layout;

import com.renrilin.utils.LangUtils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Encapsulates the MigLayout layout manager to simplify its configuration.
 * http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#wrap%28java.lang.String%29
 */
public class MigLayoutBuilder extends AbstractLayoutBuilder {

    // NEVER USE A STATIC VARIABLE OF THE LAYOUTDATABUILDER TYPE
    private final net.miginfocom.swt.MigLayout layout;

    public MigLayoutBuilder(org.eclipse.swt.widgets.Composite composite, IMigLayout migLayout) {
        this(composite, migLayout.getLayout(), migLayout.getColumnContraints(), migLayout.getRowContraints());
    }

    public MigLayoutBuilder(org.eclipse.swt.widgets.Composite composite, String layout, String columnLayout, String rowLayout) {
        super(composite);
        // An existing MigLayout is reused so its constraints are kept; any other layout is
        // replaced.
        if (getComposite().getLayout() == null || !(getComposite().getLayout() instanceof net.miginfocom.swt.MigLayout)) {
            getComposite().setLayout(new net.miginfocom.swt.MigLayout());
        }

        this.layout = (net.miginfocom.swt.MigLayout) getComposite().getLayout();
        // Empty or missing strings leave the existing constraint untouched instead of clearing it.
        if (LangUtils.hasValue(layout)) {
            this.layout.setLayoutConstraints(layout);
        }

        if (LangUtils.hasValue(columnLayout)) {
            this.layout.setColumnConstraints(columnLayout);
        }

        if (LangUtils.hasValue(rowLayout)) {
            this.layout.setRowConstraints(rowLayout);
        }
    }

    /**
     * Unlike the constructor, this applies values even when empty, so null or empty strings
     * overwrite the current constraints.
     */
    public MigLayoutBuilder set(IMigLayout migLayout) {
        set(migLayout.getLayout());
        rows(migLayout.getRowContraints());
        columns(migLayout.getColumnContraints());
        return this;
    }

    public net.miginfocom.swt.MigLayout getLayout() {
        return layout;
    }

    public MigLayoutBuilder set(String layout) {
        this.layout.setLayoutConstraints(layout);
        return this;
    }

    public MigLayoutBuilder columns(String cols) {
        layout.setColumnConstraints(cols);
        return this;
    }

    public MigLayoutBuilder rows(String rows) {
        layout.setRowConstraints(rows);
        return this;
    }

    // adds the attribute to the current layout constraints, comma separated
    private void append(String attr) {
        // The cast assumes the constraints were stored as a String; all setters in this class pass
        // strings.
        String current = (String) layout.getLayoutConstraints();
        if (LangUtils.hasValue(current)) {
            // Appending never removes an earlier entry, so calling wrap(2) and then wrap(3) leaves
            // both in the string.
            layout.setLayoutConstraints(current + "," + attr);
        } else {
            layout.setLayoutConstraints(attr);
        }
    }

    // clears all spacing, useful for reducing gaps between composites that contain composites and the like
    public MigLayoutBuilder compact() {
        // Uses the four-argument insets form, so this gives "insets 0 0 0 0".
        margin("0", "0", "0", "0");
        gap("0:0:0", "0:0:0");
        noVisualPadding();
        return this;
    }

    /**
     * sets the number of columns
     */
    public MigLayoutBuilder wrap(int columns) {
        append("wrap " + columns);
        return this;
    }

    /**
     * sets the number of columns
     */
    public MigLayoutBuilder columns(int columns) {
        return wrap(columns);
    }

    /**
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#gap%28java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder spacing(String x, String y) {
        return gap(x, y);
    }

    /**
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#gap%28java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder gap(int x, int y) {
        return gap(String.valueOf(x), String.valueOf(y));
    }

    /**
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#gap%28java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder gap(String x, String y) {
        if (LangUtils.hasValue(x)) {
            append("gapx " + x);
        }
        if (LangUtils.hasValue(y)) {
            append("gapy " + y);
        }
        return this;
    }

    /**
     * Disables the grid that the layout manager uses to handle placement. This may be more useful when only placing one
     * column, such as for overlapping the same slot.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#noGrid%28%29"
     */
    public MigLayoutBuilder noGrid() {
        append("nogrid");
        return this;
    }

    /**
     * Disables visual padding - you won't get any padding and you're on your own.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#novisualpadding%28%29"
     */
    public MigLayoutBuilder noVisualPadding() {
        append("novisualpadding");
        return this;
    }

    /**
     * Enables debugging
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#debug%28%29"
     */
    public MigLayoutBuilder debug() {
        append("debug");
        return this;
    }

    /**
     * Sets whether the components should be resized into the entire panel's full-width/height
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#fill%28boolean,%20boolean%29"
     */
    public MigLayoutBuilder fill(boolean x, boolean y) {
        // When both are set, the single "fill" keyword replaces fillx and filly.
        if (x && y) {
            append("fill");
            return this;
        }

        if (x) {
            append("fillx");
        }
        if (y) {
            append("filly");
        }
        return this;
    }

    /**
     * Sets the main component's outer padding on all edges to the specified pixels. In other words, its margin.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#insets%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder margin(String margin) {
        return margin(margin, null, null, null);
    }

    /**
     * Sets the main component's outer padding on all edges to the specified pixels. In other words, its margin.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#insets%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder margin(LayoutData.Margin m) {
        return insets(m.top, m.left, m.bottom, m.right);
    }

    /**
     * Sets the main component's outer padding in pixels. In other words, its margin. With only one parameter, the value
     * is applied to all sides. Otherwise each side is handled separately.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#insets%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder margin(String topOrAll, String left, String bottom, String right) {
        return insets(topOrAll, left, bottom, right);
    }

    /**
     * Sets the main component's outer padding in pixels. In other words, its margin. With only one parameter, the value
     * is applied to all sides. Otherwise each side is handled separately.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#insets%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder insets(String topOrAll, String left, String bottom, String right) {
        // If only the first value is given, it applies to all sides; otherwise null sides appear
        // as the text "null".
        if (left == null && bottom == null && right == null) {
            append("insets " + topOrAll);
        } else {
            append("insets " + topOrAll + " " + left + " " + bottom + " " + right);
        }
        return this;
    }

    /**
     * Sets the main component's outer padding in pixels. In other words, its margin. Each side is handled separately.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#insets%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder insets(int topOrAll, int left, int bottom, int right) {
        append("insets " + topOrAll + " " + left + " " + bottom + " " + right);
        return this;
    }

    /**
     * Toggles the layout to primarily lay out components in the y direction. When a wrap is used, it will span the row
     * instead of a column.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#flowy%28%29"
     */
    public MigLayoutBuilder flowy() {
        append("flowy");
        return this;
    }

    /**
     * Sets the alignment of the main component of the layout
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#align%28java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutBuilder align(String x, String y) {
        if (LangUtils.hasValue(x)) {
            append("alignx " + x);
        }
        if (LangUtils.hasValue(y)) {
            append("aligny " + y);
        }
        return this;
    }

    /**
     * Indicates whether hidden items should be included or excluded by default
     */
    public MigLayoutBuilder includeHidden(boolean include) {
        if (include) {
            append("hidemode 0");
        } else {
            append("hidemode 3");
        }
        return this;
    }

    /**
     * hidemode 0 will result in hidden components retaining size and position. 3 means that they are excluded from the
     * layout.
     * 
     * @see net.miginfocom.swt.MigLayout#VISIBLE
     * @see net.miginfocom.swt.MigLayout#INVISIBLE
     */
    public MigLayoutBuilder hidemode(int mode) {
        append("hidemode " + mode);
        return this;
    }

    /**
     * Disables the layout's internal cache. Applications which alter data depended on by child controls'
     * min/pref-len calculations should use nocache.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#nocache%28%29"
     */
    public MigLayoutBuilder nocache() {
        append("nocache");
        return this;
    }

    public void setVisible(boolean visible, @SuppressWarnings("rawtypes") Enum group) {
        // Groups with no registered controls are ignored.
        List<Control> controlsList = getGroupControls(group);

        if (controlsList == null) {
            return;
        }

        for (Control c : controlsList) {
            c.setVisible(visible);
        }

        // Marks the controls as changed so the layout recomputes their sizes on the next layout
        // pass.
        getComposite().changed(controlsList.toArray(new Control[0]));
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("layout=").append(layout.getLayoutConstraints());
        buffer.append(", rows=").append(layout.getRowConstraints());
        buffer.append(", cols=").append(layout.getColumnConstraints());
        buffer.append(" ]");
        return buffer.toString();
    }
}
