package com.renrilin.swt.util;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Useful SWT utilities
 * 
 */
public abstract class SWTUtil {

	private static final Logger log = LoggerFactory.getLogger(SWTUtil.class);

	/**
	 * Direction to trim text.
	 */
	public enum TextTrim {
		NONE, LEFT, MIDDLE, RIGHT
	};

	/**
	 * A verify listener that will allow the read only text box state to be
	 * modified (like foreground text color) but the verify to veto any actual
	 * modification.
	 */
	public static final VerifyListener READONLY_VERIFY_LISTENER = new VerifyListener() {
		public void verifyText(VerifyEvent e) {
			// Every text modification is vetoed, whatever modifier keys are held, while non-text
			// state changes still apply.
			e.doit = false;
		}
	};

	/**
	 * Gets the Text box control text trimmed and only non-null if there is a
	 * value.
	 * 
	 * @param control
	 * @return trimmed and non-null control text
	 */
	public static String getText(Text control) {
		if (control == null) {
			return null;
		}
		String text = control.getText();
		// Both null and empty return null, so callers see one "no value" result instead of an
		// empty string.
		if (!LangUtils.hasValue(text)) {
			return null;
		}
		text = text.trim();
		// Whitespace-only text trims to empty and is reported as null too.
		if (!LangUtils.hasValue(text)) {
			return null;
		}
		return text;
	}

	/**
	 * Gets the Text box control text trimmed and only non-null if there is a
	 * value. Also converts to lower case.
	 * 
	 * @param control
	 * @return trimmed and non-null control text
	 */
	public static String getTextToLower(Text control) {
		String text = getText(control);
		return text != null ? text.toLowerCase() : null;
	}

	/**
	 * Sets the text of a label, text, link or button control, flagging the
	 * control to ignore events while doing so.
	 * 
	 * @param control
	 * @param o
	 * @param maxLength
	 * @return true if the text changed
	 */
	public static boolean setText(Control control, Object o, int maxLength) {

		if (control == null) {
			return false;
		}

		boolean changed = false;
		try {
			// Listeners can check this flag to skip the modify events our own setText raises; the
			// finally block always clears it, even if a setter throws.
			control.setData("IGNORE_EVENTS", new Boolean(true));
			String shortText = "";
			String longText = o != null ? o.toString() : "";
			// Without a positive maxLength or with an empty value, shortText stays empty and the
			// tooltip is left as it was.
			if (LangUtils.hasValue(longText) && maxLength > 0) {
				shortText = Formatter.rightTrim(longText, maxLength);
				// The full text goes into the tooltip only when trimming actually shortened it;
				// otherwise any older tooltip is cleared.
				if (!LangUtils.equals(longText, shortText)) {
					String current = control.getToolTipText();
					// Skips resetting an identical tooltip so the control is not updated
					// needlessly.
					if (!longText.equals(current)) {
						control.setToolTipText(longText);
					}
				} else {
					control.setToolTipText(null);
				}
			}
			// Only Label, Text, Link and Button are written; any other control type leaves the
			// text alone and the method returns false.
			if (control instanceof Label) {
				String current = ((Label) control).getText();
				if (!shortText.equals(current)) {
					((Label) control).setText(shortText);
					changed |= true;
				}
			} else if (control instanceof Text) {
				String current = ((Text) control).getText();
				if (!shortText.equals(current)) {
					((Text) control).setText(shortText);
					changed |= true;
				}
			} else if (control instanceof Link) {
				String current = ((Link) control).getText();
				if (!shortText.equals(current)) {
					((Link) control).setText(shortText);
					changed |= true;
				}
			} else if (control instanceof Button) {
				String current = ((Button) control).getText();
				if (!shortText.equals(current)) {
					((Button) control).setText(shortText);
					changed |= true;
				}
			}
		} finally {
			control.setData("IGNORE_EVENTS", null);
		}
		return changed;
	}

	/**
	 * Forwards to {@link #setText(Control, Object, int)}
	 * 
	 * @param control
	 * @param o
	 */
	public static boolean setText(Control control, Object o) {
		// Integer.MAX_VALUE never shortens, so the tooltip is cleared for any non-empty value.
		return setText(control, o, Integer.MAX_VALUE);
	}

	/**
	 * Forwards to {@link #getInt(Text, int)} with defaultValue of 0
	 * 
	 * @param control
	 * @return
	 */
	public static int getInt(Text control) {
		return getInt(control, 0);
	}

	/**
	 * Attempts to convert the text in the control into an integer
	 * 
	 * @param control
	 *            the control holding the text
	 * @param defaultValue
	 *            what to use if conversion fails/no text on control
	 * @return
	 */
	public static int getInt(Text control, int defaultValue) {
		int value = defaultValue;
		// Unlike getText(Text), a null control is not checked here and throws.
		String text = control.getText();
		if (LangUtils.hasValue(text)) {
			try {
				// The raw text is parsed untrimmed, so " 5" falls back to defaultValue with a
				// logged warning.
				value = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				DebugException de = new DebugException("Unable to parse Integer for " + text);
				log.warn(de.getMessage(), de);
			}
		}
		return value;
	}

