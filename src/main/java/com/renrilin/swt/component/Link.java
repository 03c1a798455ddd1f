/*
 * Canvas that paints a string at its top-left corner with an underline and shows a hand cursor
 * while the pointer is over the measured text. setText stores the string and measures its extent
 * into titleRect. The paint listener uses titleRect to place the underline, and the mouse-move
 * listener uses it as the hover area, so neither has any effect until setText has run.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A canvas that draws underlined text and shows a hand cursor when the
 * mouse moves over it. Clicking or selecting it does not do anything.
 */
public class Link extends Canvas {

	private String text;
	/**
	 * Both fields stay null until needed: titleRect until setText measures the text, and cursor
	 * whenever the hand cursor is not showing.
	 */
	private Rectangle titleRect = null;
	private Cursor cursor = null;

	public Link(Composite parent, int style) {
		super(parent, style);

		final Link self = this;

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				self.paintControl(e);
			}
		});

		addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event e) {
				final Point clickPoint = new Point(e.x, e.y);

				boolean showCursor = self.titleRect != null && self.titleRect.contains(clickPoint);
				// A non-null cursor means the hand is already shown, so later moves inside the
				// text neither allocate another Cursor nor redraw.
				if (showCursor && self.cursor == null) {
					self.cursor = new Cursor(self.getDisplay(), SWT.CURSOR_HAND);
					self.setCursor(self.cursor);
					self.redraw();
				}
			}
		});

		addListener(SWT.MouseExit, new Listener() {
			public void handleEvent(Event e) {
				// The cursor is detached from the control before it is disposed, and the field is
				// cleared so the next hover over the text creates a fresh one.
				if (self.cursor != null) {
					self.setCursor(null);
					self.cursor.dispose();
					self.cursor = null;
					self.redraw();
				}
			}
		});
	}

	protected void paintControl(PaintEvent e) {
		final GC gc = e.gc;
		if (text != null) {
			gc.drawString(text, 0, 0);
			// The underline sits two pixels above the bottom of the text extent. For an 80 by 15
			// extent it runs from (0, 13) to (79, 13).
			gc.drawLine(0, titleRect.height - 2, titleRect.width - 1, titleRect.height - 2);
		}
	}

	public void setText(String text) {
		this.text = text;

		GC gc = new GC(this);
		Point extent = gc.stringExtent(text);
		titleRect = new Rectangle(0, 0, extent.x, extent.y);
		gc.dispose();

		redraw();
	}

	public String getText() {
		return this.text;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int width = 0;
		int height = 0;
		if (this.text != null) {
			GC gc = new GC(this);
			Point extent = gc.stringExtent(this.text);
			gc.dispose();

			width += extent.x;
			height = Math.max(height, extent.y);
		}

		// The natural size is the text extent, or 0 by 0 without text. Any non-default hint
		// replaces that dimension.
		if (wHint != SWT.DEFAULT) width = wHint;
		if (hHint != SWT.DEFAULT) height = hHint;
		return new Point(width, height);
	}
}
