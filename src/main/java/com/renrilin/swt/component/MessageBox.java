/*
 * Dialog that lays out an optional message, an optional confirmation checkbox and a row of OK,
 * OK/Cancel or Yes/No buttons in one grid, then records which button closed it. The setters must
 * be called before createControls runs, because it reads message, confirm, buttonStyle and
 * defaultButton only there. Each button stores its ButtonId in result and closes the dialog. If no
 * button is pressed, result keeps the value last given to setDefaultButton. When a confirmation
 * text is set, OK and YES stay disabled until its checkbox is checked.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that shows a title, a short message, an optional confirmation
 * checkbox and a row of buttons.
 * <p>
 * The following button styles are supported:
 * <ul>
 * <li>OK</li>
 * <li>OK, CANCEL</li>
 * <li>YES, NO</li>
 * <li>NONE</li>
 * </ul>
 */
public class MessageBox extends Dialog {

	public enum ButtonStyle {
		OK,
		OKCANCEL,
		YESNO,
		NONE;
	}

	public enum ButtonId {
		OK,
		CANCEL,
		YES,
		NO;
	}

	private String message;
	private String confirm;
	private ButtonStyle buttonStyle = ButtonStyle.OK;
	/**
	 * result starts as OK, so a dialog whose default button was never set reports OK when it
	 * closes without a button press.
	 */
	private ButtonId result = ButtonId.OK;
	private ButtonId defaultButton = null;
	/**
	 * Maps each created ButtonId to its widget so handleConfirmChecked can find OK and YES;
	 * customButtonNames holds the captions callers set to override the defaults.
	 */
	private Map<ButtonId, Button> buttons = new HashMap<ButtonId, Button>();
	private Map<ButtonId, String> customButtonNames = new HashMap<ButtonId, String>();
	private Button confirmCheckbox;

	public MessageBox(Shell parent) {
		super(parent);
	}

	@Override
	public Point getDefaultSize() {
		return new Point(500, -1);
	}

	/**
	 * Set the phrase to be used as the title of dialog.
	 */
	public MessageBox setTitle(String title) {
		setText(title);
		return this;
	}

	/**
	 * Set the phrase to be used as the short message of the dialog.
	 */
	public MessageBox setMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * If provided, this is the text of a checkbox that must be checked before the OK or YES button is enabled.
	 */
	public MessageBox setConfirm(String verify) {
		confirm = verify;
		return this;
	}

	public ButtonStyle getButtonStyle() {
		return buttonStyle;
	}

	public MessageBox setButtonStyle(ButtonStyle buttonStyle) {
		this.buttonStyle = buttonStyle;
		// A null style is stored as NONE. A default button is chosen only if none was set yet: OK
		// for OK, CANCEL for OKCANCEL, NO for YESNO, and none for NONE. This means an earlier
		// setDefaultButton call survives a later style change.
		if (this.buttonStyle == null) this.buttonStyle = ButtonStyle.NONE;
		if (defaultButton == null) {
			if (ButtonStyle.OK.equals(this.buttonStyle)) {
				setDefaultButton(ButtonId.OK);
			} else if (ButtonStyle.OKCANCEL.equals(this.buttonStyle)) {
				setDefaultButton(ButtonId.CANCEL);
			} else if (ButtonStyle.YESNO.equals(this.buttonStyle)) {
				setDefaultButton(ButtonId.NO);
			}
		}

		return this;
	}

	public ButtonId getDefaultButton() {
		return defaultButton;
	}

	public void setDefaultButton(ButtonId defaultButton) {
		this.defaultButton = defaultButton;
		// Also resets result, so the chosen button is what getResult reports if the dialog closes
		// without a press; passing null makes that result null.
		this.result = this.defaultButton;
	}

