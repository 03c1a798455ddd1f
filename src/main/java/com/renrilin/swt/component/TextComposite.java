/*
 * Shows text marked up with a small set of HTML tags by laying it out in an SWT TextLayout and
 * placing a real Link widget wherever an anchor appears. setText first removes the tags with
 * stripTags. Each anchor becomes one placeholder character and each <br> a newline. setStyles then
 * walks the original markup while counting the characters that survive, so its style ranges and
 * link offsets index the stripped text. The paint listener draws the layout and moves each Link
 * onto its placeholder, and the resize listener re-wraps the text. Each HTML setText builds a new
 * layout through createTextLayout, which first disposes the previous layout and its links.
 */
package com.renrilin.swt.component;

import com.renrilin.event.IListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * A label that renders a subset of HTML. The HTML it changes is a predefined subset: <b>, <i>, <u>, <strike>, <a>,
 * <br>
 * 
 */
public class TextComposite extends AppComposite {

	/**
	 * Groups the listener type and the event that report a click on one of the embedded links.
	 */
	public static interface Event {
		public interface Listener {
			public void handleEvent(TextComponentLinkClickEvent e);
		}

		/**
		 * The href is filled from the SWT Link selection event's text, which names the clicked
		 * anchor.
		 */
		public static class TextComponentLinkClickEvent extends com.renrilin.event.Event {

			private static final long serialVersionUID = -4625745836446891866L;
			private final String href;

			public TextComponentLinkClickEvent(Object source, String anHref) {
				super(source);
				href = anHref;
			}

			public String getHref() {
				return href;
			}
		};
	}

	/**
	 * Null leaves the layout's default descent; a value is applied only when createTextLayout
	 * builds a layout, so it shows from the next HTML setText.
	 */
	private Integer textDecent = null;
	private TextLayout textLayout;
	/**
	 * Read only by createTextStyle, so a new colour shows from the next HTML setText.
	 */
	private Color foreground;

	private boolean htmlFormatting = true;

	/**
	 * A font that is not given falls back to the composite's own font, so for example bold text
	 * without a bold font is drawn plain.
	 */
	private final Font font;
	private final Font boldFont;
	private final Font italicFont;
	private final Font boldItalicFont;

	/**
	 * Links owned by the current layout; each one's data is the Integer offset of its placeholder
	 * in the stripped text.
	 */
	private final List<Link> links = new ArrayList<Link>();

	// HTML substitutions
	private static String BOLD_OPEN = "<b>";
	private static String BOLD_CLOSE = "</b>";

	private static String UNDERLINE_OPEN = "<u>";
	private static String UNDERLINE_CLOSE = "</u>";

	private static String ITALIC_OPEN = "<i>";
	private static String ITALIC_CLOSE = "</i>";

	private static String STRIKE_OPEN = "<strike>";
	private static String STRIKE_CLOSE = "</strike>";

	/**
	 * Has no closing '>' so that an anchor may carry attributes; all tags are matched against
	 * lower-cased text, so case does not matter.
	 */
	private static String LINK_OPEN = "<a";
	private static String LINK_CLOSE = "</a>";

	/**
	 * Also used as a regular expression by replaceAll; it has no metacharacters, so it matches
	 * literally.
	 */
	private static String LINE_BREAK = "<br>";

	public TextComposite(AppComposite parent) {
		this(parent, null, null, null, null);
	}

