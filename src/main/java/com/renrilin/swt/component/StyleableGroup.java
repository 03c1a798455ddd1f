/*
 * Paints a rounded group box with an optional fill, border and title on a double-buffered
 * composite, and turns clicks on the title into TitleClickEvents. In portlet mode the paint
 * listener draws the frame, getClientArea insets children inside it, and the mouse listeners
 * manage a hand cursor and title clicks against titleRect. Turning portlet mode off removes the
 * painting and uses the superclass client area. calculateTitleSize measures the title into
 * titleWidth and titleHeight, which computeSize, getClientArea and paintControl all read.
 * titleRect is only built while painting after addListener has made the title clickable, so hover
 * and click detection starts after the first such paint.
 */
package com.renrilin.swt.component;

import com.renrilin.event.IListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

public class StyleableGroup extends AppComposite {

    /**
     * Used as both the arc width and the arc height of the rounded fill and border.
     */
    private static int CORNER_ARC_HEIGHT = 20;

    // Magic numbers to position the title
    private static int TITLE_INDENT = 17;
    private static int TITLE_PADDING = 2;
    /**
     * Underline colour for a hovered title when no title colour is set; one instance is shared by
     * every group.
     */
    private static final Color TITLE_HOVER_COLOR = new Color(130, 130, 130);

    // Portlet variables
    private boolean portletMode = true;
    private int borderWidth = 2;
    private Color borderColor;
    private String title;
    private Color titleColor;
    private Color titleBackgroundColor;
    private Font titleFont;
    protected Color fillColor;
    /**
     * Alpha applied only to the fill, from 0 (invisible) to 255 (opaque).
     */
    protected int fillAlpha = 255;
    /**
     * Zero whenever the title is empty or portlet mode is off, so sizes and insets then ignore the
     * title.
     */
    private int titleHeight;
    private int titleWidth;
    /**
     * Hit area of the title in widget coordinates. It is built on the first paint while clickable,
     * and setTitle and setTitleFont do not clear it.
     */
    private Rectangle titleRect = null;
    private boolean titleClickable = false;
    /**
     * Set on press and cleared on release, so a release with no press on this widget before it
     * sends no click.
     */
    private boolean mouseDown = false;
    /**
     * Non-null exactly while the pointer is over the title; paintControl also reads it to pick the
     * underline colour.
     */
    private Cursor cursor = null;

    /**
     * A single listener is kept in a field so setPortletMode can remove it and add the same one
     * back.
     */
    private PaintListener paintListener = new PaintListener() {
        public void paintControl(PaintEvent event) {
            StyleableGroup.this.paintControl(event);
        }
    };

    /**
     * Adds SWT.DOUBLE_BUFFERED to the style.
     * 
     * @param parent
     */
    public StyleableGroup(Composite parent) {
        this(parent, SWT.NONE);
    }

    /**
     * Adds SWT.DOUBLE_BUFFERED to the style.
     * 
     * @param parent
     * @param style
     */
    public StyleableGroup(Composite parent, int style) {
        this(parent, null, style | SWT.DOUBLE_BUFFERED);
    }

    /**
     * Adds SWT.DOUBLE_BUFFERED to the style.
     * 
     * @param parent
     * @param id
     * @param style
     */
    public StyleableGroup(Composite parent, String id, int style) {
        super(parent, id, style | SWT.DOUBLE_BUFFERED);
        // Inside the anonymous adapters `this` is the adapter, so the group is captured for the
        // event source.
        final StyleableGroup self = this;
        addPaintListener(paintListener);

        addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                mouseDown = true;
            }

            public void mouseUp(MouseEvent e) {
                boolean clicked = mouseDown;
                // A click counts only when the press was on this widget and the release falls
                // inside titleRect; pressing on the title and releasing elsewhere sends nothing.
                if (clicked && portletMode) {
                    Point clickPoint = new Point(e.x, e.y);
                    if (titleRect != null && titleRect.contains(clickPoint)) {
                        sendEvent(new Event.TitleClickEvent(self));
                    }
                }
                mouseDown = false;
            }

