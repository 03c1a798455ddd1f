package com.renrilin.utils;

/**
 * An HTML encoder class. Translates a given string into a new String where the characters contained in the original
 * have been encoded for use at an HTML page. <br />
 * It encodes the following characters as numeric character references: <br />
 * <br />
 * <table>
 * <tr>
 * <td>\n (10)</td>
 * <td>\r (13)</td>
 * <td>&quot; (34)</td>
 * <td>&amp; (38)</td>
 * <td>' (39)</td>
 * <td>+ (43)</td>
 * <td>&lt; (60)</td>
 * <td>&gt; (62)</td>
 * <td>\ (92)</td>
 * </tr>
 * </table>
 */
public class HTMLEncoder {

    /**
     * Returns a new String encoded for use at an html page.
     * 
     * @param toEncode The string to encode.
     * @return A new String that is encoded for HTML usage.
     */
    public static final String encode(String toEncode) {
        return encode(toEncode, false);
    }

    /**
     * Returns a new String encoded for use at an html page.
     * 
     * @param toEncode The string to encode.
     * @param replaceNewlines If true, newLines are encoded as &lt;br&gt; instead of &amp;#10;.
     * @return A new String that is encoded for HTML usage.
     */
    public static final String encode(String toEncode, boolean replaceNewlines) {
        // Null gives null here; Formatter.htmlEncode returns "" instead.
        if (toEncode == null) {
            return null;
        }

        StringBuffer enc = new StringBuffer(toEncode.length());
        char[] chars = toEncode.toCharArray();
        for (char c : chars) {
            // Each listed character becomes a decimal character reference; everything else is
            // copied unchanged.
            switch (c) {
                case '"':
                    enc.append("&#34;");
                    break;
                case '&':
                    enc.append("&#38;");
                    break;
                case '\'':
                    enc.append("&#39;");
                    break;
                case '+':
                    enc.append("&#43;");
                    break;
                case '<':
                    enc.append("&#60;");
                    break;
                case '>':
                    enc.append("&#62;");
                    break;
                case '\\':
                    enc.append("&#92;");
                    break;
                case '\r':
                    enc.append("&#13;");
                    break;
                case '\n':
                    // With replaceNewlines a newline becomes markup, so carriage returns are still
                    // encoded separately.
                    enc.append(replaceNewlines ? "<br>" : "&#10;");
                    break;
                default:
                    enc.append(c);
                    break;
            }
        }
        return enc.toString();
    }
}
