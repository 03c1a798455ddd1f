/*
 * A registration-key input made of four text fields of up to 4 characters each, separated by "-"
 * labels in a seven-column sub-form. Pasting a whole valid key into the first field spreads it
 * across all four, and focusing the first field while every field is empty pulls a valid key from
 * the clipboard. This class listens to its own form, so filling a field moves focus to the next
 * one. The traverse flag turns that auto-advance off while setKey fills the fields. getKey joins
 * the four fields in lowercase.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * A text component that allows setting a registration key. 4 separate textboxes.
 * Does some basic validation. For
 * full validation, see: CPValidation.isValidRegistrationKey();
 * <p>
 * In order to listen for changes to the key, use:
 * addListeners(FormEvent.Listener...)
 * 
 */
public class KeyText extends AppComposite implements FormEvent.Listener {

	/**
	 * Width hint passed to each of the four text inputs.
	 */
	private static final int WIDTH = 45;
	private final GridFormBuilder form = new CPGridFormBuilder(this);
	/**
	 * Seven columns hold the four fields and the three separator labels between them.
	 */
	private final GridFormBuilder editForm = form.createForm(7);
	private final Text one;
	private final Text two;
	private final Text three;
	private final Text four;
	/**
	 * False only during setKey, so the ModifyEvents it causes do not move focus.
	 */
	private boolean traverse = true;

	public KeyText(AppComposite parent) {
		super(parent, parent.getId(), SWT.NONE);
		form.layout().compact();

		final KeyText self = this;

		// Edit Group
		editForm.layout().compact();

		one = createTextInput(editForm);
		one.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent event) {
				// Input typed with any modifier state is left to normal handling.
				if (event.stateMask != 0) {
					return;
				}

				// Filter out '-' and whitespace, and check if key is valid
				String text = scrub(event.text);

				// A valid scrubbed key is split into 4-character groups, with the remainder after
				// position 12 going to the fourth field.
				if (CPValidation.isValidRegistrationKey(text)) {
					// Copy whole enchilada into the text fields
					SWTUtil.setText(one, text.substring(0, 4));
					SWTUtil.setText(two, text.substring(4, 8));
					SWTUtil.setText(three, text.substring(8, 12));
					SWTUtil.setText(four, text.substring(12));

					// Move to last field
					four.traverse(SWT.TRAVERSE_TAB_NEXT);
					// Cancels inserting the raw text into the first field, since every field has
					// already been set.
					event.doit = false;

					// Sent by hand so that listeners learn of the key set above.
					editForm.sendModifyEvent(self);
				}
			}
		});

		one.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// Nada
			}

			@Override
			public void focusGained(FocusEvent e) {
				// Only when none of the text components has been filled
				String k = getKey();
				// Any content in any field blocks the clipboard fill, so typed text is never
				// overwritten.
				if (LangUtils.hasValue(k)) {
					return;
				}

				/*
				 * Pass in clipboard contents; will fill each of the fields. Won't overwrite.
				 * Must pass in contents as a string
				 */
				Clipboard clipboard = new Clipboard(getDisplay());
				String contents = (String) clipboard.getContents(TextTransfer.getInstance());
				// SWT Clipboard holds native resources, so it is disposed straight after one read.
				clipboard.dispose();
				contents = scrub(contents);
				if (CPValidation.isValidRegistrationKey(contents)) {
					setKey(contents);
					one.selectAll();
					editForm.sendModifyEvent(self);
				}
			}
		});

		one.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Nothing
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Character codes 127 (Delete) and 8 (Backspace).
				if (e.character == 127 || e.character == 8) {
					String text = one.getSelectionText();
					// If the first field is fully selected and the whole key is valid, deleting
					// also clears the other three fields, so the key is removed at once.
					if (LangUtils.length(text) == 4) {
						String k = getKey();
						if (CPValidation.isValidRegistrationKey(k)) {
							SWTUtil.setText(two, "");
							SWTUtil.setText(three, "");
							SWTUtil.setText(four, "");
						}
					}
				}
			}
		});

		one.addTraverseListener(new TraverseListener() {

			@Override
			public void keyTraversed(TraverseEvent e) {
				switch (e.detail) {
				case SWT.TRAVERSE_TAB_NEXT:
					String text = one.getSelectionText();
					if (LangUtils.length(text) == 4) {
						String k = getKey();
						if (CPValidation.isValidRegistrationKey(k)) {
							// Tab from a fully selected first field of a valid key moves on from
							// the fourth field instead of stepping into the second.
							four.traverse(SWT.TRAVERSE_TAB_NEXT);
							e.doit = false;
						}
					}
				}
			}
		});

		editForm.createLabel("!-");

		this.two = createTextInput(editForm);

		editForm.createLabel("!-");

		this.three = createTextInput(editForm);

		editForm.createLabel("!-");

		this.four = createTextInput(editForm);

		// Listeners
		editForm.addListeners(this);
	}

	public void addListeners(FormEvent.Listener... listeners) {
		editForm.addListeners(listeners);
	}

	public String getKey() {
		StringBuilder key = new StringBuilder(16);
		key.append(one.getText());
		key.append(two.getText());
		key.append(three.getText());
		key.append(four.getText());
		// Fields show uppercase input, but the returned key is lowercase.
		return key.toString().toLowerCase();
	}

	public void setKey(String key) {
		traverse = false;
		try {
			key = scrub(key);

			// An empty value, or this exact sixteen-character value, clears all four fields.
			if (!LangUtils.hasValue(key) || "0000000000000000".equals(key)) {
				SWTUtil.setText(one, "");
				SWTUtil.setText(two, "");
				SWTUtil.setText(three, "");
				SWTUtil.setText(four, "");
				return;
			}

			// A non-empty key that fails validation leaves the fields as they were.
			if (!CPValidation.isValidRegistrationKey(key)) {
				// Do nothing at this point, we likely are getting passed a
				// clip board text value.
				return;
			}

			SWTUtil.setText(one, key.substring(0, 4));
			SWTUtil.setText(two, key.substring(4, 8));
			SWTUtil.setText(three, key.substring(8, 12));
			SWTUtil.setText(four, key.substring(12));
		} finally {
			// Restores auto-advance on every exit, including both early returns.
			traverse = true;
		}
	}

	/**
	 * Return string with surrounding white space and '-' removed.
	 */
	private String scrub(String key) {
		if (LangUtils.hasValue(key)) {
			// Removes every '-', not just the outer ones, and then trims the ends: " abcd-efgh "
			// becomes "abcdefgh".
			return key.replaceAll("[\\-]", "").trim();
		}
		return key;
	}

	private Text createTextInput(GridFormBuilder frm) {
		Text t = frm.createTextInput(WIDTH);

		// Constrain input
		TextFilter filter = new TextFilter(t);
		// Each field takes at most 4 letters or digits, converted to uppercase, and Tab is ignored
		// as input.
		filter.setMaxChars(4);
		filter.setFilter("[a-zA-Z0-9]*");
		filter.setToUpper(true);
		filter.setIgnoreTab(true);
		return t;
	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		// Nada
	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		// Only field edits made outside setKey move the focus.
		if (event.getSource() instanceof Text && this.traverse) {
			Text t = (Text) event.getSource();
			// The fourth field is excluded so that completing it does not move focus out of the
			// key.
			if (LangUtils.length(t.getText()) == 4 && t != four) {
				t.traverse(SWT.TRAVERSE_TAB_NEXT);
			}
		}
	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {
		// Nada
	}

}
