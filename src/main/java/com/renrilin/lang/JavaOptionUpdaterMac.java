package com.renrilin.lang;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Special handling for Java's options found in a plist on Macintosh.
 */
public class JavaOptionUpdaterMac extends JavaOptionUpdater {

    private static final Logger log = LoggerFactory.getLogger(JavaOptionUpdaterMac.class);

    public JavaOptionUpdaterMac(final String path) {
        this("ProgramArguments", path);
    }

    /**
     * @param property Value in startup script, the name of the property which holds the Java options.
     * @param path The path to the script on disk.
     */
    public JavaOptionUpdaterMac(final String property, final String path) {
        super(property, path);
    }

    /**
     * Reduces the XML to the section from the property's key through the closing array tag.
     *
     * @param fileText
     * @param propertyName
     * @return Unparsed collection of strings.
     * @throws ParseException
     */
    @Override
    public String extractJavaOptions(final String fileText, final String propertyName) throws ParseException {
        // The search is case-sensitive and takes the first "<key>" followed by the name as a
        // prefix, so ProgramArgumentsX would also match.
        final int startIndex = fileText.indexOf("<key>" + propertyName);
        if (startIndex < 0) {
            log.warn("Unable to find property in file, missing property; propertyName={}, \nFILE:\n{}\n\n",
                propertyName, fileText);
            throw new ParseException("Unable to find property in file, missing property; propertyName=" + propertyName,
                0);
        }
        final String fileTextEnd = fileText.substring(startIndex);
        // The end is found only after the key, so the first "</array>" that follows closes the
        // section.
        int endIndex = fileTextEnd.indexOf("</array>");
        if (endIndex < 0) {
            log.warn("Unable to find property in file, missing </array>; propertyName={}, \nFILE:\n{}\n\n",
                propertyName, fileText);
            throw new ParseException("Unable to find property in file, missing </array>; propertyName=" + propertyName,
                0);
        }
        // The closing tag is kept in the slice, so writeString replaces the key through its array
        // in one step.
        endIndex += "</array>".length();
        return fileTextEnd.substring(0, endIndex);
    }

    @Override
    List<String> toList(final String text) {
        final List<String> arguments = new ArrayList<>();
        // The match is greedy and does not cross line ends, so each argument needs its own line,
        // or two on one line become one argument.
        final Pattern pattern = Pattern.compile("(?i)\\Q<string>\\E(.*)\\Q</string>\\E");
        final Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            final String arg = matcher.group(1);
            log.debug("Found argument; arg=", arg);
            arguments.add(arg);
        }
        return arguments;
    }

    @Override
    String fromList(final List<String> list) {
        // The key name is always ProgramArguments, whatever property was given, and it is followed
        // by a tab with no line break.
        final StringBuilder sb = new StringBuilder("<key>ProgramArguments</key>");
        sb.append("\t<array>\n");
        for (final String arg : list) {
            sb.append("\t<string>").append(arg).append("</string>\n");
        }
        sb.append("\t</array>\n");
        return sb.toString();
    }

}