	/**
	 * Set the visibility of a control taking into account things like GridData
	 * with exclude table.
	 * 
	 * @param composite
	 */
	public static void setVisible(Control composite, boolean visible) {
		if (composite == null) {
			return;
		}
		// Hiding alone still reserves layout space; setting exclude makes the parent layout skip
		// the control after its next layout pass.
		Object layout = composite.getLayoutData();
		if (layout != null) {
			// manually manage the layout exclusion if it exists,
			// since setVisible(false) doesn't hide the control from
			// parent layouts.
			if (layout instanceof GridData) {
				((GridData) layout).exclude = !visible;
			} else if (layout instanceof RowData) {
				((RowData) layout).exclude = !visible;
			} else if (layout instanceof VerticalSortData || layout instanceof String) {
				// fine, we do nothing and just call setVisible
			} else {
				// Unknown layout data is only logged; the control is still shown or hidden below.
				DebugRuntimeException e = new DebugRuntimeException("Unable to exclude control, unknown layout data. " + layout.getClass().getSimpleName());
				log.warn(e.getMessage(), e);
			}
		}
		composite.setVisible(visible);
	}

	/**
	 * Return true if the control is visible false if the control is disposed or
	 * null.
	 * 
	 * @param control
	 * @return
	 */
	public static boolean isVisible(Control control) {
		// Checking disposal first avoids the SWT exception isVisible throws on a disposed widget.
		return control != null && !control.isDisposed() ? control.isVisible() : false;
	}

	/**
	 * Converts to a calendar.
	 * 
	 * @param control
	 * @return
	 */
	public static Calendar getDateTime(DateTime control) {
		// Starts from the current time, so the millisecond field keeps the current instant's
		// value.
		Calendar cal = Calendar.getInstance();
		// SWT DateTime months are 0-based like Calendar.MONTH, so no offset is needed.
		cal.set(Calendar.MONTH, control.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, control.getDay());
		cal.set(Calendar.YEAR, control.getYear());
		cal.set(Calendar.HOUR_OF_DAY, control.getHours());
		cal.set(Calendar.MINUTE, control.getMinutes());
		cal.set(Calendar.SECOND, control.getSeconds());
		return cal;
	}

	/***
	 * Sets the control's date and time from the calendar, setting the year,
	 * month and day together, then the time.
	 * 
	 * @param control
	 * @param cal
	 */
	public static void setDateTime(DateTime control, Calendar cal) {
		if (control == null) {
			return;
		}
		// Year, month and day are set in one call so a day that is invalid in the currently
		// shown month is not rejected.
		control.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		control.setHours(cal.get(Calendar.HOUR_OF_DAY));
		control.setMinutes(cal.get(Calendar.MINUTE));
		control.setSeconds(cal.get(Calendar.SECOND));
	}


	/**
	 * Converts an SWT color into a HTML color string.
	 * 
	 * @param color
	 * @return
	 */
	public static String asHtmlColor(Color color) {
		// Each channel is two lowercase hex digits with no leading '#', e.g. (255, 128, 0) gives
		// "ff8000".
		return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Trim the text to fit with width.
	 * 
	 * @param gc
	 * @param text
	 * @param width
	 * @param trim
	 * @return
	 */
	public static String trim(GC gc, String text, int width, TextTrim trim) {
		if (trim.equals(TextTrim.NONE)) {
			return text;
		}
		// Text that fits, or fits exactly (diff 0 is not below 0 but extent is not above width),
		// comes back unchanged.
		int diff = gc.textExtent(text).x - width;
		if (diff < 0) {
			return text;
		}
		// width of average char, replace with estimated char count
		int charWidth = gc.textExtent("W").x;
		// Estimates the kept count from the width of "W"; e.g. overflow 50 px with "W" 10 px on 40
		// chars starts at 35.
		int chars = text.length() - (diff / charWidth);
		// we don't trim past 1 char
		chars = chars < 1 ? 1 : chars;
		String trimmedText = text;
		// Narrows one char per pass, re-measuring each time, until it fits or only one char would
		// remain.
		for (int extent = gc.textExtent(trimmedText).x; extent > width && chars > 1; extent = gc.textExtent(trimmedText).x, chars--) {
			if (trim.equals(TextTrim.LEFT)) {
				trimmedText = trimLeft(text, chars);
			} else if (trim.equals(TextTrim.MIDDLE)) {
				trimmedText = trimMiddle(text, chars);
			} else if (trim.equals(TextTrim.RIGHT)) {
				trimmedText = trimRight(text, chars);
			}
		}
		return trimmedText;
	}

	/**
	 * Gets the width this control would need to display this text string
	 * 
	 * @param text
	 * @param control
	 */
	public static int getWidth(String text, Drawable control) {
		// Every GC created here is disposed in finally, since a GC holds a native resource.
		GC gc = new GC(control);
		try {
			return gc.textExtent(text).x;
		} finally {
			if (!gc.isDisposed()) {
				gc.dispose();
			}
		}
	}


	/**
	 * Same as getWidth, but for height
	 * 
	 * @param text
	 * @param control
	 * @return
	 */
	public static int getTextHeight(String text, Drawable control) {
		GC gc = new GC(control);
		try {
			// DRAW_DELIMITER counts line breaks, so multi-line text reports its full height.
			return gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).y;
		} finally {
			if (!gc.isDisposed()) {
				gc.dispose();
			}
		}
	}

