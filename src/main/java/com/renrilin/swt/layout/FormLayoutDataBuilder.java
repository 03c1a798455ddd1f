/*
 * Builds FormData attachments that place a control relative to its siblings or to the parent's
 * edges inside a FormLayout. The constructor makes sure the parent uses a FormLayout and reuses
 * the control's existing FormData, so successive builders edit the same attachments. Placement
 * methods such as below, above, after, before and down build each FormAttachment with the spacing
 * stored in this builder. That spacing is read only when an attachment is built, so it must be set
 * before the placement calls. include swaps the real FormData for a zero-size placeholder and
 * back, using the control's data slot as storage.
 */
package com.renrilin.swt.layout;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class FormLayoutDataBuilder extends AbstractLayoutDataBuilder {

    private final FormData formData;

    /**
     * Pixel gaps used as offsets by the relative placement methods; changing them later does not
     * move attachments that were already built.
     */
    private int spacingVertical = 0, spacingHorizontal = 0;

    /**
     * Creates a builder for the given control that carries over this builder's spacing.
     */
    public FormLayoutDataBuilder clone(Control us) {
        // Only the spacing is carried over; the new builder reuses or creates the target control's
        // own FormData, not this builder's.
        FormLayoutDataBuilder clone = new FormLayoutDataBuilder(us);
        clone.spacing(spacingHorizontal, spacingVertical);
        return clone;
    }

    /**
     * The FormData built here is not set on any control.
     */
    public FormLayoutDataBuilder() {
        super(null);
        formData = new FormData();
    }

    public FormLayoutDataBuilder(Control us) {
        super(us);
        if (us != null) {
            Composite parent = us.getParent();
            // A parent with some other layout is rejected, while a parent with no layout gets a
            // new FormLayout so the FormData below takes effect.
            if (parent.getLayout() != null && !(parent.getLayout() instanceof FormLayout))
                throw new DebugRuntimeException("Unable to use FormData, parent is not a FormLayout.",
                        "parent.layout=" + parent.getLayout());
            if (parent.getLayout() == null)
                parent.setLayout(new FormLayout());
            // An existing FormData is reused, so attachments set by earlier builders are kept and
            // edited in place.
            if ((us.getLayoutData() == null) || !(us.getLayoutData() instanceof FormData))
                us.setLayoutData(new FormData());
            formData = (FormData) us.getLayoutData();
        } else
            formData = new FormData();
    }

    /**
     * Targets the form's composite itself, so that composite's parent must use, or be able to
     * take, a FormLayout.
     */
    public FormLayoutDataBuilder(FormBuilder form) {
        this(form.getComposite());
    }

    /**
     * A value of -1 leaves that dimension untouched.
     */
    public FormLayoutDataBuilder size(int width, int height) {
        if (width != -1)
            formData.width = width;
        if (height != -1)
            formData.height = height;
        return this;
    }

    public FormLayoutDataBuilder spacing(int horizontal, int vertical) {
        spacingHorizontal = horizontal;
        spacingVertical = vertical;
        return this;
    }

    public FormLayoutDataBuilder spacing(int spacing) {
        return spacing(spacing, spacing);
    }

    public FormLayoutDataBuilder left(FormAttachment attachment) {
        formData.left = attachment;
        return this;
    }

    public FormLayoutDataBuilder top(FormAttachment attachment) {
        formData.top = attachment;
        return this;
    }

    public FormLayoutDataBuilder right(FormAttachment attachment) {
        formData.right = attachment;
        return this;
    }

    public FormLayoutDataBuilder bottom(FormAttachment attachment) {
        formData.bottom = attachment;
        return this;
    }

    public FormLayoutDataBuilder below(Control top) {
        return below(top, null, SWT.LEFT);
    }
    
    public FormLayoutDataBuilder below(Control top, int horizontalAlignment) {
        return below(top, null, horizontalAlignment);
    }

    public FormLayoutDataBuilder below(Control top, Control left) {
        return below(top, left, SWT.LEFT);
    }
    
    /**
     * The top edge sits spacingVertical below the top control's bottom. The left edge is aligned
     * to left, or to top when left is null, but only when a left control is given or no left
     * attachment exists yet, so a left edge set earlier survives below(x). Example: with
     * spacingVertical 5, below(title) on a fresh builder gives top = title's bottom + 5 and a left
     * edge aligned with title's left.
     */
    public FormLayoutDataBuilder below(Control top, Control left, int horizontalAlignment) {
        top(new FormAttachment(top, spacingVertical, SWT.BOTTOM));
        if (left != null || formData.left == null) {
            if (left == null) {
                left = top;
            }
            left(new FormAttachment(left, 0, horizontalAlignment));
        }
        return this;
    }

    public FormLayoutDataBuilder above(Control top) {
        return above(top, null, SWT.LEFT);
    }

    public FormLayoutDataBuilder above(Control top, int horizontalAlignment) {
        return above(top, null, horizontalAlignment);
    }

    public FormLayoutDataBuilder above(Control top, Control left) {
        return above(top, left, SWT.LEFT);
    }
    
    /**
     * Mirrors below on the bottom edge: the negative offset ends the control spacingVertical
     * pixels above the top control's top. The left edge follows the same rule as in below.
     */
    public FormLayoutDataBuilder above(Control top, Control left, int horizontalAlignment) {
        bottom(new FormAttachment(top, -spacingVertical, SWT.TOP));
        if (left != null || formData.left == null) {
            if (left == null) {
                left = top;
            }
            left(new FormAttachment(left, 0, horizontalAlignment));
        }
        return this;
    }

    public FormLayoutDataBuilder after(Control after) {
        // With one argument, the control is centred vertically on the same control it follows.
        return after(after, after, SWT.CENTER);
    }

    public FormLayoutDataBuilder after(Control after, Control top) {
        return after(after, top, SWT.CENTER);
    }

    /**
     * The left edge starts spacingHorizontal to the right of after; a null top leaves any vertical
     * attachment unchanged.
     */
    public FormLayoutDataBuilder after(Control after, Control top, int verticalAlignment) {
        left(new FormAttachment(after, spacingHorizontal, SWT.RIGHT));
        if (top != null)
            top(new FormAttachment(top, 0, verticalAlignment));
        return this;
    }

    /**
     * Aligns the left edge with left's left edge, which lines values up in a column, and centres
     * the control vertically on top2; the stored spacing is not used.
     */
    public FormLayoutDataBuilder next(Control left, Control top2) {
        if (left != null) {
            left(new FormAttachment(left, 0, SWT.LEFT));
        }
        top(new FormAttachment(top2, 0, SWT.CENTER));
        return this;
    }

    /**
     * FormAttachment(0, n) means 0% of the parent plus n pixels, so x and y are absolute offsets
     * from the parent's top-left corner.
     */
    public FormLayoutDataBuilder location(int x, int y) {
        left(new FormAttachment(0, x));
        top(new FormAttachment(0, y));
        return this;
    }

    /**
     * Numerator 0 pins the edge to the parent's left side.
     */
    public FormLayoutDataBuilder leftEdge() {
        left(new FormAttachment(0));
        return this;
    }

    public FormLayoutDataBuilder leftEdge(Control top) {
        left(new FormAttachment(0));
        top(new FormAttachment(top, 0, SWT.CENTER));
        return this;
    }

    public FormLayoutDataBuilder rightEdge() {
        rightEdge(0);
        return this;
    }

    /**
     * Numerator 100 is the parent's far edge; a negative offset pulls the right edge inward, so
     * -10 leaves 10 pixels free.
     */
    public FormLayoutDataBuilder rightEdge(int offset) {
        right(new FormAttachment(100, offset));
        return this;
    }

    public FormLayoutDataBuilder rightEdge(Control vertical) {
        return rightEdge(vertical, SWT.CENTER);
    }

    public FormLayoutDataBuilder rightEdge(Control vertical, int verticalAlignment) {
        right(new FormAttachment(100));
        top(new FormAttachment(vertical, 0, verticalAlignment));
        return this;
    }

    /**
     * Moves only the bottom edge so that it stops spacingVertical above to's top; unlike above,
     * the left edge is not touched.
     */
    public FormLayoutDataBuilder down(Control to) {
        bottom(new FormAttachment(to, -spacingVertical, SWT.TOP));
        return this;
    }

    public FormLayoutDataBuilder bottomEdge() {
        bottom(new FormAttachment(100));
        return this;
    }

    /**
     * The right edge ends spacingHorizontal to the left of control, and the control is centred
     * vertically on it.
     */
    public FormLayoutDataBuilder before(Control control) {
        extend(control);
        top(new FormAttachment(control, 0, SWT.CENTER));
        return this;
    }

    public FormLayoutDataBuilder extend(Control control) {
        right(new FormAttachment(control, -spacingHorizontal, SWT.LEFT));
        return this;
    }

    public FormLayoutDataBuilder topEdge() {
        top(new FormAttachment(0));
        return this;
    }

    public FormLayoutDataBuilder visible(boolean visible) {
        getControl().setVisible(visible);
        return this;
    }


    /**
     * Excluding hides the control and stashes its FormData in the control's data slot, but only
     * when both width and height are nonzero. It then installs a zero-size placeholder at the
     * top-left so the control takes no space. Including restores whatever FormData sits in the
     * data slot. When nothing was stashed, include(true) leaves the placeholder in place.
     */
    public FormLayoutDataBuilder include(boolean include) {
        getControl().setVisible(include);
        if (include) {
            Object data = getControl().getData();
            if (data != null && data instanceof FormData) {
                getControl().setLayoutData(data);
            }
        } else {
            Object data = getControl().getLayoutData();
            if (data != null && data instanceof FormData) {
                FormData fd = (FormData) data;
                if ((fd.width != 0 && fd.height != 0)) {
                    getControl().setData(data);
                }
                getControl().setLayoutData(null);
                // A new builder is needed because this builder's formData still refers to the
                // stashed object; with the layout data cleared, it installs a fresh FormData for
                // the placeholder.
                new FormLayoutDataBuilder(getControl()).size(0, 0).top(new FormAttachment(0)).leftEdge();
            }
        }
        return this;
    }

    
    /**
     * Places the control on top of the tab folder's header strip, to the right of the tab labels.
     */
    public FormLayoutDataBuilder whiteBox(TabFolder tabs, Color bgcolor) {
        // Raising the control in z-order lets it overlay the tab folder's header.
        getControl().moveAbove(tabs);
        getControl().setBackground(bgcolor);
        // Sets the height to 19 and leaves the width untouched; the right and top edges are then
        // pinned to the parent.
        size(-1, 19);
        rightEdge();
        topEdge();
        int tabTextWidth = 0;

        GC gc = new GC(tabs.getDisplay());
        try {
            TabItem[] tabItems = tabs.getItems();
            for (TabItem item : tabItems) {
                // Each tab adds its text width plus 12 pixels. Example: labels measuring 40 and 55
                // give 40+12+55+12 = 119, so the left edge lands at 125 after the extra 6.
                tabTextWidth = tabTextWidth + gc.textExtent(item.getText()).x + 12;
            }

        } finally {
            // The GC is disposed in finally so that it is freed even if measuring throws.
            if (!gc.isDisposed())
                gc.dispose();
        }
        left(new FormAttachment(0, tabTextWidth + 6));
        return this;
    }
    
    
    /**
     * Demo of a label/value column: each label goes under the previous one, and each value is
     * aligned to the checkbox's left edge. The checkbox itself follows the label three, so every
     * value shares its x position.
     */
    public static void main(String[] args) {

        AppComposite app = AppComposite.createApp();

        FormBuilder form = new FormBuilder(app);

        Label title = form.createLabel("!Title");

        Label one = form.createLabel("!One:");
        Text oneInput = form.createTextInput();
        Label two = form.createLabel("!Two:");
        Label twoValue = form.createLabel("!2");
        Label three = form.createLabel("!Three Three:");
        Button checkbox = form.createCheckbox();
        
        Label four = form.createLabel("!Four:");
        Label fourValue = form.createLabel("!4");
        Label nine = form.createLabel("!Nine:");
        Label nineValue = form.createLabel("!9");

        Control column = checkbox;

        new FormLayoutDataBuilder(one).below(title);
        new FormLayoutDataBuilder(oneInput).next(column, one);

        new FormLayoutDataBuilder(two).below(one);
        new FormLayoutDataBuilder(twoValue).next(column, two);

        new FormLayoutDataBuilder(three).below(two);
        new FormLayoutDataBuilder(checkbox).after(three);

        new FormLayoutDataBuilder(four).below(three);     
        new FormLayoutDataBuilder(fourValue).next(column, four);
        
        new FormLayoutDataBuilder(nine).below(four);
        new FormLayoutDataBuilder(nineValue).next(column, nine);

        app.run();
    }

}
