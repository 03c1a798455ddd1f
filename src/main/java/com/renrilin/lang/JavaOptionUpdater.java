package com.renrilin.lang;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads and updates Java's options for a program called from startup file.
 */
public class JavaOptionUpdater {

    private static final Logger log = LoggerFactory.getLogger(JavaOptionUpdater.class);

    /**
     * In Megabytes.
     */
    public static final int MEMORY_MAX_HEAP_SIZE_DEFAULT = 1024;

    /**
     * Input is lowercased first, so "2048M", "2048mb" and "2048MB" all give 2048; "2g" gives null.
     */
    private static final Pattern MEMORY_SIZE = Pattern.compile("^([0-9]+)[mM][bB]?$");

    public static interface Option {

        public static final String MEMORY_HEAP_MAX = "-Xmx";

    }

    private boolean loaded;

    private final String propertyName;

    private String originalFileText;

    private String originalArguments;

    private final List<String> currentArguments = new ArrayList<String>();

    private String path;

    /**
     * @param propertyName Value in startup script, the name of the property which holds the Java options.
     * @param path The path to the script on disk.
     */
    public JavaOptionUpdater(final String propertyName, final String path) {
        this.propertyName = propertyName;
        this.path = path;
        this.loaded = false;
    }

    /**
     * Parses a memory size such as 1024m and returns 1024.
     *
     * @param value
     * @return Value as an integer or null if it was not found or could not be parsed.
     */
    public static Integer getMemorySize(final String value) {
        if (!LangUtils.hasValue(value)) {
            return null;
        }
        try {
            final Matcher matcher = MEMORY_SIZE.matcher(value.toLowerCase());
            if (!matcher.find()) {
                return null;
            }
            final String grp = matcher.group(1);
            // Digits beyond the int range throw NumberFormatException, which is caught below and
            // turned into null.
            return new Integer(grp);
        } catch (Throwable e) {
            log.warn("Unable to determine java memory size from " + value, e);
        }
        return null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads the file into memory as a string.
     *
     * @throws FileNotFoundException When file cannot be found
     */
    public void loadFile() throws FileNotFoundException, ParseException {
        log.debug("Load file from class path", path);
        try {
            final String readTextFile = FileUtility.readTextFile(path);
            loadString(readTextFile);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void loadResource() throws FileNotFoundException, ParseException {
        log.debug("Load file from class path", path);
        BufferedReader reader = null;
        try {
            final InputStream is = getClass().getClassLoader().getResourceAsStream(path);
            if (is == null) {
                throw new FileNotFoundException();
            }
            final StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(is));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line).append("\n");
            }
            loadString(builder.toString());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtil.close(reader);
        }
    }

    public void loadString(final String fileText) throws ParseException {
        originalFileText = fileText;
        originalArguments = extractJavaOptions(fileText, propertyName);
        final List<String> list = toList(originalArguments);
        // The list from toList may be fixed-size, so its items are copied into the mutable list
        // instead of kept.
        currentArguments.clear();
        currentArguments.addAll(list);
        loaded = true;
    }

    /**
     * Finds and returns the given argument (-X, -D) in the list.
     *
     * @param name of option such as -Xmx or -Dname=
     * @return Value of the option.
     */
    public String getOption(String name) {
        log.trace("Finding option '{}' in options '{}'", name, currentArguments);
        name = fixName(name);
        String value = null;
        for (final String arg : currentArguments) {

            // A -D option matches only with "=" after the name, so "-Dfoo" does not match
            // "-Dfoobar=1"; other options match by prefix, so "-Xm" would match "-Xmx512m".
            if (arg.startsWith("-D")) {

                if (!arg.startsWith(name + "=")) {
                    continue;
                }
                value = arg.substring(name.length() + 1);
            } else {
                if (!arg.startsWith(name)) {
                    continue;
                }
                // For "-Xmx" against "-Xmx1024m" this yields "1024m".
                value = arg.substring(name.length());
            }
            break;
        }
        if (value != null) {
            log.debug("Found '{}' as '{}' in options '{}'", name, value, currentArguments);
        } else {
            log.debug("Option not found '{}'", name, currentArguments);
        }
        return value;
    }

    /**
     * Tells whether the given argument (-X, -D) is in the list.
     *
     * @param name of option such as -Xmx or -Dname=
     */
    public boolean isOption(final String name) {
        return getOption(name) != null;
    }

