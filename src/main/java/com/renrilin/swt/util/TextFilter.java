package com.renrilin.swt.util;

import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A class that provides simple white-space and numbers-only filtering to Text widgets.
 * Sample usage, which sets a 3-digit numbers-only filter to the Text widget.
 * <pre><code>
 * TextFilter tf = new TextFilter(text);
 * tf.setMaxNum(999);
 * </code></pre>
 */
public class TextFilter implements VerifyListener {

	private Text text;
	private int maxChars;
	private String lengthIgnorePattern;
	private String filter;
	private int minNum;
	private int maxNum;
	private boolean toUpper;
	private boolean toLower;
	private boolean ignoreTab;

	public TextFilter() {
	}

	public TextFilter(Text text) {
		setText(text);
	}

	public void setText(Text text) {
		this.text = text;
		// Removing first keeps repeated setText calls from registering this listener twice on the
		// same widget.
		this.text.removeVerifyListener(this);
		this.text.addVerifyListener(this);
	}

	public TextFilter setFilter(String filter) {
		this.filter = filter;
		return this;
	}

	public String getFilter() {
		return filter;
	}

	public TextFilter setMaxNum(int max) {
		this.maxNum = max;
		return this;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public TextFilter setMinNum(int min) {
		this.minNum = min;
		return this;
	}

	public int getMinNum() {
		return minNum;
	}

	public TextFilter setMaxChars(int maxChars) {
		this.maxChars = maxChars;
		return this;
	}

	public int getMaxChars() {
		return maxChars;
	}

	public TextFilter setLengthIgnorePattern(String lengthIgnorePattern) {
		this.lengthIgnorePattern = lengthIgnorePattern;
		return this;
	}

	public String getLengthIgnorePattern() {
		return lengthIgnorePattern;
	}

	public TextFilter setToLower(boolean toLower) {
		this.toLower = toLower;
		return this;
	}

	public boolean isToLower() {
		return toLower;
	}

	public TextFilter setToUpper(boolean toUpper) {
		this.toUpper = toUpper;
		return this;
	}

	public boolean isToUpper() {
		return toUpper;
	}

	public void setIgnoreTab(boolean ignore) {
		ignoreTab = ignore;
	}

	@Override
	public void verifyText(VerifyEvent event) {
		// Only the no-arg constructor leaves text unset; verification is then skipped.
		if (text == null) {
			assert false;
			return;
		}

		// We're interested in modifiers like shift(131072) but ignore any key combos like ctrl-a, ctrl-v.
		if (event.stateMask != 0 && event.stateMask != 131072) {
			return;
		}

		String finalText = mergeText(text.getText(), event);
		// Matches of this regex are stripped before counting, so e.g. separators do not count
		// against maxChars.
		if (lengthIgnorePattern != null) {
			finalText = finalText.replaceAll(lengthIgnorePattern, "");
		}

		if (maxChars > 0 && finalText.length() > maxChars) {
			event.doit = false;
		} else if (filter != null && LangUtils.hasValue(event.text) && !event.text.matches(filter)) {
			event.doit = false;
		} else if (ignoreTab && LangUtils.equals(event.text, "\t")) {
			event.doit = false;
		} else if (minNum > 0 || maxNum > 0) {
			if (maxNum > 0) {
				try {
					// An empty result is allowed so the field can be cleared; any non-integer text
					// is vetoed.
					if (!"".equals(finalText)) {
						int newNum = Integer.parseInt(finalText);
						if (newNum > maxNum) {
							event.doit = false;
						}
					}
				} catch (NumberFormatException nfe) {
					event.doit = false;
				}
			}

			if (minNum > 0) {
				try {
					if (!"".equals(finalText)) {
						int newNum = Integer.parseInt(finalText);
						// A positive value below the minimum is kept while appending digits could
						// still bring it into range.
						if (newNum <= 0 || (newNum < minNum && maxNum > 0 && newNum > maxNum / 10)) {
							event.doit = false;
						}
					}
				} catch (NumberFormatException nfe) {
					event.doit = false;
				}
			}

		}

		if (event.doit) {
			// toLower wins when both case flags are set.
			if (toLower || toUpper) {
				if (toLower) {
					event.text = event.text.toLowerCase();
				} else if (toUpper) {
					event.text = event.text.toUpperCase();
				}
			}
		}

	}

	/**
	 * Retrieve the contents that would be in the widget if the given event were applied.
	 * 
	 * @param currText The current text in the widget.
	 * @param event The VerifyEvent to be applied.
	 * @return The text in the widget if the given event was applied.
	 */
	public static String mergeText(String currText, VerifyEvent event) {
		// appending at the end of the current text
		int start = event.start;
		int end = event.end;
		String newText = event.text;
		// Fast path for typing at the end; otherwise the replaced range start..end is cut and the
		// new text inserted there.
		if (start == end && end == currText.length()) {
			return currText + newText;
		}

		// remove the modified area and add the modification text back in.
		String firstPart = currText.substring(0, start);
		String secondPart = currText.substring(end);
		return (firstPart + newText + secondPart);
	}

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display, SWT.CLOSE | SWT.RESIZE);
		shell.setLayout(new GridLayout());
		Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		TextFilter tf = new TextFilter(text);
		tf.setMaxNum(999);
		shell.setSize(700, 600);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
