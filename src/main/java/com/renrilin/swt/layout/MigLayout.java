package com.renrilin.swt.layout;

/**
 * basic builder for configuring mig layout, does not extend or implement any specific swt layouts so that miglayout
 * does not need to be available on the class path and user's can use whatever swt layout manager they want.
 * 
 */
public class MigLayout implements IMigLayout {

    private String columns;
    private String rows;
    private String hidemode;
    private String spacing;
    private String margins;
    private String wrap;

    public MigLayout columnContraints(String columns) {
        this.columns = columns;
        return this;
    }

    public String getColumnContraints() {
        return columns;
    }

    public MigLayout rowContraints(String rows) {
        this.rows = rows;
        return this;
    }

    public String getRowContraints() {
        return rows;
    }

    /**
     * @see "constant MigLayout.VISIBLE"<br>
     *      <br>
     *      "http://miglayout.com/doc-swt/net/miginfocom/swt/MigLayout.html#VISIBLE"
     */
    public MigLayout hidemode(String hidemode) {
        this.hidemode = hidemode;
        return this;
    }

    public String getHidemode() {
        return hidemode;
    }

    public MigLayout spacing(String spacing) {
        this.spacing = spacing;
        return this;
    }

    public String getSpacing() {
        return spacing;
    }

    public MigLayout margins(String margins) {
        this.margins = margins;
        return this;
    }

    public String getMargins() {
        return margins;
    }

    /**
     * Sets the wrap count, not the column constraints; use columnContraints for those.
     */
    public MigLayout columns(String columns) {
        this.wrap = columns;
        return this;
    }

    public MigLayout wrap(String wrap) {
        this.wrap = wrap;
        return this;
    }

    public String getWrap() {
        return wrap;
    }

    public String getLayout() {
        // Unset fields are formatted as the text "null"; for example, a layout with only a wrap of
        // 3 set yields "nocache,hidemode null,gap null,wrap 3,insets null", so every field should
        // be set before calling this.
        return String.format("nocache,hidemode %1$s,gap %2$s,wrap %3$s,insets %4$s", hidemode, spacing, wrap, margins);
    }

    public MigLayout compact() {
        // Four values, one per side: top, left, bottom, right.
        this.margins = "0px 0px 0px 0px";
        this.spacing = "0px 0px";
        return this;
    }

    // explicitly sets all margins to 0px
    public MigLayout nomargins() {
        this.margins = "0px 0px 0px 0px";
        return this;
    }

}