            public void mouseDoubleClick(MouseEvent e) {
                layoutControls();
            }
        });
        addListener(SWT.MouseMove, new Listener() {
            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                if (portletMode) {
                    Point clickPoint = new Point(e.x, e.y);
                    boolean showCursor = titleRect != null && titleRect.contains(clickPoint);
                    // A hand cursor is created only when the pointer enters the title and disposed
                    // when it leaves, so at most one exists at a time. The redraw updates the
                    // hover underline.
                    if (showCursor && cursor == null) {
                        cursor = new Cursor(getDisplay(), SWT.CURSOR_HAND);
                        setCursor(cursor);
                        redraw();
                    } else if (!showCursor && cursor != null) {
                        setCursor(null);
                        cursor.dispose();
                        cursor = null;
                        redraw();
                    }
                }
            }
        });
        addListener(SWT.MouseExit, new Listener() {
            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                // Runs whether or not portlet mode is on, so leaving the widget always releases
                // the cursor.
                if (cursor != null) {
                    setCursor(null);
                    cursor.dispose();
                    cursor = null;
                    redraw();
                }
            };
        });
    }

    public void setPortletMode(boolean portletMode) {
        this.portletMode = portletMode;
        // Removing first keeps a repeated true from registering the listener twice.
        removePaintListener(paintListener);
        if (portletMode) {
            addPaintListener(paintListener);
        }
        // Remeasuring zeroes the title size when portlet mode is off, which removes the extra
        // height from computeSize.
        calculateTitleSize();
        redraw();
    }

    public boolean isPortletMode() {
        return portletMode;
    }

    /**
     * paintControl uses this colour to hide the border behind the title and to erase the hover
     * underline.
     */
    public Color getBackground() {
        if (fillColor != null) {
            return fillColor;
        } else {
            // The shared system white is returned while there is no fill colour.
            return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        }
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        // Colour, width and alpha setters do not redraw; the next paint picks up the new value.
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
        calculateTitleSize();
        redraw();
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    public Color getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    public void setTitleBackgroundColor(Color titleBackgroundColor) {
        this.titleBackgroundColor = titleBackgroundColor;
    }

    public Font getTitleFont() {
        return this.titleFont;
    }

    public void setTitleFont(Font titleFont) {
        // Remeasures so sizes match the new font, without a redraw.
        this.titleFont = titleFont;
        calculateTitleSize();
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public Point computeSize(int wHint, int hHint, boolean changed) {
        // To add on title height
        Point size = super.computeSize(wHint, hHint, changed);
        // The title's height is added to the superclass size. For example, 100x60 with a 14-pixel
        // title becomes 100x74.
        size.y += titleHeight;
        return size;
    }

    public Rectangle getClientArea() {
        // Return client area based on border width, plus padding
        if (portletMode) {
            // With borderWidth 2, titleHeight 14 and size 200x100, the area is (5, 14, 190, 72).
            // The top padding is subtracted twice, so the bottom gets the same inset, and it is at
            // least 4 when there is no title.
            int sidePadding = borderWidth + 3;
            int topPadding = Math.max(titleHeight, 4);
            int width = getSize().x - (sidePadding * 2);
            int height = getSize().y - (topPadding * 2);
            return new Rectangle(sidePadding, topPadding, width, height);
        } else {
            return super.getClientArea();
        }
    }

    private void calculateTitleSize() {
        if (LangUtils.hasValue(title) && portletMode) {
            // Measuring needs a GC on this widget, using the title font when set. The finally
            // block disposes the GC even if measuring throws.
            GC gc = new GC(this);
            try {
                if (titleFont != null) {
                    gc.setFont(titleFont);
                }
                org.eclipse.swt.graphics.Point point = gc.textExtent(title);
                titleWidth = point.x;
                titleHeight = point.y;
            } finally {
                if (!gc.isDisposed()) {
                    gc.dispose();
                }
            }
        } else {
            titleWidth = 0;
            titleHeight = 0;
        }
    }

    protected void paintControl(PaintEvent event) {
        GC gc = event.gc;

        SWTUtil.enableAntialiasForText(gc);

        // The top padding on the group is half of the height of the title
        // text
        int topPaddingForTitle = titleHeight / 2;

        // Half of the border line is invisible, as it is drawn half-in,
        // half-out of the graphics context. So I'll move it over by half
        // the width of the line, or 1, whichever is bigger. This is even
        // true for a line width of 1, it seems.
        int lineShift = Math.max(borderWidth / 2, 1);
        int x = 0 + lineShift;
        int y = 0 + lineShift + topPaddingForTitle;
        // With size 200x100, borderWidth 2 and titleHeight 14: x=1, y=8, width=198, height=91.
        int width = getSize().x - x - lineShift;
        int height = getSize().y - y - lineShift;

        // Draw the fill color if there is one
        if (fillColor != null) {
            gc.setBackground(fillColor);
            gc.setAlpha(fillAlpha);
            gc.fillRoundRectangle(x, y, width, height, CORNER_ARC_HEIGHT, CORNER_ARC_HEIGHT);
            // Reset alpha to default
            gc.setAlpha(255);
        }

        // Draw the border if there is one
        if (borderColor != null) {
            gc.setLineWidth(borderWidth);
            gc.setForeground(borderColor);
            gc.drawRoundRectangle(x, y, width, height, CORNER_ARC_HEIGHT, CORNER_ARC_HEIGHT);
        }

        // Draw the title text if there is one
        if (title != null) {
            if (titleFont != null) {
                gc.setFont(titleFont);
            }
            if (borderColor != null) {
                // Draw a line for the top if there is a border
                if (titleBackgroundColor != null) {
                    gc.setForeground(titleBackgroundColor);
                } else if (fillColor != null) {
                    gc.setForeground(fillColor);
                } else {
                    gc.setForeground(getBackground());
                }
                // Overdraws the border in the background colour behind the title, 2 pixels past
                // each end. A 60-pixel title covers x from 15 to 79 on the frame's top edge.
                gc.drawLine(TITLE_INDENT - TITLE_PADDING, y, titleWidth + TITLE_INDENT + TITLE_PADDING, y);
            }
            if (titleClickable) {
                if (titleRect == null) {
                    // Measured with the title font set just above, so the hit area matches the
                    // drawn text.
                    Point extent = gc.stringExtent(this.title);
                    titleRect = new Rectangle(TITLE_INDENT, 0, extent.x, extent.y);
                }

                if (cursor != null) {
                    if (titleColor != null) {
                        gc.setForeground(titleColor);
                    } else {
                        gc.setForeground(TITLE_HOVER_COLOR);
                    }
                } else {
                    // Without hover, the same line is drawn in the background colour, which erases
                    // an underline left by an earlier hover.
                    gc.setForeground(getBackground());
                }
                // The underline sits 2 pixels above the bottom of the title's hit area.
                gc.drawLine(TITLE_INDENT + 1, titleRect.height - 2, TITLE_INDENT + titleRect.width - 1,
                        titleRect.height - 2);
            }
            if (titleColor != null) {
                gc.setForeground(titleColor);
            } else {
                gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            }

            // Transparent drawing keeps the gap line drawn above visible behind the glyphs.
            gc.drawString(title, TITLE_INDENT, 0, true);
        }
    }

    /**
     * Listener contract for title clicks; the event's source is the clicked group.
     */
    public static interface Event {
        public void handleEvent(TitleClickEvent event);

        public static class TitleClickEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 2522069592872009271L;

            public TitleClickEvent(StyleableGroup group) {
                super(group);
            }

            public StyleableGroup getStyleableGroup() {
                return (StyleableGroup) getSource();
            }
        }
    }

    public void addListener(IListener listener, Event event) {
        // Registering any listener makes the title clickable. Whatever event argument is passed,
        // the listener is subscribed to TitleClickEvent.
        titleClickable = true;
        super.addListener(listener, Event.TitleClickEvent.class);
    }
}