	/***
	 * Same as above, but with a Drawable "control" instead of a GC.
	 * 
	 * @param control
	 * @param text
	 * @param width
	 * @param trim
	 * @return
	 */
	public static String trim(Drawable control, String text, int width, TextTrim trim) {
		GC gc = new GC(control);

		try {
			return trim(gc, text, width, trim);
		} finally {
			if (!gc.isDisposed()) {
				gc.dispose();
			}
		}

	}

	public static String link(String text) {
		return "<a>" + text + "</a>";
	}

	public static String unlink(String text) {
		// replaceAll takes a regex; these tags contain no special characters so they match
		// literally.
		return text.replaceAll("<a>", "").replaceAll("</a>", "");
	}

	/**
	 * Trims the left side of the string so we're left with only len chars,
	 * including the ellipsis. For example if passed trimLeft("abcdefghij", 7)
	 * we return: ...ghij; if passed trimLeft("abcdefghij", 10) we return
	 * abcdefghij. A len or string length of 6 or less returns the string
	 * unchanged.
	 * 
	 * @param str
	 * @param len
	 * @return
	 */
	public static String trimLeft(String str, int len) {
		if (!LangUtils.hasValue(str)) {
			return "";
		}

		try {
			// don't chop up strings smaller than 6
			if (len <= 6) {
				return str;
			}
			if (str.length() <= 6) {
				return str;
			}
			if (str.length() <= len) {
				return str;
			}

			// Three characters are reserved for the ellipsis, e.g. len 7 keeps the last 4.
			int keep = Math.max(len - 3, 1);
			String result = "..." + str.substring(str.length() - keep);
			assert (result.length() == 4 || result.length() == len) : result + " != " + len;
			return result;
		} catch (Throwable t) {
			log.warn("Unable to trimLeft", str, t);
			return str;
		}

	}

	/**
	 * @see #trimLeft(String, int)
	 * 
	 *      Here we trim the middle part of the string for example if passed
	 *      abcdefghij 10 we would return abcdefghij if passed abcdefghij 9 we
	 *      return abc...hij if passed abcdefghij 8 we return abc...ij if
	 *      passed abcdefghij 7 we return ab...ij
	 * 
	 * @param str
	 * @param len
	 * @return
	 */
	public static String trimMiddle(String str, int len) {
		if (!LangUtils.hasValue(str)) {
			return "";
		}

		try {
			// don't chop up strings smaller than 6
			if (len <= 6) {
				return str;
			}
			if (str.length() <= 6) {
				return str;
			}
			if (str.length() <= len) {
				return str;
			}
			// Strings of 7 to 9 chars are too short to split and are trimmed on the right instead.
			if (str.length() <= 9 || str.length() <= len) {
				return trimRight(str, len);
			}
			// even split on left and right
			int keep = (len - 3) / 2;
			int remainder = (len - 3) % keep;
			String result = str.substring(0, keep + remainder) + "..." + str.substring(str.length() - keep);
			assert (result.length() == 4 || result.length() <= len) : result + " > " + len;

			return result;
		} catch (Throwable t) {
			log.warn("Unable to trimMiddle", str, t);
			return str;
		}
	}

	public static String trimRight(String str, int len) {
		if (!LangUtils.hasValue(str)) {
			return "";
		}

		try {
			// don't chop up strings smaller than 6
			if (len <= 6) {
				return str;
			}
			if (str.length() <= 6) {
				return str;
			}
			if (str.length() <= len) {
				return str;
			}

			// e.g. len 8 on "abcdefghij" keeps 5 and gives "abcde...".
			int keep = Math.max(len - 3, 1);
			String result = str.substring(0, keep) + "...";
			assert (result.length() == 1 || result.length() == len);
			return result;
		} catch (Throwable t) {
			log.warn("Unable to trimRight", str, t);
			return str;
		}
	}

	public static GC enableAntialiasForText(GC gc) {
        // Compares the whole default locale, so a locale with a country such as ja_JP does not
        // match these constants.
        if (Locale.JAPANESE.equals(Locale.getDefault()) || Locale.CHINESE.equals(Locale.getDefault()) || Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault())) {
            // Japanese and Chinese locales keep the platform default antialiasing.
            gc.setAntialias(SWT.DEFAULT);
            gc.setTextAntialias(SWT.DEFAULT);
        } else {
            gc.setAntialias(SWT.ON);
            gc.setTextAntialias(SWT.ON);
        }

        return gc;
	}
}
