/*
 * Draws its own radio button on a double-buffered Canvas: a circle, a filled dot when selected,
 * and optional text to the right. calculateSize caches the size whenever the text or font changes,
 * computeSize returns that cached size, and paintControl uses the cached height to centre the
 * circle. A mouse release selects this button, clears every other RadioButton under the same
 * parent, and then fires SWT.Selection to listeners added through addSelectionListener. It draws
 * in grey while disabled.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TypedListener;

public class RadioButton extends Canvas {

    /**
     * Changed only through setSelected, which repaints. A click sets it true, and the peer pass
     * sets it false on siblings.
     */
    private boolean selected;

    private String text;

    /**
     * Stored here for paintControl to apply. When it is null, the text keeps the paint GC's colour
     * and the circle is drawn black.
     */
    private Color foregroundColor;

    /**
     * Kept locally and not passed on to Canvas.setFont. calculateSize measures with it and
     * paintControl sets it on the GC, where null selects the default font.
     */
    private Font font;

    /**
     * Set by calculateSize. It serves both as the reported height and as the basis for centring
     * the circle.
     */
    private int currentHeight;

    private int currentWidth;

    private static int RADIO_DIAMETER = 11;

    private static int PADDING = 2;

    private static int TEXT_LEFT_PADDING = 6;

    public RadioButton(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        setBackground(CPColor.BACKGROUND);

        addPaintListener(new PaintListener() {
            public void paintControl(final PaintEvent event) {
                RadioButton.this.paintControl(event);
            }
        });
        addMouseListener(new MouseAdapter() {
            // Runs on every release, even when the button is already selected, so listeners can
            // get repeated Selection events from the same button.
            public void mouseUp(final MouseEvent e) {
                RadioButton.this.setSelected(true);
                RadioButton.this.deselectPeers();
                notifyListeners(SWT.Selection, new Event());
            }
        });
        calculateSize();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        redraw();
    }

    public void setText(String text) {
        this.text = text;
        calculateSize();
        redraw();
    }

    @Override
    public void setFont(Font font) {
        this.font = font;
        calculateSize();
        redraw();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        redraw();
    }

    public boolean getSelection() {
        return selected;
    }

    /**
     * When one radio is selected, deselects its peers
     */
    private void deselectPeers() {
        // Only direct siblings are affected, so the parent composite defines the radio group.
        // Children that are not RadioButtons are skipped.
        Control[] children = getParent().getChildren();
        for(Control element:children) {
            if(!element.equals(this)) {
                if(element instanceof RadioButton) {
                    ((RadioButton)element).setSelected(false);
                }
            }
        }
    }

    @Override
    public void setForeground(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
        redraw();
    }

    private void calculateSize() {
        // Without text the control is just the circle plus padding on each side: 11 + 2*2 = 15 by
        // 15.
        int width = RADIO_DIAMETER + PADDING * 2;
        int height = RADIO_DIAMETER + PADDING * 2;
        if (text != null) {
            // A temporary GC is needed only to measure the text, and it is disposed in finally
            // even if measuring throws.
            GC gc = new GC(this);
            try {
                if (font != null) {
                    gc.setFont(font);
                }
                Point extent = gc.stringExtent(text);
                width += extent.x + TEXT_LEFT_PADDING;
                // Example: text measuring 80 by 16 gives width 15 + 80 + 6 = 101 and height
                // max(15, 16 + 4) = 20.
                height = Math.max(height, extent.y + PADDING * 2);
            }
            finally {
                if (!gc.isDisposed()) {
                    gc.dispose();
                }
            }
        }
        currentWidth = width;
        currentHeight = height;
    }

    private void paintControl(final PaintEvent event) {
        // Setup
        GC gc = event.gc;
        Color black = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
        Color gray = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
        // Sets the text colour. When the control is enabled and has no foreground set, the GC
        // keeps the colour it arrived with.
        if (!isEnabled()) {
            gc.setForeground(gray);
        } else if(foregroundColor != null) {
            gc.setForeground(foregroundColor);
        }

        // Text
        if (text != null) {
            gc.setFont(font);
            // x = 11 + 6 + 2 = 19 places the text to the right of the circle, and the final true
            // draws it transparently over the background.
            gc.drawString(text, RADIO_DIAMETER + TEXT_LEFT_PADDING + PADDING, PADDING, true);
        }

        // Radio
        gc.setAntialias(SWT.ON);
        // Centres the circle vertically: with a height of 20 it starts at y = (20 - 11) / 2 = 4.
        int radioY = (currentHeight - RADIO_DIAMETER) / 2;
        if (!isEnabled()) {
            gc.setForeground(gray);
        } else if(foregroundColor != null) {
            gc.setForeground(foregroundColor);
        } else {
            gc.setForeground(black);
        }
        gc.drawOval(PADDING, radioY, RADIO_DIAMETER, RADIO_DIAMETER);

        // Selected
        if (selected) {
            if (isEnabled()) {
                gc.setBackground(black);
            } else {
                gc.setBackground(gray);
            }
            // The dot is inset by 2 and shrunk by 3, giving an 8-pixel dot inside the 11-pixel
            // ring.
            gc.fillOval(PADDING + 2, radioY + 2, RADIO_DIAMETER - 3, RADIO_DIAMETER - 3);
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Size hints are ignored, so layouts always get the size cached by the last calculateSize.
        return new Point(currentWidth, currentHeight);
    }

    public void addSelectionListener(SelectionListener listener) {
        // TypedListener routes SWT.Selection events to the listener's widgetSelected.
        addListener(SWT.Selection, new TypedListener(listener));
    }

    public void removeSelectionListener(SelectionListener listener) {
        removeListener(SWT.Selection, listener);
    }

    public static void main(String[] args) {
        Display display = new Display();
        final Color gray = display.getSystemColor(SWT.COLOR_GRAY);

        Shell shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        DetailAreaComposite dsc = new DetailAreaComposite(shell, SWT.NONE);
        GridLayout dscGridLayout = new GridLayout();
        dscGridLayout.marginHeight = 20;
        dscGridLayout.marginWidth = 20;
        dsc.setLayout(dscGridLayout);

        RadioButton rb1 = new RadioButton(dsc);
        rb1.setText("New Account");
        rb1.setFont(CPFont.DEFAULT);
        rb1.setSelected(true);
        rb1.setForeground(gray);
        RadioButton rb2 = new RadioButton(dsc);
        rb2.setFont(CPFont.DEFAULT);
        rb2.setText("Existing Account");
        rb2.setForeground(gray);

        shell.setSize(600, 500);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
