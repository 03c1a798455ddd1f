/*
 * Draws one horizontal line across the full width of a canvas, in a settable color and thickness.
 * The preferred height equals the thickness, so a layout sizes the canvas to fit the line.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class HorizontalRule extends Canvas {

  private Color color;
  /**
   * Fraction of the canvas width that the line spans; 1.0 means the whole width.
   */
  private final double widthPercent = 1.0;
  private int height = 1;

  public HorizontalRule(Composite parent) {
    super(parent, SWT.DOUBLE_BUFFERED);
    // The line is black until setColor replaces the color.
    color = new Color(Display.getCurrent(), 0, 0, 0);
    addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent event) {
        HorizontalRule.this.paintControl(event);
      }
    });
  }

  public void setColor(Color color) {
    // No redraw is triggered; the color shows on the next paint.
    this.color = color;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    // Affects the line width drawn and the preferred height, but only after the next paint or
    // layout.
    this.height = height;
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    Point p = super.computeSize(wHint, hHint, changed);
    // Keeps the width the superclass computes but replaces the height with the thickness, so a
    // height of 2 gives a canvas 2 pixels tall.
    return new Point(p.x, height);
  }

  private void paintControl(PaintEvent event) {
    GC gc = event.gc;
    gc.setForeground(color);
    gc.setLineWidth(height);
    // This is the last pixel index: a canvas 400 wide gives x = 399.
    int x = (int) (getSize().x * widthPercent) - 1;
    gc.drawLine(0, 0, x, 0);
  }

  public static void main(String[] args) {
    AppComposite app = AppComposite.createApp();
    new HorizontalRule(app);
    app.getShell().setSize(400, 300);
    app.run();
  }

}
