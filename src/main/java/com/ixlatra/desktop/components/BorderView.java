package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates a composite with a drop shadow, rounded corners, and a main
 * background.
 * 
 * Requires the set layoutData to be GridData.fillBoth.
 * 
 */
public class BorderView extends AppComposite {

    private final Image dsTopLeft;
    private final Image dsTop;

    private final Transform transform;

    private boolean shadowOn = true;

    public BorderView(Composite parent) {
        this(parent, null);
    }

    public BorderView(Composite parent, String id) {
        super(parent, id, SWT.DOUBLE_BUFFERED);

        setBackgroundMode(SWT.INHERIT_DEFAULT);

        // Transform is a native resource created here, so it must be disposed with the control.
        transform = new Transform(this.getDisplay());

        dsTopLeft = CPImage.getImage(CPImage.ROUNDED_DS_TOP_LEFT);
        dsTop = CPImage.getImage(CPImage.ROUNDED_DS_TOP);

        this.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                BorderView.this.paintControl(event);
            }
        });

        // cleanup stuff
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                BorderView.this.disposeControl();
            }
        });
    }

    private void paintControl(PaintEvent event) {

        GC gc = event.gc;
        gc.setAntialias(SWT.ON);

        int cornerImageWidth = dsTopLeft.getBounds().width;
        int edgeImageWidth = dsTop.getBounds().width;
        int edgeImageHeight = dsTop.getBounds().height;

        int width = getSize().x;
        int height = getSize().y;

        // Clamped at 0 so a control smaller than two corners does not give a negative edge length.
        int edgeWidth = Math.max(width - cornerImageWidth * 2, 0);
        int edgeHeight = Math.max(height - cornerImageWidth * 2, 0);

        int roundedWidth;
        int dropShadowX = 0;
        // A 12-pixel-wide repaint strip at the origin is taken as a left-edge-only repaint: only
        // the top-left corner, the right edge and a narrow background are drawn.
        boolean leftEdgeOnly = (event.x == 0 && event.y == 0 && event.width == 12);

        if (shadowOn) {

            // top left
            gc.drawImage(dsTopLeft, 0, 0);
            // top edge
            if (!leftEdgeOnly) {
                // Stretches the whole edge image across the gap between the corners.
                gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, cornerImageWidth + dropShadowX, 0,
                        edgeWidth, edgeImageHeight);

                // top right
                transform.setElements(-1, 0, 0, 1, 0, 0);
                gc.setTransform(transform);
                gc.drawImage(dsTopLeft, -width, 0);
                // bottom right
                transform.setElements(1, 0, 0, -1, 0, 0);
                gc.setTransform(transform);
                gc.drawImage(dsTopLeft, 0, -height);
                // bottom edge
                gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, cornerImageWidth + dropShadowX, -height,
                        edgeWidth, edgeImageHeight);
                // bottom left
                transform.setElements(-1, 0, 0, -1, 0, 0);
                gc.setTransform(transform);
                gc.drawImage(dsTopLeft, -width, -height);
                // left edge
                transform.setElements(1, 0, 0, 1, 0, 0);
                // Rotating 90 degrees turns the top-edge image into a vertical edge; under this
                // rotation x runs down the control and -width sits at its right side.
                transform.rotate(90);
                gc.setTransform(transform);
                gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, cornerImageWidth, -width, edgeHeight,
                        edgeImageHeight);
            }
            // right edge
            transform.setElements(1, 0, 0, 1, 0, 0);
            // Drawn even for left-edge-only repaints, unlike the other edges.
            transform.rotate(270);
            gc.setTransform(transform);
            gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, -(height - cornerImageWidth), 0, edgeHeight,
                    edgeImageHeight);
        }

        // main background
        roundedWidth = (leftEdgeOnly ? 10 : width - 8);
        // Resets to the identity transform so the background is not drawn mirrored or rotated.
        transform.setElements(1, 0, 0, 1, 0, 0);
        gc.setTransform(transform);

        // Insets leave room for the shadow: 5 px at left and bottom, and 8 px in total across the
        // width.
        gc.fillRoundRectangle(5, 0, roundedWidth, height - 5, 20, 20);
    }

    /**
     * Override default background so shadow is drawn
     */
    @Override
    public Color getBackground() {
        // A fixed background colour is returned so the shadow images are painted over a known
        // colour.
        return CPColor.BACKGROUND;
    }

    private void disposeControl() {
        // do this since we created a transformation object and we're
        // responsible for disposal
        transform.dispose();
    }

    public void setShadowOn(boolean shadowOn) {
        this.shadowOn = shadowOn;
    }

    public static void main(String[] args) {

        /*
         * The only difference from creating a default shell with SWT is that
         * you do the following:
         * 
         * 1) AppComposite app = AppComposite.createApp();
         * 
         * 2) run app.run()
         * 
         * 3) use AppComposite.getShell();
         */

        AppComposite app = AppComposite.createApp();
        Shell shell = app.getShell();
        shell.setLayout(new GridLayout());

        // set a solid color
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

        // or set a background image
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        /*
         * Create composite to use as parent (must do grid data fill both here
         * and for real content).
         */
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setLayout(new GridLayout());

        /*
         * THE ACTUAL COMPOSITE FOR CREATING DROP SHADOW BORDER
         */
        BorderView dsc = new BorderView(composite);
        dsc.setLayoutData(new GridData(GridData.FILL_BOTH));

        // controls the drop shadow height/widths
        GridLayout dscLayout = new GridLayout();
        dscLayout.marginHeight = 20;
        dscLayout.marginWidth = 20;

        dsc.setLayout(dscLayout);

        shell.setSize(600, 500);
        shell.open();

        dsc.layout(); // form any layouts inside control
        composite.layout(); // forms any scrollbars and the like

        app.run(); // use this to run your app
    }
}
