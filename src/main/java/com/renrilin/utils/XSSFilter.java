package com.renrilin.utils;

import java.util.regex.Pattern;

/**
 * Class for filtering friendly text to transport over the wire, but preventing XSS
 *
 * Expect that even innocuous html text such as script tags might also be removed
 * which would be non-friendly. Hence the term friendly text, no html or code.
 *
 */
public class XSSFilter {

    /**
     * Only static methods are used, so instances are not created.
     */
    private XSSFilter() {}

    /**
     * Removes the shortest span from an opening angle bracket (raw, entity or %3C) to the nearest
     * closing one, case-sensitive and within a single line.
     */
    private static final Pattern xssFilter = Pattern.compile("((\\%3C)|&lt;|\\<).*?((\\%3E)|&gt;|\\>)");

    /**
     * Primary filter for friendly text.
     * Interprets any html text (single, matched, unfinished) as injection attack and removes entire element
     * between angle brackets. Also removes certain characters that are not allowed in friendly text. Also, substitutes
     * apostrophe with a unicode value so that it doesn't mess up JavaScript.
     *
     * @param s - Must be friendly text...no html or code.
     * @return filtered text or null if s is null
     */
    public static String text(String s) {

        // Brackets and quotes are stripped before apostrophes are swapped, so the swap sees only
        // surviving text.
        String filteredText = primaryFilter(s);
        if (filteredText != null) {
            filteredText = substituteApostrophe(filteredText);
        }
        return filteredText;
    }
    
    /**
     * Primary filter for friendly text in emails.
     * Interprets any html text (single, matched, unfinished) as injection attack and removes entire element
     * between angle brackets.
     *
     * @param email - friendly text...no html or code.
     * @return filtered email or null if email is null
     */
    public static String email(String email) {
    	// Unlike text, apostrophes are kept, since they can appear in addresses.
    	return primaryFilter(email);
    }
    
    /**
     * Filters anyText to remove injection attack vectors and certain characters not allowed in friendly text.
     *
     * @param anyText - Must be friendly text.  See text(String) javadoc
     *
     * @return filtered anyText
     */
    private static String primaryFilter(String anyText) {
    	if (anyText == null) {
    		return null;
    	}
    	
    	// The regex runs before fix so a whole bracketed element is dropped; any unmatched bracket
    	// is then removed character by character.
    	String filteredText = xssFilter.matcher(anyText).replaceAll("");
        filteredText = fix(filteredText);

        return filteredText;
    }

    /**
     * removes any double quote and angle bracket characters
     *
     * @param toEncode
     * @return
     */
    private static final String fix(String toEncode) {
        StringBuffer enc = new StringBuffer(toEncode.length());
        for (char ch : toEncode.toCharArray()) {
            switch (ch) {
                case '>':
                case '<':
                case '"':
                    break;
                default:
                    enc.append(ch);
            }
        }
        return enc.toString();
    }


    /**
     * This substitutes apostrophes from straight quotes into closing quote values. We really don't allow single quotes, but they are common
     * in names and contractions. The difference is this applies a unicode value for the closing single quote.
     *
     * @param toEncode
     * @return
     */
    private static final String substituteApostrophe(String toEncode) {
        StringBuffer enc = new StringBuffer(toEncode.length());
        for (char ch : toEncode.toCharArray()) {
            switch (ch) {
                case '\'':
                    // U+2019 is the right single quotation mark, so straight apostrophes no longer
                    // appear in the result.
                    enc.append('\u2019');
                    break;
                default:
                    enc.append(ch);
            }
        }
        return enc.toString();
    }

}
