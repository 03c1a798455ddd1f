package com.renrilin.swt.layout;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Encapsulates the MigLayout layout data to simplify its configuration.
 * http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#wrap%28java.lang.String%29
 * 
 * All methods set an instance level variable and then at the end of each access method they set the layout data string
 * on the SWT widget.
 * 
 * @note It is very important to understand that a static variable of this type is dangerous. It will cause widgets in a
 *       layout to change layout when any of the other widgets are changed.
 */
public class MigLayoutDataBuilder extends AbstractLayoutDataBuilder {
    private StringBuilder data = new StringBuilder();

    public MigLayoutDataBuilder(Control us) {
        super(us);
        if (getControl() != null) {
            Composite parent = getControl().getParent();
            // Any layout other than MigLayout on the parent is rejected; a parent with no layout
            // is given one.
            if (parent.getLayout() != null && !(parent.getLayout() instanceof net.miginfocom.swt.MigLayout)) {
                throw new DebugRuntimeException("Unable to use MigLayoutData, parent is not a MigLayout.", "parent.layout=" + parent.getLayout());
            }

            if (parent.getLayout() == null) {
                parent.setLayout(new net.miginfocom.swt.MigLayout());
            }

            // Existing string data is kept, so new settings add to it rather than replacing it.
            if (getControl().getLayoutData() instanceof String) {
                data.append(getControl().getLayoutData());
            }
        }
    }

    private void setLayoutData() {
        if (getControl() != null) {
            // Every mutator must call this to push the text to the control; tag does not, so its
            // changes stay only in the builder until a later call writes them.
            getControl().setLayoutData(data.toString());
        }
    }

    /**
     * Returns an exact copy of how us was configured, if any.
     */
    public MigLayoutDataBuilder clone(Control us) {
        // The control's own string data wins; otherwise this builder's data is used as the
        // starting template.
        String defaultData = us.getLayoutData() instanceof String ? (String) us.getLayoutData() : toString();
        MigLayoutDataBuilder clone = new MigLayoutDataBuilder(us);
        clone.data = new StringBuilder(defaultData);
        // Writes the clone's data to its control.
        clone.setLayoutData();
        return clone;
    }

    /**
     * Returns the data string used by the layout constraints on the component.
     */
    public String data() {
        return data.toString();
    }

    public MigLayoutDataBuilder set(String d) {
        this.data = new StringBuilder(d);
        setLayoutData();
        return this;
    }

    public MigLayoutDataBuilder id(String id) {
        append("id " + id);
        setLayoutData();
        return this;
    }

    /**
     * Imparts a wrap after the component
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#wrap%28java.lang.String%29"
     */
    public MigLayoutDataBuilder wrap() {
        return wrap(null);
    }

    private StringBuilder append(String attr) {
        // The comma is only added between entries; empty data takes the attribute without one.
        if (!LangUtils.hasValue(data.toString())) {
            data.append(attr);
        } else {
            data.append(',').append(attr);
        }
        return data;
    }

    /**
     * Imparts a wrap after the component within the given gap size.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#wrap%28java.lang.String%29"
     */
    public MigLayoutDataBuilder wrap(String gapSize) {
        append("wrap");
        if (LangUtils.hasValue(gapSize)) {
            data.append(" ").append(gapSize);
        }
        setLayoutData();
        return this;
    }

    /**
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#skip%28%29"
     */
    public MigLayoutDataBuilder skip() {
        append("skip");
        setLayoutData();
        return this;
    }

    public MigLayoutDataBuilder skip(int count) {
        // append returns the buffer, so the count is attached directly to "skip ".
        append("skip ").append(count);
        setLayoutData();
        return this;
    }

    /**
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#span%28int,int%29"
     */
    public MigLayoutDataBuilder span(int xspan) {
        append("spanx ").append(xspan);
        setLayoutData();
        return this;
    }

