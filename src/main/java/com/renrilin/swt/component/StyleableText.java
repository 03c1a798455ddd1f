package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides an easy way to apply color and font styling to text. It also converts a subset of html into styling (bold,
 * italic, underline, strike and line breaks). You can apply styling with setText() - passing in a string with html
 * formatting.
 * 
 * To have the contents of your StyleableText grow based on its contents, set the layoutData appropriately. For example,
 * you probably want something like this:
 * 
 * <code>
 * 			GridData gridData = new GridData();
 * 			gridData.verticalAlignment = GridData.FILL;
 * 			gridData.grabExcessVerticalSpace = true;
 * 			gridData.horizontalAlignment = GridData.FILL;
 * 			gridData.grabExcessHorizontalSpace = true;
 * 
 * 			composite.setLayoutData(gridData);
 * </code>
 * 
 */
public class StyleableText extends StyledText {

    private boolean htmlFormatting = true;

    private static String BOLD_OPEN = "<b>";
    private static String BOLD_CLOSE = "</b>";
    private static String UNDERLINE_OPEN = "<u>";
    private static String UNDERLINE_CLOSE = "</u>";
    private static String ITALIC_OPEN = "<i>";
    private static String ITALIC_CLOSE = "</i>";
    private static String STRIKE_OPEN = "<strike>";
    private static String STRIKE_CLOSE = "</strike>";
    private static String LINE_BREAK = "<br>";

    /**
     * Creates a StyleableText in the given parent.
     * 
     * @param parent
     * @param font
     */
    public StyleableText(Composite parent, Font font) {
        // Wrapping and read only, so this acts as a styled label rather than an editor.
        super(parent, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL);
        
        setFont(font);
    }

    /**
     * Sets the text of the StyledText, passing it through the tag stripper and style adder first, if htmlFormatting is
     * turned on.
     * 
     */
    public void setText(String text) {
        // Strip and create styles
        if (htmlFormatting) {
            // The visible text is the stripped text; setStyles then maps style ranges onto it.
            // This needs both steps to agree on how long each character is.
            super.setText(stripTags(text));
            setStyles(text);
        } else {
            super.setText(text);
        }
        layout();
    }

    /**
     * Strips all tags out of the string.
     * 
     * @param styledText
     * @return
     */
    private String stripTags(String styledText) {
        // <br> becomes a newline. Any other tag made of letters, slashes and spaces is removed,
        // even one not styled.
        return styledText.replaceAll(LINE_BREAK, "\n").replaceAll("<[a-zA-Z/ ]*>", "");
    }

    /**
     * Parses string for html tags and sets the styleRanges in the StyledText
     * 
     * @param styledText
     */
    private void setStyles(String styledText) {
        // Initialize all styles to off
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        boolean strike = false;

        // We'll re-use this StyleRange during loop
        StyleRange currentStyleRange = new StyleRange(0, 0, null, null, SWT.NORMAL);

        // Parse through string and apply styles
        String textLowerCase = styledText.toLowerCase();

        int strippedIndex = 0;
        int styleStart = 0;
        boolean setStyle;

        // Tags are matched in lowercase, so <B> works too. strippedIndex tracks the position in
        // the stripped text. A close tag counts only if its style is open; otherwise it is skipped
        // like any other tag, as the stripped text drops it.
        for (int i = 0; i < textLowerCase.length(); i++) {
            setStyle = true;
            if (textLowerCase.substring(i).startsWith(BOLD_OPEN)) {
                bold = true;
                // The index moves to the tag's last character; the loop's i++ then steps past it.
                i += BOLD_OPEN.length() - 1;
            } else if (textLowerCase.substring(i).startsWith(BOLD_CLOSE) && bold) {
                i += BOLD_CLOSE.length() - 1;
                bold = false;
            } else if (textLowerCase.substring(i).startsWith(ITALIC_OPEN)) {
                italic = true;
                i += ITALIC_OPEN.length() - 1;
            } else if (textLowerCase.substring(i).startsWith(ITALIC_CLOSE) && italic) {
                i += ITALIC_CLOSE.length() - 1;
                italic = false;
            } else if (textLowerCase.substring(i).startsWith(UNDERLINE_OPEN)) {
                underline = true;
                i += UNDERLINE_OPEN.length() - 1;
            } else if (textLowerCase.substring(i).startsWith(UNDERLINE_CLOSE) && underline) {
                i += UNDERLINE_CLOSE.length() - 1;
                underline = false;
            } else if (textLowerCase.substring(i).startsWith(STRIKE_OPEN)) {
                strike = true;
                i += STRIKE_OPEN.length() - 1;
            } else if (textLowerCase.substring(i).startsWith(STRIKE_CLOSE) && strike) {
                i += STRIKE_CLOSE.length() - 1;
                strike = false;
            } else if (styledText.startsWith(LINE_BREAK, i)) {
                // A line break tag becomes a single newline in the stripped text.
                i += LINE_BREAK.length() - 1;
                strippedIndex++;
                setStyle = false;
            } else if (otherTagLength(styledText, i) > 0) {
                // Other tags are removed from the stripped text, so they take no space.
                i += otherTagLength(styledText, i) - 1;
                setStyle = false;
            } else {
                // If it isn't a tag, then increment the strippedIndex; a newline is one character too
                strippedIndex++;
                setStyle = false;
            }

            // If we did encounter a tag, then apply the style
            if (setStyle) {
                // At each tag, the range since the last tag gets the styles that were in effect
                // before this tag, and then a new range is built with the updated flags.
                currentStyleRange.start = styleStart;
                currentStyleRange.length = strippedIndex - styleStart;

                setStyleRange(currentStyleRange);

                // Reset the style
                currentStyleRange = createStyleRange(bold, italic, underline, strike);

                setStyle = false;

                // Start next style after the current style, plus the tag
                styleStart = strippedIndex;
            }
        }
    }