	public TextComposite(AppComposite parent, Font aFont, Font aBoldFont, Font anItalicFont,
						Font aBoldItalicFont) {
		super(parent, parent.getId(), SWT.NONE);

		font = aFont != null ? aFont : getFont();
		boldFont = aBoldFont != null ? aBoldFont : getFont();
		italicFont = anItalicFont != null ? anItalicFont : getFont();
		boldItalicFont = aBoldItalicFont != null ? aBoldItalicFont : getFont();

		// The layout must exist before the paint and resize listeners below can run.
		createTextLayout();
		// paint the layout and position the link widgets over their placeholders
		addListener(SWT.Paint, new Listener() {
			@Override
			public void handleEvent(final org.eclipse.swt.widgets.Event event) {
				// Pixel nudge added to every link's y position, chosen per platform.
				int verticalAdjustment = 6;

				if (SystemProperties.isOs(Os.Macintosh))
					verticalAdjustment = 3;
				else if (SystemProperties.isOs(Os.Linux)) verticalAdjustment = 4;

				textLayout.draw(event.gc, 0, 0);

				for (final Link link : links) {
					final int linkOffset = (Integer) link.getData();
					final int lineIndex = textLayout.getLineIndex(linkOffset);
					final FontMetrics lineMetrics = textLayout.getLineMetrics(lineIndex);
					// Gives the leading edge of the placeholder character, where the link's left
					// side goes.
					final Point point = textLayout.getLocation(linkOffset, false);
					final GlyphMetrics glyphMetrics = getLinkMetrics(linkOffset);
					// The glyph ascent is the link's height, so a line ascent of 14 with a link 18
					// high gives 14-18 = -4, plus 6 = 2 pixels below the line top.
					if (glyphMetrics != null) {
						link.setLocation(point.x, point.y + (lineMetrics.getAscent() - glyphMetrics.ascent)
										+ verticalAdjustment);
					}
					else {
						// Used when the offset carries no metrics; 10 stands in for the glyph
						// ascent.
						link.setLocation(point.x, point.y + (lineMetrics.getAscent() - 10) + verticalAdjustment);
					}
				}
			}
		});

		this.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(final org.eclipse.swt.widgets.Event event) {
				setWidth();
			}
		});
	}

	/**
	 * Frees the old layout and its links so that each rebuild starts with no stale styles or
	 * widgets.
	 */
	private void createTextLayout() {
		if (textLayout != null && !textLayout.isDisposed()) {
			textLayout.dispose();

			// cleanup links created by an earlier textLayout
			while (!links.isEmpty()) {
				// Removes from the front until the list is empty, disposing each Link.
				final Link link = links.remove(0);
				link.dispose();
			}
		}
		textLayout = new TextLayout(getDisplay());
		textLayout.setFont(font);
		if (textDecent != null) {
			textLayout.setDescent(textDecent);
		}
	}

	private GlyphMetrics getLinkMetrics(int linkOffset) {
		TextStyle style = textLayout.getStyle(linkOffset);
		return style != null ? style.metrics : null;
	}

	private void setWidth() {
		// Before the first layout pass the size is 0, which gives a wrap width of 20.
		int x = getSize().x;
		// don't go below 20; this tells the textLayout
		// that we want it to fit at least a character or two
		textLayout.setWidth(x < 20 ? 20 : x);
	}

	public void setText(String text) {
		// Offsets computed by setStyles refer to the stripped text, so that text must be set
		// first.
		if (htmlFormatting) {
			createTextLayout();
			textLayout.setText(stripTags(text));
			setStyles(text);
		}
		else {
			textLayout.setText(text);
		}
		// Wraps to the current width, then redraws so that the paint listener repositions the
		// links.
		setWidth();
		redraw();
	}

	public void setForeground(Color fore) {
		foreground = fore;
	}

	/**
	 * This function strips tags that look likes links and any other left over HTML. Use this in a pre-processing step.
	 * 
	 * @param styledText The text to strip html tags from
	 * @return stripped text
	 */

	private String stripTags(String styledText) {
		// An anchor with no '<' between its open tag and </a> shrinks to one character; an anchor
		// that contains another tag is not matched here.
		String removedLinks = styledText.replaceAll("<a[^<]*</a>", "\uFFFC");
		removedLinks = removedLinks.replaceAll(LINE_BREAK, "\n");
		// Removes only tags made of letters, slashes and spaces, so tags with digits or with
		// attributes such as '=' stay as visible text.
		removedLinks = removedLinks.replaceAll("<[a-zA-Z/ ]*>", "");
		return removedLinks;
	}

	/**
	 * Each formatting tag ends the current run [styleStart, strippedIndex-1] and starts a new
	 * style from the open flags.
	 */
	private void setStyles(String styledText) {

		boolean bold = false;
		boolean italic = false;
		boolean underline = false;
		boolean strike = false;

		styledText = styledText.replaceAll(LINE_BREAK, "\n");

		TextStyle currentStyle = createTextStyle(false, false, false, false);

		// The lower-cased copy is the same length as styledText, so index i serves both, and link
		// text keeps its original case.
		final String textLowerCase = styledText.toLowerCase().replaceAll(LINE_BREAK, " ");
		// Counts characters that stripTags keeps, so it is always the layout offset of the next
		// visible character.
		int strippedIndex = 0;
		int styleStart = 0;
		for (int i = 0; i < textLowerCase.length(); i++) {
			boolean setStyle = true;
			if (textLowerCase.substring(i).startsWith(BOLD_OPEN)) {
				bold = true;
				// Subtracts one because the loop's i++ steps past the tag's last character.
				i += BOLD_OPEN.length() - 1;
			}
			else if (textLowerCase.substring(i).startsWith(BOLD_CLOSE) && bold) {
				// Reached only while bold is open; a stray </b> takes the generic tag branch and
				// leaves the run unbroken.
				i += BOLD_CLOSE.length() - 1;
				bold = false;
			}
			else if (textLowerCase.substring(i).startsWith(ITALIC_OPEN)) {
				italic = true;
				i += ITALIC_OPEN.length() - 1;
			}
			else if (textLowerCase.substring(i).startsWith(ITALIC_CLOSE) && italic) {
				i += ITALIC_CLOSE.length() - 1;
				italic = false;
			}
			else if (textLowerCase.substring(i).startsWith(UNDERLINE_OPEN)) {
				underline = true;
				i += UNDERLINE_OPEN.length() - 1;
			}
			else if (textLowerCase.substring(i).startsWith(UNDERLINE_CLOSE) && underline) {
				i += UNDERLINE_CLOSE.length() - 1;
				underline = false;
			}
			else if (textLowerCase.substring(i).startsWith(STRIKE_OPEN)) {
				strike = true;
				i += STRIKE_OPEN.length() - 1;
			}
			else if (textLowerCase.substring(i).startsWith(STRIKE_CLOSE) && strike) {
				i += STRIKE_CLOSE.length() - 1;
				strike = false;
			}
			else if (textLowerCase.substring(i).startsWith(LINK_OPEN) && textLowerCase.indexOf(LINK_CLOSE, i) >= 0
					&& textLowerCase.indexOf(LINK_CLOSE, i) == textLowerCase.indexOf('<', i + 1)) {
				// Only a link that stripTags replaced, closed before any other tag, is taken here;
				// any other "<a" goes to the branches below, as stripTags leaves it.
				// Closes the style run that ends just before the link's placeholder character.
				textLayout.setStyle(currentStyle, styleStart, strippedIndex - 1);

				// Measured from i, so adding i gives the absolute position of </a>.
				final int endOfLink = textLowerCase.substring(i).indexOf(LINK_CLOSE);
				// Passes the whole anchor markup, <a ...> through </a>, so that the Link shows the
				// anchor text as a link.
				final String linkText = styledText.substring(i, i + endOfLink + LINK_CLOSE.length());
				final Link link = new Link(this, SWT.DOUBLE_BUFFERED);
				link.setFont(font);
				SWTUtil.setText(link, linkText);
				link.pack();
				// Widens the packed link by one pixel.
				link.setSize(link.getSize().x + 1, link.getSize().y);

				link.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(final org.eclipse.swt.widgets.Event event) {
						sendEvent(new Event.TextComponentLinkClickEvent(link, event.text));
					}
				});

				Rectangle bounds = link.getBounds();
				TextStyle linkStyle = new TextStyle(null, null, null);
				// Ascent equal to the link's height, no descent and the link's width make the
				// placeholder character reserve the widget's box in the flow.
				linkStyle.metrics = new GlyphMetrics(bounds.height, 0, bounds.width);
				linkStyle.rise = -3;

				textLayout.setStyle(linkStyle, strippedIndex, strippedIndex);

				// Read back by the paint listener to place the widget.
				link.setData(new Integer(strippedIndex));
				links.add(link);

				// strip out the characters that belong
				// to the link
				strippedIndex += 1;
				// The placeholder takes exactly one stripped character, matching stripTags.
				styleStart = strippedIndex;
				i += endOfLink + LINK_CLOSE.length() - 1;
			}
			else if (textLowerCase.indexOf('>', i) > i
					&& textLowerCase.substring(i, textLowerCase.indexOf('>', i) + 1).matches("<[a-zA-Z/ ]*>")) {
				// Any other tag, such as a close tag whose style is not open, is removed by stripTags
				setStyle = false;
				// Skips the tag without counting it, as stripTags drops it; the loop's i++ then
				// moves past '>'.
				i = textLowerCase.indexOf('>', i);
			}
			else {
				setStyle = false;
				strippedIndex++;
			}

			// For "a<b>bc</b>": at <b> the plain run is [0,0], at </b> the bold run is [1,2], and
			// the final run [3,2] is empty.
			if (setStyle) {
				textLayout.setStyle(currentStyle, styleStart, strippedIndex - 1);
				currentStyle = createTextStyle(bold, italic, underline, strike);
				setStyle = false;
				styleStart = strippedIndex;
			}
		}
		// Styles the run after the last tag, up to the end of the text.
		textLayout.setStyle(currentStyle, styleStart, strippedIndex - 1);
	}

	/**
	 * Bold and italic select the font, while underline and strikeout are set on their own.
	 */
	private TextStyle createTextStyle(boolean bold, boolean italics, boolean underline, boolean strike) {
		Font styleFont = null;
		if (bold && italics) {
			styleFont = boldItalicFont;
		}
		else if (bold) {
			styleFont = boldFont;
		}
		else if (italics) {
			styleFont = italicFont;
		}
		else {
			styleFont = font;
		}

		TextStyle style = new TextStyle(styleFont, foreground, null);
		style.underline = underline;
		style.strikeout = strike;

		return style;
	}

	/**
	 * The height is the layout's height at its current wrap width unless hHint is given; the width
	 * is returned as hinted.
	 */
	public Point computeSize(final int wHint, final int hHint, final boolean changed) {
		final int textLayoutHeight = textLayout.getBounds().height;
		final int height = hHint == SWT.DEFAULT ? textLayoutHeight : hHint;
		return new Point(wHint, height);
	}

	public boolean isHtmlFormatting() {
		return htmlFormatting;
	}

	/**
	 * Takes effect on the next setText.
	 */
	public void setHtmlFormatting(boolean boolFormat) {
		htmlFormatting = boolFormat;
	}

	/**
	 * Registers for link click events sent by this composite.
	 */
	public void addListener(IListener l) {
		addListener(l, Event.TextComponentLinkClickEvent.class);
	}

	// /CLOVER:OFF
	public static void main(String[] args) {
		final AppComposite app = AppComposite.createApp();
		final TextComposite tc = new TextComposite(app);
		tc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Sample text with nested and overlapping tags, a link with an href and one without.
		tc.setText("Press <b>the</b> \"start backup\" button to begin <b>backing up to <i>Crash Plan</i> Central</b>. "
						+ "Crash Plan Central is our secure <i>offsite server</i>, we're always <a href=\"user:sampleuser\">available</a> for you to back up to. "
						+ "Try us free for 30 days, if you like us, continue to use Crash Plan Central $1 a gig per month. "
						+ "Don't want <b>to try <u>Crash</b> Plan Central?</u> That's ok, you can <b>disable</b> it at any time. "
						+ "<a>test link</a> is here.");
		final Button b = new Button(app, SWT.NONE);
		b.setText("Test");

		app.getShell().setSize(400, 300);
		app.run();
	}

	// /CLOVER:ON

	/**
	 * @param textDecent The textDecent to set.
	 */
	public void setTextDecent(Integer textDecent) {
		// Used when the next layout is created, that is on the next HTML setText.
		this.textDecent = textDecent;
	}

	/**
	 * @return Returns the textDecent.
	 */
	public Integer getTextDecent() {
		return textDecent;
	}

}