    /**
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#span%28int,int%29"
     */
    public MigLayoutDataBuilder span(int xspan, int yspan) {
        if (xspan > 0) {
            append("spanx ").append(xspan);
        }
        if (yspan > 0) {
            append("spany ").append(yspan);
        }
        setLayoutData();
        return this;
    }

    public MigLayoutDataBuilder split() {
        append("split");
        setLayoutData();
        return this;
    }

    /**
     * Splits the cell so that the given number of components share it
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#split%28int%29"
     */
    public MigLayoutDataBuilder split(int count) {
        append("split ").append(count);
        setLayoutData();
        return this;
    }

    /**
     * Sets the width and/or height. Values without a unit are treated as pixels; a trailing ! makes the size fixed.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#wmin%28T%29"
     */
    public MigLayoutDataBuilder size(String w, String h) {
        if (LangUtils.hasValue(w)) {
            append("w ").append(insertPixels(w));
        }
        if (LangUtils.hasValue(h)) {
            append("h ").append(insertPixels(h));
        }
        setLayoutData();
        return this;
    }

    /**
     * Unitless values get "px": "10" becomes "10px" and "10!" becomes "10px!". Values already
     * holding "px" or "pref" pass through, as "5:pref:pref" does, and so do values ending in
     * another unit such as "%".
     */
    private String insertPixels(String s) {
        if (!LangUtils.hasValue(s)) {
            return s;
        }

        // this means the user is actually requesting custom command options
        if (s.indexOf("px") >= 0) {
            return s;
        }
        if (s.indexOf("pref") >= 0) {
            return s;
        }

        String num = s.endsWith("!") ? s.substring(0, s.length() - 1) : s;
        if (num.isEmpty() || !Character.isDigit(num.charAt(num.length() - 1))) {
            return s;
        }

        if (s.endsWith("!")) {
            return s.substring(0, s.length() - 1) + "px!";
        } else {
            return s + "px";
        }
    }

    /**
     * Sets the empty space that is around the component on each side.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#gap%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutDataBuilder margin(String left, String right, String top, String bottom) {
        return gap(left, right, top, bottom);
    }

    /**
     * Sets the empty space that is around the component on each side.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#gap%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutDataBuilder gap(String left, String right, String top, String bottom) {
        if (LangUtils.hasValue(left)) {
            append("gapleft ").append(insertPixels(left));
        }
        if (LangUtils.hasValue(right)) {
            append("gapright ").append(insertPixels(right));
        }
        if (LangUtils.hasValue(top)) {
            append("gaptop ").append(insertPixels(top));
        }
        if (LangUtils.hasValue(bottom)) {
            append("gapbottom ").append(insertPixels(bottom));
        }

        setLayoutData();
        return this;
    }

    /**
     * Precisely positions the components.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#pos%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutDataBuilder location(String x, String y) {
        return pos(x, y);
    }

    /**
     * Precisely positions the components.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#pos%28java.lang.String,%20java.lang.String,%20java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutDataBuilder pos(String x, String y) {
        if (LangUtils.hasValue(x)) {
            append("x ").append(insertPixels(x));
        }
        if (LangUtils.hasValue(y)) {
            append("y ").append(insertPixels(y));
        }
        setLayoutData();
        return this;
    }

    /**
     * Makes the component ignore CC's and position itself against the edge of the parent.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#dock%28java.lang.String%29"
     */
    public MigLayoutDataBuilder dock(String side) {
        append("dock ").append(side);
        setLayoutData();
        return this;
    }

    // shortcut to align along the x-direction
    public MigLayoutDataBuilder align(String x) {
        return align(x, null);
    }

    /**
     * Sets the alignment of the component
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#align%28java.lang.String,%20java.lang.String%29"
     */
    public MigLayoutDataBuilder align(String x, String y) {
        if (LangUtils.hasValue(x)) {
            append("alignx ").append(x);
        }
        if (LangUtils.hasValue(y)) {
            append("aligny ").append(y);
        }
        setLayoutData();
        return this;
    }