    /**
     * Returns the length of a tag removed by stripTags starting at index, or 0 if there is none.
     */
    private int otherTagLength(String text, int index) {
        Matcher matcher = Pattern.compile("<[a-zA-Z/ ]*>").matcher(text);
        matcher.region(index, text.length());
        return matcher.lookingAt() ? matcher.end() - index : 0;
    }

    /**
     * Creates a style range from the given properties
     * 
     * @param bold
     * @param italics
     * @param underline
     * @return
     */
    private StyleRange createStyleRange(boolean bold, boolean italics, boolean underline, boolean strike) {
        int fontStyle = SWT.NORMAL;
        // Bold and italic are combined as bit flags; underline and strike are separate fields on
        // StyleRange.
        if (bold && italics) {
            fontStyle = SWT.BOLD | SWT.ITALIC;
        } else if (bold) {
            fontStyle = SWT.BOLD;
        } else if (italics) {
            fontStyle = SWT.ITALIC;
        }

        StyleRange styleRange = new StyleRange(0, 0, null, null, fontStyle);
        styleRange.underline = underline;
        styleRange.strikeout = strike;

        return styleRange;
    }

    /**
     * @return the htmlFormatting
     */
    public boolean isHtmlFormatting() {
        return htmlFormatting;
    }

    /**
     * @param htmlFormatting
     *            the htmlFormatting to set. Turn off html formatting if you want to display html text as is, without
     *            applying the formatting.
     */
    public void setHtmlFormatting(boolean htmlFormatting) {
        // This affects only later setText calls; text already shown is not styled again.
        this.htmlFormatting = htmlFormatting;
    }

    public org.eclipse.swt.graphics.Point computeSize(int wHint, int hHint, boolean changed) {
        // The changed flag is always passed as true, so the size is always recomputed from the
        // current text.
        return super.computeSize(wHint, hHint, true);
    }

    /**
     * For testing
     * 
     * @param args
     */
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
        shell.setLayout(new GridLayout());
        shell.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

        StyleableText tc = new StyleableText(shell, new Font(display, "Arial", 10, SWT.NORMAL));
        tc.setBackground(new Color(Display.getCurrent(), 200, 0, 0));
        tc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tc.setForeground(new Color(Display.getCurrent(), 0, 0, 0));
        tc.setText("Press <b>the</b> \"start backup\" button to begin <b>backing up to <i>Crash Plan</i> Central</b>."
                + " Crash Plan Central is our secure <i>offsite server</i>, we're always available for you to back up to."
                + " Try us free for 30 days, if you like us, continue to use Crash Plan Central $1 a gig per month."
                + " Don't want <b>to try <u>Crash</b> Plan Central?</u> That's ok, you can <b>disable</b> it at any time.");

        Button button = new Button(shell, SWT.POP_UP);
        button.setText("Button");

        StyleableText tc2 = new StyleableText(shell, new Font(display, "Arial", 10, SWT.NORMAL));
        tc2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tc2.setForeground(new Color(Display.getCurrent(), 0, 0, 0));
        tc2.setText("Press the \"start backup\" button to begin <b>backing</b> up to Crash Plan Central. Crash Plan Central"
                + " is our secure offsite server, we're always available for you to back up to. Try us free for 30 days, if you like us,"
                + " continue to use Crash Plan Central $1 a gig per month. Don't want to try Crash Plan Central? That's ok, you can disable it"
                + " at any time.");

        shell.setSize(600, 500);
        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
    }
}
