/*
 * Shows a text label with an animated ellipsis GIF beside it, laid out in a compact two-column
 * grid. The started flag makes repeated start calls harmless until stop clears it. setRunning acts
 * on the animation alone, without touching that flag.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AnimatedImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;

public class EllipsesLabel extends AppComposite {

	private final Label label;
	private final AnimatedImage icon;
	private boolean started = false;

	public EllipsesLabel(AppComposite parent) {
		super(parent, parent.getId(), SWT.NONE);

		// Layout
		GridLayoutBuilder.create(this).columns(2).compact();

		label = new Label(this, SWT.NONE);

		ImageLoader ellipses = CPImage.getAnimatedGif("ellipses");

		icon = new AnimatedImage(this, ellipses);
		// The icon cell is sized to the GIF's logical screen size and aligned to the bottom left
		// of its cell.
		GridLayoutDataBuilder.create(icon).size(ellipses.logicalScreenWidth, ellipses.logicalScreenHeight).align(SWT.LEFT, SWT.BOTTOM);
	}

	public void start() {
		// A second start while already started does nothing, so the animation is not restarted.
		if (!started) {
			icon.start();
			started = true;
		}
	}

	public void stop() {
		started = false;
		icon.stop();
	}

	public void setRunning(boolean running) {
		// Goes straight to the icon, so started can disagree with the animation's actual state
		// afterwards.
		icon.setRunning(running);
	}

	/**
	 * Sets the label text, resolved through getString with the given arguments.
	 */
	public void setText(String text, Object... objects) {
		// The raw text is resolved through getString before display.
		label.setText(getString(text, objects));
	}

	/**
	 * Demo that shows a "!Scanning" label with a running animation in a 100x50 window.
	 */
	public static void main(String[] args) {
		final AppComposite app = AppComposite.createApp();
		app.getShell().setLayout(new FillLayout());
		app.setLayout(new FillLayout());

		EllipsesLabel loader = new EllipsesLabel(app);
		loader.setText("!Scanning");
		loader.start();

		app.getShell().setSize(100, 50);

		app.run();
	}

}