    /**
     * Indicates whether hidden items should be included or excluded
     */
    public MigLayoutDataBuilder includeHidden(boolean include) {
        if (include) {
            append("hidemode 0");
        } else {
            append("hidemode 3");
        }
        setLayoutData();
        return this;
    }

    /**
     * hidemode 0 will result in hidden components retaining size and position. 3 means that they are excluded from the
     * layout.
     * 
     * @see net.miginfocom.swt.MigLayout#VISIBLE
     * @see net.miginfocom.swt.MigLayout#INVISIBLE
     */
    public MigLayoutDataBuilder hidemode(int mode) {
        append("hidemode " + mode);
        setLayoutData();
        return this;
    }

    /**
     * Makes the component take up as much space as possible. If a column, it will be made as large as possible, if a row
     * it will be made as wide as possible.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#grow%28%29"
     */
    public MigLayoutDataBuilder grow() {
        append("grow");
        setLayoutData();
        return this;
    }

    /**
     * Makes the component's width take up as much space as possible.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#growx%28%29"
     */
    public MigLayoutDataBuilder growx() {
        append("growx");
        setLayoutData();
        return this;
    }

    /**
     * Makes the component's height take up as much space as possible.
     * 
     * @see "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#growy%28%29"
     */
    public MigLayoutDataBuilder growy() {
        append("growy");
        setLayoutData();
        return this;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    /**
     * Simply sets the control as being visible or not
     */
    public MigLayoutDataBuilder include(boolean include) {
        // Only toggles visibility; whether the space is kept depends on hidemode.
        getControl().setVisible(include);
        return this;
    }

    /**
     * Adds gaps to the left of and above the control.
     */
    public MigLayoutDataBuilder indent(int x, int y) {
        // Arguments map to left, right, top and bottom, so x goes on the left and y on top.
        return margin("" + x + "px", "0px", "" + y + "px", "0px");
    }

    /**
     * Indents the read-only text input just a bit so that it lines up nicely with other components.
     */
    public MigLayoutDataBuilder indentTextInputReadOnly() {
        if (SystemProperties.isOs(Os.Macintosh)) {
            gap("3px", null, null, null);
        }
        return this;
    }

    /**
     * Indents the checkbox just a bit so that it lines up nicely with a label.
     */
    public MigLayoutDataBuilder indentCheckbox() {
        if (SystemProperties.isOs(Os.Macintosh)) {
            gap("2px", null, null, null);
        }
        if (SystemProperties.isOs(Os.Windows)) {
            gap("3px", null, null, null);
        }
        return this;
    }

    public MigLayoutDataBuilder indentTextInput() {
        if (!SystemProperties.isOs(Os.Macintosh)) {
            // Appends the gap and writes the data on non-Mac systems.
            append("gapx ").append("3px");
            setLayoutData();
        }
        return this;
    }

    public MigLayoutDataBuilder shrinkFirstX() {
        // A shrink priority above the default makes this component shrink before its siblings.
        append("shp 200");
        setLayoutData();
        return this;
    }

    public MigLayoutDataBuilder pad(String top, String left, String bottom, String right) {
        // Later sides are only added while each earlier one is non-null, so giving a right side
        // without a bottom drops it.
        append("pad " + insertPixels(top));
        if (left != null) {
            data.append(" " + insertPixels(left));
            if (bottom != null) {
                data.append(" " + insertPixels(bottom));
                if (right != null) {
                    data.append(" " + insertPixels(right));
                }
            }
        }
        setLayoutData();
        return this;
    }

    public MigLayoutDataBuilder tag(String tag) {
        append("tag " + tag);
        return this;
    }

    public MigLayoutDataBuilder x(String x) {
        append("x " + insertPixels(x));
        setLayoutData();
        return this;
    }

    public MigLayoutDataBuilder shiftLeft(String left) {
        // Pads the left and right by the same amount, with zero top and bottom.
        return pad("0", left, "0", left);
    }

    public MigLayoutDataBuilder clear() {
        return set("");
    }
}
