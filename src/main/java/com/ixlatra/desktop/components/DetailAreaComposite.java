/*
 * Paints a rounded panel with a drop shadow, plus a highlighted stub on its left side for the
 * selected task row. The constructor routes paint events to paintControl and dispose events to
 * disposeControl. The panel builds the shadow from three images, mirroring and rotating them
 * through one shared Transform to reach each corner and edge. handleEvent and reset change
 * selectedTask and trigger a repaint, and the paint code reads that index to place the stub.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.UIListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Draws a rounded box with a drop shadow behind it's children, which is the tabs for each task in
 * the current view. Only 1 task/tab is highlighted at any given time (unless
 * selectedTask is -1, which highlights no tab.)
 * 
 */
public class DetailAreaComposite extends Canvas {

	/**
	 * Reused for every paint, with its matrix overwritten before each use; released in
	 * disposeControl when the widget is disposed.
	 */
	private final Transform transform;
	private final Image dsTopLeft;
	private final Image dsLeft;
	private final Image dsTop;
	private boolean shadowOn = true;

	/**
	 * -1 means no stub is drawn; any other value selects a row of TASK_HEIGHT pixels counted from
	 * the top.
	 */
	private int selectedTask = -1;

	/**
	 * Height of one task row, so task 2's stub starts at y = 76.
	 */
	private static int TASK_HEIGHT = 38;
	private static int TAB_INDENT = 10;

	protected IListener listener = new UIListener(this);

