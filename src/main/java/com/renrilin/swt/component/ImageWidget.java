/*
 * Paints an optional image and optional text on a canvas, each placed by its own LayoutData
 * margins. When text is present, the image is stretched over the client area as a backdrop and
 * DrawUtil places the text using the text and image margins combined. Without text, the image is
 * drawn at its natural size. computeSize reports the larger of the image and text extents plus
 * their margins, using a private GC that lives as long as the widget to measure text.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.LayoutData;
import com.renrilin.swt.util.DrawUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ImageWidget extends Canvas {

  /**
   * Used only to measure text, while painting uses the event's GC; it is disposed together with
   * the widget.
   */
  private final GC gc;
  private Image image;
  private String text;
  private final LayoutData imageLayout = new LayoutData();
  private final LayoutData textLayout = new LayoutData();

  public ImageWidget(Composite parent, Image image, int style) {
    super(parent, style);
    gc = new GC(this);
    this.setBackgroundMode(SWT.INHERIT_DEFAULT);
    this.image = image;
    addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent event) {
        ImageWidget.this.paintControl(event);
      }
    });
    addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e) {
        if (!gc.isDisposed()) {
          gc.dispose();
        }
      }
    });
  }

  private void paintControl(PaintEvent event) {
    GC gc = event.gc;
    if (image != null) {
      if (LangUtils.hasValue(text)) {
        // If a text is specified then the image is treated as the background, so it
        // should be adjusted to match the size of the widget.
        LayoutData.Size size = new LayoutData.Size();
        // The image fills the widget's client area less the image margins. For example, a 100x30
        // widget with 5 margins on each side gives 90x20.
        size.width = getClientArea().width - imageLayout.margin.left - imageLayout.margin.right;
        size.height = getClientArea().height - imageLayout.margin.top - imageLayout.margin.bottom;
        // Scales the whole source image into the computed rectangle, starting at the left and top
        // margins.
        gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, imageLayout.margin.left, imageLayout.margin.top, size.width, size.height);
      } else {
        // Without text, the image keeps its own size and is drawn at the margin offset.
        gc.drawImage(image, imageLayout.margin.left, imageLayout.margin.top);
      }
    }
    if (LangUtils.hasValue(text)) {
      LayoutData.Size boundarySize = new LayoutData.Size(getClientArea().width, getClientArea().height);
      // Sets the measuring GC to the widget's current font, so the extent matches the font in use.
      this.gc.setFont(getFont());
      Point textSize = this.gc.textExtent(text);

      // The text position is calculated based on all margins to properly place the text.
      LayoutData layout = (LayoutData) textLayout.clone();
      // Adding to a clone keeps textLayout unchanged between paints; for example, a text left
      // margin of 7 plus an image left margin of 5 gives 12.
      layout.margin.add(imageLayout.margin);

      Point position = DrawUtil.getPosition(new LayoutData.Size(textSize), boundarySize, layout);
      // The final true draws the text transparently, so the image shows behind it.
      gc.drawText(text, position.x, position.y, true);
    }

  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    // No redraw or relayout happens here; the text appears on the next paint.
    this.text = text;
  }

  public void setImage(Image image) {
    // Unlike setText, this redraws at once; the preferred size changes only at the next layout.
    this.image = image;
    this.redraw();
  }

  public LayoutData imageLayout() {
    return imageLayout;
  }

  public LayoutData textLayout() {
    return textLayout;
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    LayoutData.Size imageBounds = new LayoutData.Size();
    if (image != null) {
      imageBounds.set(image.getBounds());
    }
    // For example, a 20x10 image with margins of 2 on every side gives 24x14.
    imageBounds.width = imageBounds.width + imageLayout.margin.left + imageLayout.margin.right;
    imageBounds.height = imageBounds.height + imageLayout.margin.top + imageLayout.margin.bottom;

    LayoutData.Size textBounds = new LayoutData.Size();
    if (LangUtils.hasValue(text)) {
      gc.setFont(getFont());
      textBounds.set(gc.textExtent(text));
    }
    // Text is placed inside the image margins during paint, so those margins count here too. For
    // example, text 50 wide with text margins of 7 and 7 and image margins of 2 and 2 gives 68.
    textBounds.width = textBounds.width + textLayout.margin.left + textLayout.margin.right + (imageLayout.margin.left + imageLayout.margin.right);
    textBounds.height = textBounds.height + textLayout.margin.top + textLayout.margin.bottom + (imageLayout.margin.top + imageLayout.margin.bottom);

    Point p = new Point(0, 0);
    // Each axis takes the larger value, so a 24x14 image and 68x20 text yield 68x20.
    p.x = Math.max(textBounds.width, imageBounds.width);
    p.y = Math.max(textBounds.height, imageBounds.height);
    return p;
  }

}
