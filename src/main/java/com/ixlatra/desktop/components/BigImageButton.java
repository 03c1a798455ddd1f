package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A big button that has an image and text underneath.
 */
public class BigImageButton extends StyleableGroup {

    /**
     * A click is a press followed by a release on this control; a release without a prior press
     * here does not select.
     */
    private boolean mouseDown = false; // true on mouse down

    /**
     * Create this big image button in the parent.
     * 
     * @param parent
     * @param image
     * @param text
     */
    public BigImageButton(Composite parent, Image image, String text) {
        super(parent);
        this.setFillColor(CPColor._CommonColor.WHITE);

        final BigImageButton self = this;

        // Each button creates its own Cursor, which is not disposed in this class.
        this.setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));

        this.setTitleFont(CPFont.PORTLET_TITLE);
        this.setTitleColor(CPColor.PORTLET_TITLE);
        this.setBorderColor(CPColor.PORTLET_BORDER);
        this.setBorderWidth(2);

        final MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                self.mouseDown = true;
            }

            public void mouseUp(MouseEvent e) {
                boolean clicked = self.mouseDown;
                if (clicked) {
                    self.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                }
                self.mouseDown = false;
            }
        };
        this.addMouseListener(mouseListener);

        final CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact();
        final GridFormBuilder contentsForm = form.createForm(1);
        // The same listener is attached to each child control, since a mouse press on a child does
        // not reach this group's listeners.
        contentsForm.getComposite().addMouseListener(mouseListener);
        contentsForm.layout().compact();
        form.layout(contentsForm).fill(true, true).align(SWT.FILL, SWT.CENTER);
        contentsForm.setFont(CPFont.getBold("font.small"));

        final ImageWidget imageControl = contentsForm.createImage(image, SWT.DOUBLE_BUFFERED);
        form.layout(imageControl).fill(true, false).align(SWT.CENTER, SWT.CENTER);
        imageControl.addMouseListener(mouseListener);

        if (LangUtils.hasValue(text)) {
            Label lbl = contentsForm.createLabel();
            lbl.setAlignment(SWT.CENTER);
            lbl.setText(text);
            form.layout(lbl).fill(true, true).align(SWT.CENTER, SWT.CENTER);
            lbl.addMouseListener(mouseListener);
        }
    }

    /**
     * Adds a selection listener that will ONLY be notified when the button is
     * clicked. Mouse down and mouse up inside this control count as a button
     * click. To treat a mouse down inside this control as component selection
     * (and not a click), listen for SWT.MouseDown events instead.
     */
    public void addSelectionListener(SelectionListener l) {
        TypedListener typedListener = new TypedListener(l);
        addListener(SWT.Selection, typedListener);
        // DefaultSelection is registered too, but only Selection is ever fired by this class.
        addListener(SWT.DefaultSelection, typedListener);
    }

}