    /**
     * Sets the given argument (-X, -D) in the list.
     *
     * @param name Include the -D/-X
     * @param value The value to set; null or empty sets the option with no value.
     */
    public void setOption(String name, String value) {
        log.trace("Setting '{}' to '{}' in options '{}'", name, value, currentArguments);
        name = fixName(name);
        if (LangUtils.hasValue(value)) {
            value = value.trim();
            // Arguments are later joined and split on single spaces, so a value with a space would
            // turn into two arguments.
            if (value.contains(" ")) {
                throw new DebugRuntimeException("Unable to set option, value with spaces isn't supported.");
            }
        } else {
            value = "";
        }

        int index = 0;
        String arg = null;
        String newArg = null;
        for (final Iterator iter = currentArguments.iterator(); iter.hasNext();) {
            arg = (String)iter.next();
            // indexOf returns the first equal item, so with duplicates the replacement goes at the
            // first copy's position.
            index = currentArguments.indexOf(arg);
            if (arg.startsWith("-D")) {

                if (!arg.startsWith(name + "=")) {
                    continue;
                }
                iter.remove();

                newArg = name + "=" + value;
            } else {
                if (!arg.startsWith(name)) {
                    continue;
                }
                iter.remove();
                newArg = name + value;
            }
            break;
        }
        if (newArg != null) {
            // Re-inserting at the old index keeps an existing option in its original place.
            currentArguments.add(index, newArg);
            log.trace("Replaced '{}' with '{}' in options '{}'", arg, newArg, currentArguments);
        } else {
            // A new option with no match goes to the front; a -D option gets "=value" unless the
            // value already holds "=".
            if ((name.startsWith("-D")) && (value.indexOf('=') < 0)) {
                currentArguments.add(0, name + "=" + value);
            } else {
                currentArguments.add(0, name + value);
            }
        }
    }

    /**
     * Removes the given option. The '-' in front is optional.
     *
     * @param name
     */
    public void removeOption(final String name) {
        final String fixedName = fixName(name);
        log.info("Remove '{}' in options '{}'", fixedName, currentArguments);

        for (final Iterator iter = currentArguments.iterator(); iter.hasNext();) {
            final String arg = (String)iter.next();

            if (arg.startsWith("-D")) {

                // Only the first matching option is removed; later duplicates stay.
                if (arg.startsWith(fixedName + "=")) {
                    iter.remove();
                    log.debug("Removed '{}' in options '{}'", arg, currentArguments);
                    return;
                }
            } else {
                if (arg.startsWith(fixedName)) {
                    iter.remove();
                    log.debug("Removed '{}'in options '{}'", arg, currentArguments);
                    return;
                }
            }

        }
        log.debug("Unable to remove option, '{}' not found in options '{}'.", fixedName, currentArguments);
    }

    private String fixName(String name) {
        if (!LangUtils.hasValue(name)) {
            throw new DebugRuntimeException("No name specified.");
        }
        name = name.trim();
        if (!name.startsWith("-")) {
            name = "-" + name;
        }
        // Class path options are refused because they take a separate value argument that this
        // name-plus-value model cannot hold.
        if (name.equalsIgnoreCase("-cp") || name.equalsIgnoreCase("-classpath")) {
            throw new DebugRuntimeException("The cp and classpath options are not supported.");
        }
        return name;
    }

    /**
     * Returns the new formated file as a string.
     *
     * @return
     */
    public String writeString() {
        final String arguments = fromList(currentArguments);
        // Works by text replacement of the arguments as first loaded, so every copy of that text
        // in the file is replaced.
        return originalFileText.replace(originalArguments, arguments);
    }

    public void writeFile() {
        try {
            final String fileText = writeString();
            FileUtility.writeBytes(path, Utf8.getBytes(fileText));
        } catch (Throwable e) {
            log.warn("Unable to write Java options to disk", path, e);
            throw new RuntimeException("Unable to write Java options to disk; path=" + path, e);
        }
    }

    String extractJavaOptions(final String fileText, final String propertyName) throws ParseException {
        // Takes the text after the property's "=", dropping one surrounding quote on each side.
        final Pattern pattern = Pattern.compile("(?i).*\\Q" + propertyName + "\\E\\w*=\\w*\\\"{0,1}(.*)");
        final Matcher matcher = pattern.matcher(fileText);
        if (matcher.find()) {
            String line = matcher.group(1);
            // An empty match has no closing quote to drop.
            if (line.length() > 0 && line.charAt(line.length() - 1) == '"') {
                line = line.substring(0, line.length() - 1);
            }
            log.debug("Found line with property", propertyName, line);
            return line;
        }
        log.trace("Unable to find property in file, propertyName={}, \nFILE:\n{}\n\n", propertyName, fileText);
        throw new ParseException("Unable to find property in file, propertyName=" + propertyName, 0);
    }

    String fromList(final List<String> list) {
        return LangUtils.join(list, " ");
    }

    List<String> toList(final String text) {
        return Arrays.asList(LangUtils.split(text, ' '));
    }

    public String getOptions() {
        return LangUtils.join(currentArguments, " ");
    }
}