	public DetailAreaComposite(Composite parent, int style) {
		// SWT.DOUBLE_BUFFERED lets the many overlapping drawImage calls per paint reach the screen
		// as one image.
		super(parent, style | SWT.DOUBLE_BUFFERED);

		transform = new Transform(getDisplay());

		dsTopLeft = CPImage.getImage(CPImage.ROUNDED_DS_TOP_LEFT);
		dsTop = CPImage.getImage(CPImage.ROUNDED_DS_TOP);
		dsLeft = CPImage.getImage(CPImage.ROUNDED_DS_LEFT);

		final DetailAreaComposite self = this;

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				self.paintControl(event);
			}
		});

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				self.disposeControl();
			}
		});
	}

	public IListener getListener() {
		return listener;
	}

	private void paintControl(PaintEvent event) {
		GC gc = event.gc;
		gc.setAntialias(SWT.ON);
		int cornerImageWidth = dsTopLeft.getBounds().width;
		int edgeImageWidth = dsTop.getBounds().width;
		int edgeImageHeight = dsTop.getBounds().height;
		int width = getSize().x;
		int height = getSize().y;
		// Shadow edge length between the two corners, clamped at 0 for tiny sizes: width 300 with
		// 20-pixel corners gives 300 - 40 - 10 = 250.
		int edgeWidth = Math.max(width - (cornerImageWidth * 2) - TAB_INDENT, 0);
		int edgeHeight = Math.max(height - (cornerImageWidth * 2), 0);

		int dropShadowX = TAB_INDENT;

		// if this is the left tab by itself, we don't want to draw everything
		boolean leftEdgeOnly = (event.x == 0 && event.y == 0 && event.width == TAB_INDENT + 12);

		// draw drop shadow
		if (shadowOn) {
			// top left corner
			gc.drawImage(dsTopLeft, dropShadowX, 0);
			// When the paint region is exactly the left stub area (origin 0,0 and TAB_INDENT + 12
			// wide), only the top-left corner and the left edge are painted.
			if (!leftEdgeOnly) {
				// top edge
				gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, (cornerImageWidth + dropShadowX), 0, edgeWidth, edgeImageHeight);
				// top right corner
				transform.setElements(-1, 0, 0, 1, 0, 0);
				// The matrix (-1,0,0,1) mirrors x, so an image drawn at x = -width lands flipped
				// and flush against the right side.
				gc.setTransform(transform);
				gc.drawImage(dsTopLeft, -width, 0);
				// bottom left corner and bottom edge
				transform.setElements(1, 0, 0, -1, 0, 0);
				// Mirrors y, so drawing at -height puts the corner and edge, flipped vertically,
				// at the bottom of the panel.
				gc.setTransform(transform);
				gc.drawImage(dsTopLeft, dropShadowX, -height);
				gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, (cornerImageWidth + dropShadowX), -height, edgeWidth, edgeImageHeight);
				// bottom right corner
				transform.setElements(-1, 0, 0, -1, 0, 0);
				// Mirroring both axes turns the top-left corner into the bottom-right one.
				gc.setTransform(transform);
				gc.drawImage(dsTopLeft, -width, -height);
				// right edge
				transform.setElements(1, 0, 0, 1, 0, 0);
				transform.rotate(90);
				gc.setTransform(transform);
				// After a 90-degree rotation, the point (cornerImageWidth, -width) maps to (width,
				// cornerImageWidth), so the top-edge strip runs down the right side for edgeHeight
				// pixels.
				gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, cornerImageWidth, -width, edgeHeight, edgeImageHeight);
			}

			// reset transform so we don't need to keep restoring it
			gc.setTransform(null);
			// left edge
			Rectangle img = dsLeft.getBounds();
			// Uses dsLeft without its rightmost 8 pixels and stretches it vertically over
			// edgeHeight, just below the top-left corner.
			gc.drawImage(dsLeft, 0, 0, img.width - 8, img.height, dropShadowX, cornerImageWidth, (img.width - 8), edgeHeight);
		}

		// draw main tab area
		int roundedWidth = leftEdgeOnly ? 10 : (width - 8 - TAB_INDENT);
		// Resets to identity because the shadow branch may have left the transform rotated or
		// mirrored, or cleared it with null.
		transform.setElements(1, 0, 0, 1, 0, 0);
		gc.setTransform(transform);
		// Body starts 5 pixels past the indent with 20-pixel corner arcs; in the left-stub-only
		// case it is a 10-pixel sliver.
		gc.fillRoundRectangle(TAB_INDENT + 5, 0, roundedWidth, height - 5, 20, 20);

		//draw tab selected
		if (selectedTask > -1) {
			// Top of the selected row, e.g. task 3 gives 3 * 38 = 114.
			int offset = (selectedTask) * TASK_HEIGHT;
			int tabHeight = TASK_HEIGHT;

			if (shadowOn) {
				transform.setElements(1, 0, 0, -1, 0, 0);
				gc.setTransform(transform);
				// Under the y-mirror, a strip drawn at -(offset + tabHeight + 5) lands just below
				// the selected row, flipped, and spans x 0 to TAB_INDENT + 5.
				gc.drawImage(dsTop, 0, 0, edgeImageWidth, edgeImageHeight, 0, -(offset + tabHeight + 5), TAB_INDENT + 5, edgeImageHeight);
				transform.setElements(1, 0, 0, 1, 0, 0);
				gc.setTransform(transform);
			}

			// The fill is 12 pixels wider than the indent, so it overlaps the body's rounded left
			// edge and joins the stub to it.
			gc.fillRectangle(0, offset, TAB_INDENT + 12, tabHeight);
		}
	}

	@Override
	public Color getBackground() {
		// Always reports CPColor.BACKGROUND, whatever setBackground was given.
		return CPColor.BACKGROUND;
	}

	/**
	 * A negative list index leaves selectedTask at -1, which clears the stub.
	 */
	public void handleEvent(MainWindow.Event.TaskSelectedEvent event) {
		selectedTask = -1;
		if (event.getTaskListIndex() >= 0) {
			selectedTask = event.getTaskListIndex();
		}
		redrawTabStub();
	}

	public void reset() {
		selectedTask = -1;
		redrawTabStub();
	}

	private void redrawTabStub() {
		redraw();
	}

	/**
	 * Releases only the Transform created in the constructor.
	 */
	private void disposeControl() {
		transform.dispose();
	}

	public void setShadowOn(boolean shadowOn) {
		this.shadowOn = shadowOn;
	}

	/**
	 * Standalone harness that shows the panel in a 600x500 window with a 20-pixel margin layout.
	 */
	public static void main(String[] args) {
		final AppComposite app = AppComposite.createApp();

		Shell shell = app.getShell();
		shell.setLayout(new GridLayout());
		shell.setBackground(CPColor.BACKGROUND);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setBackgroundImage(CPImage.getImage("window_bg"));

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout());

		DetailAreaComposite dsc = new DetailAreaComposite(composite, SWT.NONE);
		dsc.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout dscLayout = new GridLayout();
		dscLayout.marginHeight = 20;
		dscLayout.marginWidth = 20;
		dsc.setLayout(dscLayout);

		shell.setSize(600, 500);
		shell.open();

		dsc.layout();
		composite.layout();

		app.run();
	}
}
