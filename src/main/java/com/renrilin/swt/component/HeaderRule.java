/*
 * Builds a section divider: a compact three-column grid holding a leading rule, a text label and a
 * trailing rule that stretches to fill the remaining width. The setters either forward to both
 * rules or change the layout data of the label and the leading rule through the shared form
 * builder.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Label;

/**
 * Used for dividing a section. e.g. <br/>
 * <br/>
 * Computer Name-------------------------------
 */
public class HeaderRule extends AppComposite {

  private final GridFormBuilder form = new GridFormBuilder(this);
  private final Label label;
  private final HorizontalRule rule1;
  private final HorizontalRule rule2;

  public HeaderRule(AppComposite parent) {
    super(parent, null, SWT.NONE);
    // Three columns put rule, label and rule on one row, with a gap of 2 between cells.
    form.layout().columns(3).compact().spacing(2);

    rule1 = form.createHorizontalRule();
    label = form.createLabel();
    rule2 = form.createHorizontalRule();

    // The leading rule starts with width 0 until setLeadingLineLength gives it a length. Both
    // rules are centered vertically and pushed down by 3.
    form.layout(rule1).align(SWT.DEFAULT, SWT.CENTER).indentY(3).size(0, -1);
    // Only the trailing rule grabs horizontal space, so it reaches the right edge.
    form.layout(rule2).align(SWT.FILL, SWT.CENTER).fill(true, false).indentY(3);

  }

  public void setSpacing(int spacing) {
    form.layout().spacing(spacing);
  }

  public void setText(String text) {
    label.setText(text);
    // A null or empty text excludes the label cell from the layout.
    form.layout(label).include(LangUtils.hasValue(text));
  }

  public String getText() {
    return label.getText();
  }

  public void setLineColor(Color color) {
    rule1.setColor(color);
    rule2.setColor(color);
  }

  public void setLineHeight(int height) {
    rule1.setHeight(height);
    rule2.setHeight(height);
  }

  public void setLeadingLineLength(int leadingLineLength) {
    form.layout(rule1).size(leadingLineLength, -1);
    // The layout is redone so the new length takes effect at once.
    this.layout(true, true);
  }
}