	@Override
	public void createControls(AppComposite app) {
		final MessageBox self = this;

		GridFormBuilder form = new GridFormBuilder(app);
		// The grid has one column more than there are buttons. For YESNO, COLS is 3: the message
		// and checkbox span all three columns, an empty filling cell takes the first, and the two
		// buttons take the other two.
		final int COLS = getButtonCount(buttonStyle) + 1;
		form.layout().columns(COLS).margin(20, 20, 20, 10).spacing(8);

		// /////////////////////////////////////////////////
		// MESSAGE
		if (LangUtils.hasValue(message)) {
			Label msg = form.createLabel();
			msg.setText(message);
			form.layout(msg).span(COLS).fill(true, true);
		}

		if (LangUtils.hasValue(confirm)) {
			confirmCheckbox = form.createCheckbox();
			confirmCheckbox.setText(confirm);
			form.layout(confirmCheckbox).span(COLS).fill(true, false).indentY(10);

			confirmCheckbox.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					self.handleConfirmChecked();
				}
			});
		}

		// /////////////////////////////////////////////////
		// SKIP
		Label skip = form.skip();
		form.layout(skip).fill(true, false);

		// /////////////////////////////////////////////////
		// BUTTONS
		List<ButtonId> buttons = getButtons();
		for (final ButtonId id : buttons) {
			Button b = form.createButton(getButtonName(id));
			b.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					self.result = id;
					self.close();
				}
			});

			if (id.equals(defaultButton)) {
				// The button becomes the shell's default button, which SWT activates when Return
				// is pressed.
				this.getShell().setDefaultButton(b);
			}

			this.buttons.put(id, b);
		}

		// Runs once after the buttons exist so that OK or YES starts disabled while the checkbox
		// is unchecked. Without a checkbox it returns at once.
		handleConfirmChecked();

		form.layout(true, true);
	}

	private void handleConfirmChecked() {

		if (confirmCheckbox == null) return; // No confirm checkbox means we don't care if the OK button is active or not

		Button btn = buttons.get(ButtonId.OK);
		if (btn != null) btn.setEnabled(confirmCheckbox.getSelection());

		btn = buttons.get(ButtonId.YES);
		if (btn != null) btn.setEnabled(confirmCheckbox.getSelection());
	}

	/*
	 * Figure out what button was pressed. If the dialog was closed without pressing a button, the default button is returned.
	 */
	public ButtonId getResult() {
		return result;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Helpers

	private List<ButtonId> getButtons() {
		List<ButtonId> buttons = new ArrayList<ButtonId>();
		if (ButtonStyle.OK.equals(buttonStyle)) {
			buttons.add(ButtonId.OK);
		} else if (ButtonStyle.OKCANCEL.equals(buttonStyle)) {
			// OKCANCEL and YESNO put the affirmative button first on Windows and last on other
			// systems. NONE yields an empty list.
			if (SystemProperties.getOs().equals(Os.Windows)) {
				buttons.add(ButtonId.OK);
				buttons.add(ButtonId.CANCEL);
			} else {
				// reordered for non-Windows button order
				buttons.add(ButtonId.CANCEL);
				buttons.add(ButtonId.OK);
			}
		} else if (ButtonStyle.YESNO.equals(buttonStyle)) {
			if (SystemProperties.getOs().equals(Os.Windows)) {
				buttons.add(ButtonId.YES);
				buttons.add(ButtonId.NO);
			} else {
				// reordered for non-Windows button order
				buttons.add(ButtonId.NO);
				buttons.add(ButtonId.YES);
			}
		}
		return buttons;
	}

	private int getButtonCount(ButtonStyle style) {
		// Kept in step with getButtons: it returns 1 for OK, 2 for OKCANCEL or YESNO, and 0
		// otherwise, including NONE and null.
		if (ButtonStyle.OK.equals(style)) {
			return 1;
		} else if (ButtonStyle.OKCANCEL.equals(style) || ButtonStyle.YESNO.equals(style)) {
			return 2;
		}
		return 0;
	}

	public MessageBox setButtonName(ButtonId id, String name) {
		customButtonNames.put(id, name);
		return this;
	}

	private String getButtonName(ButtonId id) {

		// A non-empty custom name wins. Otherwise a fixed string per id is handed to createButton
		// unchanged, with the cancel string as the fallback for any other id.
		String name = customButtonNames.get(id);
		if (LangUtils.hasValue(name)) return name;

		if (ButtonId.OK.equals(id)) {
			return "button.ok";
		} else if (ButtonId.YES.equals(id)) {
			return "button.yes";
		} else if (ButtonId.NO.equals(id)) {
			return "button.no";
		} else {
			return "button.cancel";
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// Testing

	public static void main(String[] args) {
		// Manual demo: clicking the button opens a YESNO box, then writes the name of getResult
		// into the label; the result is NO if no button is pressed, since YESNO picks NO as the
		// default.
		final AppComposite app = AppComposite.createApp();

		Button b = new Button(app, SWT.BORDER);
		final Label l = new Label(app, SWT.NONE);
		b.setText("Show MessageBox");
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox mb = new MessageBox(app.getShell());
				mb.setTitle("Title").setMessage("Removing this friend will permanently delete ALL your backup files on ALL of their computers. This decision is final and permanent.").setButtonStyle(ButtonStyle.YESNO);

				mb.open();
				ButtonId id = mb.getResult();
				l.setText(id.name());

				app.layout(true, true);
			}
		});

		app.getShell().setSize(400, 300);
		app.run();
	}
}
