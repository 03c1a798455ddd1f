package com.renrilin.swt.component;

import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class makes it easy to prompt for a password and verify that two
 * passwords match. There is a hint that appears for the second password to
 * indicate if it does or does not match the first password
 */
public class PasswordPrompt extends AppComposite implements FormEvent.Listener {

	final private Text passwd1, passwd2;
	final private PasswordStrength strength;
	final private Label passwd1Hint, passwd2Hint;

	final private Color fadedTextColor;
	final private Color errorColor;
	final private Color colorGood;
	private int minimumLength = 1;

	public PasswordPrompt(AppComposite app) {
		super(app, PasswordPrompt.class.getSimpleName(), SWT.NONE);

		// These colors are created here and never disposed in this class.
		fadedTextColor = new Color(Display.getCurrent(), 77, 77, 77);
		errorColor = new Color(Display.getCurrent(), 244, 180, 1);
		colorGood = new Color(Display.getCurrent(), 82, 124, 13);

		GridFormBuilder childForm = new GridFormBuilder(this);
		childForm.layout().columns(2).margin(0, 0);
		childForm.addListeners(this);

		passwd1 = childForm.createPasswordInput();
		childForm.layout(passwd1).fill(true, false);
		strength = new PasswordStrength(childForm.getComposite());
		childForm.layout(strength).size(100, SWT.DEFAULT);
		passwd2 = childForm.createPasswordInput();
		childForm.layout(passwd2).fill(true, false);
		passwd2Hint = childForm.createLabel();
		passwd2Hint.setForeground(fadedTextColor);
		// The hint label starts empty.
		SWTUtil.setText(passwd2Hint, "");
		childForm.layout(passwd2Hint).size(100, SWT.DEFAULT);

		passwd1Hint = childForm.createLabel();
		passwd1Hint.setForeground(fadedTextColor);
		childForm.layout(passwd1Hint).span(2).fill(true, false).indent(8, 0);

		setPasswordStrength();
		layout(true, true);
	}

	public void clear() {
		SWTUtil.setText(passwd1, "");
		SWTUtil.setText(passwd2, "");
		SWTUtil.setText(passwd1Hint, "");
		SWTUtil.setText(passwd2Hint, "");

		setPasswordStrength();
		layout(true, true);
	}

	public void setFont(Font normal, Font small) {
		passwd1Hint.setFont(small);
		passwd2Hint.setFont(small);
	}

	/**
	 * Sets the maximum number of characters allowed in the first password field.
	 */
	public void setMaxChars(int max) {
		// The filter limits only the first field; the second field has no limit.
		new TextFilter(passwd1).setMaxChars(max);
	}

	/**
	 * Returns the valid password or null if invalid. For a password to be
	 * valid it must pass all tests:
	 * <ul>
	 * <li>The trimmed first password must match the trimmed second password</li>
	 * <li>The first password must be at least the minimum length</li>
	 * </ul>
	 */
	public String getPassword() {
		// Both values are trimmed before they are compared, so leading and trailing spaces are
		// neither checked for a match nor counted toward the minimum length.
		String p1 = passwd1.getText().trim();
		String p2 = passwd2.getText().trim();

		// Password must be long enough and the two user entered passwords must
		// match
		if (LangUtils.equals(p1, p2) && p1.length() >= minimumLength) return p1;

		return null;
	}

	/**
	 * Returns true if both password fields are empty.
	 */
	public boolean isEmpty() {
		String p1 = passwd1.getText().trim();
		String p2 = passwd2.getText().trim();
		return p1.length() == 0 && p2.length() == 0;
	}

	/**
	 * Updates the password strength UI
	 */
	private boolean setPasswordStrength() {
		boolean changed = strength.setPasswordStrength(passwd1.getText());

		if (changed) {
			String hintName = "hint." + strength.getPasswordStrength().toString();
			String hint = strength.getString(hintName);
			passwd1Hint.setText(hint);
			boolean passwordExists = LangUtils.hasValue(passwd1.getText());
			passwd1Hint.setVisible(passwordExists);
			// The hint text and its visibility change the preferred size, so the parent is laid
			// out again.
			getParent().layout(true, true);
		}
		return changed;
	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		boolean changed = false;
		if (event.getSource() == passwd1) {
			// Any edit to the first password clears the second one, so a match found earlier can
			// never remain showing after the first field changes.
			SWTUtil.setText(passwd2, "");
			changed = setPasswordStrength();
		}

		if (event.getSource() == passwd2 || event.getSource() == passwd1) {
			String p1 = passwd1.getText();
			String p2 = passwd2.getText();

			// No match verdict is shown until the second entry is at least as long as the first,
			// so the user is not told about a mismatch halfway through typing. The comparison here
			// uses the untrimmed text.
			if (LangUtils.hasValue(p1) && LangUtils.hasValue(p2) && p2.length() >= p1.length()) {
				if (LangUtils.equals(p1, p2)) {
					// A matching pair that is shorter than the minimum length is shown in red,
					// together with the minimum length that is required.
					if (p1.length() < minimumLength) {
						passwd2Hint.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
						passwd2Hint.setText(getString("repeat.tooShort", minimumLength));
					} else {
						passwd2Hint.setForeground(colorGood);
						passwd2Hint.setText(getString("repeat.match"));
					}
				} else {
					passwd2Hint.setForeground(errorColor);
					passwd2Hint.setText(getString("repeat.mismatch"));
				}
			} else {
				passwd2Hint.setForeground(fadedTextColor);
				passwd2Hint.setText(getString("repeat"));
			}
		}

		if (changed) {
			layoutParent();
		}
	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {
	}

	public void addModifyListener(ModifyListener l) {
		passwd1.addModifyListener(l);
		passwd2.addModifyListener(l);
	}

	public void removeModifyListener(ModifyListener l) {
		passwd1.removeModifyListener(l);
		passwd2.removeModifyListener(l);
	}

	@Override
	public void addKeyListener(KeyListener l) {
		passwd1.addKeyListener(l);
		passwd2.addKeyListener(l);
	}

	public void removeKeyListener(KeyListener l) {
		passwd1.removeKeyListener(l);
		passwd2.removeKeyListener(l);
	}

	public void addFocusListener(FocusListener l) {
		passwd1.addFocusListener(l);
		passwd2.addFocusListener(l);
	}

	public void removeFocusListener(FocusListener l) {
		passwd1.removeFocusListener(l);
		passwd2.removeFocusListener(l);
	}

	// ---------------------------------------------------------------------------------------------------------
	// Testing

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();
		new PasswordPrompt(app);
		app.getShell().setSize(400, 300);
		app.run();
	}

	public void setMinimumLength(int minimumLength) {
		this.minimumLength = minimumLength;
	}
}
