/*
 * Draws a progress bar from two child composites placed with form attachments. The left part's
 * right edge sits at a fraction of this control's width, and the right part is attached to that
 * edge and fills the rest. setStyle paints both parts with the images or colours of a
 * ProgressSkin, and layoutBar moves the split and lays the control out again. Ratio and
 * indeterminate changes call these, and a skin change only restyles. Indeterminate mode collapses
 * the left part to zero width, so the indeterminate image or colour covers the whole bar.
 */
package com.renrilin.swt.component;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.ImageSkin.ProgressSkin;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Button;

public class ProgressBar extends AppComposite {

    private static final Logger log = LoggerFactory.getLogger(ProgressBar.class);

    private static final int DEFAULT_HEIGHT = 12;
    /**
     * Used when the constructor gets a null skin; may hold colours instead of images.
     */
    private ProgressSkin skin = new ProgressSkin();
    /**
     * Created during field initialisation, before the constructor body runs, so createChild can
     * use it there.
     */
    final FormBuilder form = new FormBuilder(this);

    private final AppComposite left;
    private final AppComposite right;
    private boolean indeterminate = false;
    private double ratioComplete = 0;

    public ProgressBar(AppComposite parent) {
        this(parent, null, SWT.NONE);
    }

    public ProgressBar(AppComposite parent, ProgressSkin skin) {
        this(parent, skin, SWT.NONE);
    }

    public ProgressBar(AppComposite parent, ProgressSkin skin, int style) {
        // The bar takes its parent's id.
        super(parent, parent.getId(), style);
        if (skin != null) {
            this.skin = skin;
            // A skin passed in is asserted to be image-based; with assertions disabled any skin is
            // accepted.
            assert this.skin.isImage();
        }
        // Left starts with its right edge at 0% of the width, so it is empty until layoutBar runs.
        left = form.createChild();
        form.layout(left).leftEdge().topEdge().right(new FormAttachment(0)).bottomEdge();
        right = form.createChild();
        // Right's left edge is attached to left, so it grows or shrinks as the split moves.
        form.layout(right).leftEdge(left).topEdge().rightEdge().bottomEdge();
        // Styling must come after both children exist, because setStyle paints them.
        setStyle();
        layoutBar();
    }

    /**
     * Sizes the left part of the bar based on the indeterminate and completeRatio values
     */
    private void layoutBar() {
        if (indeterminate) {
            form.layout(left).right(new FormAttachment(0));
        } else {
            // The attachment takes an integer fraction, so the ratio is scaled to a resolution of
            // 1/100000. For example, 0.005 becomes 500/100000, which puts the edge at 0.5% of the
            // width.
            int denominator = 100000;
            // The cast truncates, so fractions finer than the resolution are dropped.
            int numerator = (int) (ratioComplete * denominator);
            form.layout(left).right(new FormAttachment(numerator, denominator, 0));
        }
        // Lays out all descendants, so the moved edge shows without waiting for a parent layout.
        layout(true, true);
    }

    /**
     * @return A double representing the ratio complete (0 being 0% and 1 being 100%)
     */
    public double getCompleteRatio() {
        return this.ratioComplete;
    }

    /**
     * Set complete ratio to a value between 0 and 1 (0 being 0% and 1 being 100%). It is invalid to set it outside
     * these bounds. Setting the same ratio again will have no change.
     * 
     * @param lRatioComplete
     * @return true if the complete ratio was changed
     */
    public boolean setCompleteRatio(double lRatioComplete) {
        assert (lRatioComplete >= 0 && lRatioComplete <= 1) : "lRatioComplete=" + lRatioComplete;
        boolean changed = false;
        // Exact double comparison; setting the same value skips the relayout and returns false.
        if (ratioComplete != lRatioComplete) {
            ratioComplete = lRatioComplete;
            layoutBar();
            changed = true;
        }
        return changed;
    }

    /**
     * @return true if the bar is indeterminate
     */
    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * Set the bar to be indeterminate or not
     * 
     * @param indeterminate
     * @return true if the indeterminate value was changed
     */
    public boolean setIndeterminate(boolean indeterminate) {
        boolean changed = false;
        if (indeterminate != this.indeterminate) {
            if (log.isTraceEnabled()) {
                log.trace(this.getClass().getSimpleName() + "@" + this.hashCode() + " - CHANGED TYPE - indeterminate="
                        + indeterminate);
            }
            this.indeterminate = indeterminate;
            // Restyling first swaps the right part to the indeterminate or normal look, then
            // layoutBar collapses or restores the left part.
            setStyle();
            layoutBar();
            changed = true;
        }
        return changed;
    }

    public boolean setSkin(ProgressSkin skin) {
        boolean changed = false;
        // Compares references, so a distinct skin object with the same contents still counts as a
        // change.
        if (this.skin != skin) {
            if (log.isTraceEnabled()) {
                log
                        .trace(this.getClass().getSimpleName() + "@" + this.hashCode() + " - CHANGED SKIN - "
                                + skin.hashCode());
            }
            this.skin = skin;
            // Only restyles, because the split position does not depend on the skin.
            setStyle();
            changed = true;
        }
        return changed;
    }

    private void setStyle() {
        // In SWT a background image is drawn instead of the background colour, so the colour
        // branch clears the images first.
        if (this.skin.isImage()) {
            this.left.setBackgroundImage(this.skin.getForegroundImage());
            if (indeterminate) {
                this.right.setBackgroundImage(this.skin.getIndeterminateImage());
            } else {
                this.right.setBackgroundImage(this.skin.getBackgroundImage());
            }
        } else {
            this.left.setBackgroundImage(null);
            this.left.setBackground(this.skin.getForegroundColor());
            if (indeterminate) {
                this.right.setBackgroundImage(null);
                this.right.setBackground(this.skin.getIndeterminateColor());
            } else {
                this.right.setBackgroundImage(null);
                this.right.setBackground(this.skin.getBackgroundColor());
            }
        }
    }

    /**
     * Only the height is replaced, and only when the caller gives no height hint. The width comes
     * from the superclass. An image skin uses the indeterminate image's height, and a colour skin
     * uses 12 pixels.
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point p = super.computeSize(wHint, hHint, changed);
        if (skin.isImage()) {
            if (hHint == SWT.DEFAULT) {
                p.y = this.skin.getIndeterminateImage().getBounds().height;
            }
        } else {
            if (hHint == SWT.DEFAULT) {
                p.y = DEFAULT_HEIGHT;
            }
        }
        return p;
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        final ProgressBar bar = new ProgressBar(app);
        // Starts the demo with a visible sliver of progress.
        bar.setCompleteRatio(.005);
        Button b = new Button(app, SWT.NONE);
        b.setText("Increase");
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                double ratio = bar.getCompleteRatio();
                ratio += .2;
                bar.setCompleteRatio(ratio);
            }
        });
        b = new Button(app, SWT.NONE);
        b.setText("Toggle Indeterminate");
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                bar.setIndeterminate(!bar.isIndeterminate());
            }
        });
        new GridLayoutDataBuilder(bar).fill(true, false);
        app.getShell().setSize(210, 250);
        app.run();
    }
}
