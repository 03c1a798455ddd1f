/*
 * Composite that shows a password's strength as a label over a thin progress bar, colored by how
 * strong the password is. setPasswordStrength asks PasswordUtil for the strength and sets the
 * composite's visibility from LangUtils.hasValue on the password. It restyles the label and bar
 * only when the strength differs from the one stored last time. The constructor calls it with null
 * so the first state is applied.
 */
package com.renrilin.swt.component;

import com.renrilin.auth.PasswordUtil;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A visual way to indicate the strength of a password. If the password is strong enough, it is colored green, otherwise
 * yellow or gray.
 */
public class PasswordStrength extends AppComposite {

	final private Label name;

	final private ProgressBar progress;

	final private Color colorVeryWeak;
	final private Color grayBar;
	final private Color colorWeak;
	final private Color colorGood;

	final private ImageSkin.ProgressSkin skinWeak;
	final private ImageSkin.ProgressSkin skinGood;

	private PasswordUtil.Strength strength = null;

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// Constructor

	public PasswordStrength(AppComposite parent) {
		super(parent, null, parent.getStyle());

		colorVeryWeak = new Color(Display.getCurrent(), 127, 127, 127);
		grayBar = new Color(Display.getCurrent(), 190, 190, 190);
		colorWeak = new Color(Display.getCurrent(), 244, 180, 1);
		colorGood = new Color(Display.getCurrent(), 82, 124, 13);

		// The weak and good skins differ only in their first and third colors and share the light
		// gray bar color.
		skinWeak = new ImageSkin.ProgressSkin(colorWeak, grayBar, colorWeak);
		skinGood = new ImageSkin.ProgressSkin(colorGood, grayBar, colorGood);

		GridFormBuilder form = new GridFormBuilder(this);
		form.layout().columns(1).compact();

		name = form.createLabel();
		progress = form.createProgress();
		// The bar is 5 pixels high and keeps its default width.
		form.layout(progress).span(1).size(SWT.DEFAULT, 5);

		setPasswordStrength(null);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// Accessors

	public PasswordUtil.Strength getPasswordStrength() {
		return strength;
	}

	/**
	 * Updates the shown strength for the given password and returns true if the strength changed.
	 */
	public boolean setPasswordStrength(String password) {

		setVisible(LangUtils.hasValue(password));

		PasswordUtil.Strength old = strength;
		strength = PasswordUtil.getPasswordStrength(password);
		// strength starts null, and equals(null) is false for an enum, so the first call counts as
		// a change whenever PasswordUtil returns a strength.
		boolean changed = !strength.equals(old);

		if (changed) {
			// Update the progress bar
			double percent = (double) strength.ordinal() / (double) PasswordUtil.Strength.VERY_STRONG.ordinal();
			progress.setCompleteRatio(percent);
			// The bar and the label use the same GOOD test, so they turn green together. Below
			// GOOD the bar always uses the weak skin, while the label separates WEAK-valid
			// passwords (weak color) from the rest (gray).
			if (PasswordUtil.valid(password, PasswordUtil.Strength.GOOD)) {
				progress.setSkin(skinGood);
			} else {
				progress.setSkin(skinWeak);
			}

			// Update the label text
			String nameText = getString(strength.toString());
			// The strength's enum name is used as the resource key for the label text.
			name.setText(nameText);

			// If the password is strong, make the text green, yellow if weak,
			// else gray
			if (PasswordUtil.valid(password, PasswordUtil.Strength.GOOD)) {
				name.setForeground(colorGood);
			} else if (PasswordUtil.valid(password, PasswordUtil.Strength.WEAK)) {
				name.setForeground(colorWeak);
			} else {
				name.setForeground(colorVeryWeak);
			}

			// Lays the composite out again because the new label text may need a different width.
			layout(true, true);
		}
		return changed;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------
	// Testing

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();

		PasswordStrength ps = new PasswordStrength(app);
		ps.setPasswordStrength("StrongBad!");

		app.getShell().setSize(400, 300);
		app.run();
	}
}
