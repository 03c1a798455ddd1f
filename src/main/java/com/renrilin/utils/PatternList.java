/*
 * Holds compiled regexes keyed by their source text in insertion order, and tests strings or files
 * against them with whole-input matching. Patterns arrive from delimited text, single adds,
 * another list or a DeltaList. Each change discards the cached matcher array, which match rebuilds
 * lazily. Equality and hash use an MD5 checksum of the sorted pattern strings. Static helpers
 * build, detect and undo a case-insensitive literal path pattern form.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternList implements Serializable, Cloneable, IPatternList {
    static final long serialVersionUID = -4826794014954534742L;
    /**
     * escape wraps a literal as prefix, \Q literal \E, suffix. The prefix makes matching
     * case-insensitive and allows any leading text; the suffix accepts the end or a slash and
     * anything after it. So escaped "tmp" matches "a/TMP" and "a/tmp/x".
     */
    private static final String ESCAPE_PREFIX = "(?i).*";
    private static final String ESCAPE_SUFFIX = "($|/.*)";

    /**
     * Keyed by source text, so re-adding the same text replaces its compiled Pattern and keeps its
     * first position, without duplicating it.
     */
    private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();
    /**
     * A regex passed to String.split. By default it splits at comma, semicolon or space, so
     * patterns given through setPatterns cannot contain those characters.
     */
    private String delimiter = "[,; ]";
    /**
     * One reusable Matcher per pattern, in map order. null means stale, and it is null after Java
     * deserialization because the field is transient.
     */
    private transient Matcher[] matchers;

    public PatternList() {
    }

    public PatternList(String patternList) {
        setPatterns(patternList);
    }

    /**
     * The custom delimiter is assigned before the pattern text is split, so it applies to this
     * text and to later setPatterns calls.
     */
    public PatternList(String patternList, String delimiter) {
        this.delimiter = delimiter;
        setPatterns(patternList);
    }

    /**
     * The copy is made through Serializer.copy; any failure is rethrown wrapped in a
     * RuntimeException.
     */
    public Object clone() {
        try {
            return Serializer.copy(this);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PatternList.", e);
        }
    }

    public synchronized void clear() {
        patterns.clear();
        this.matchers = null;
    }

    /**
     * Adds to the existing patterns without clearing them. With the default delimiter, "a, b;;c"
     * splits into a, "", b, "", c, and only a, b and c are added. An invalid piece throws, and
     * earlier pieces stay added.
     */
    public synchronized void setPatterns(String patternList) {
        String[] patterns = patternList.split(delimiter);
        for (String element : patterns) {
            String pattern = element.trim();
            if (LangUtils.hasValue(pattern)) {
                addPattern(pattern);
            }
        }
    }

    /**
     * Get all the pattern strings.
     * 
     * @return all the pattern strings.
     */
    public synchronized List<String> getPatternStrings() {
        return new ArrayList<String>(patterns.keySet());
    }

    /**
     * Get all the patterns.
     * 
     * @return all the patterns.
     */
    public synchronized List<Pattern> getPatterns() {
        return new ArrayList<Pattern>(patterns.values());
    }

    /**
     * Add the plain pattern to this pattern list.
     * 
     * @param regex the plain pattern to add
     */
    public synchronized void addPattern(String regex) {
        // Pattern.compile throws PatternSyntaxException for an invalid regex, and the list is left
        // unchanged.
        addPattern(Pattern.compile(regex));
    }

    /**
     * Add the pattern to this pattern list.
     * 
     * @param pattern the pattern to add
     */
    private synchronized void addPattern(Pattern pattern) {
        patterns.put(pattern.pattern(), pattern);
        this.matchers = null;
    }

    /**
     * Add the patterns from the given pattern list to this pattern list.
     * 
     * @param another the pattern list to merge into this pattern list
     */
    public synchronized void addPatterns(IPatternList another) {
        // Reuses the other list's compiled Pattern objects; any text already present is replaced
        // in place.
        for (Pattern pattern : another.getPatterns()) {
            addPattern(pattern);
        }
    }

    /**
     * Remove the plain pattern from this pattern list.
     * 
     * @param regex the plain pattern to remove
     */
    public synchronized void removePattern(String regex) {
        patterns.remove(regex);
        // The cache is dropped even when the text was not present.
        this.matchers = null;
    }

    /**
     * Test for whether this pattern list contains the plain pattern.
     * 
     * @param pattern the plain pattern to check for
     */
    public synchronized boolean contains(String pattern) {
        return patterns.containsKey(pattern);
    }

    public synchronized int size() {
        return patterns.size();
    }

    public synchronized boolean match(String str) {
        // A null input never matches. matches() below requires the whole input to match, not a
        // substring.
        if (str == null) return false;
        if (!patterns.isEmpty()) {
            if (matchers == null) loadMatchers();
            Matcher[] m = matchers;
            for (Matcher element : m) {
                // reset rebinds the shared Matcher to the new input, which is why these matchers
                // are used only inside synchronized methods.
                if (element.reset(str).matches()) return true;
            }
        }
        return false;
    }

    /**
     * Each pattern is tried against the bare file name and then against the full path with
     * separators normalized by FileUtility.fixSeparators. For example, ".*\.log" matches the name
     * "a.log" whatever the directory.
     */
    public synchronized boolean match(File file) {
        if (!patterns.isEmpty()) {
            if (matchers == null) loadMatchers();
            String path = FileUtility.fixSeparators(file.getPath());
            String name = file.getName();
            Matcher[] m = matchers;
            for (Matcher matcher : m) {
                if (matcher.reset(name).matches() || matcher.reset(path).matches()) return true;
            }
        }
        return false;
    }

    /**
     * Called only from the synchronized match methods. Each Matcher is created with placeholder
     * input that reset replaces before use.
     */
    private void loadMatchers() {
        String dummy = "";
        matchers = new Matcher[patterns.size()];
        int i = 0;
        for (Pattern pattern : patterns.values()) {
            matchers[i] = pattern.matcher(dummy);
            i++;
        }
    }

    /**
     * additions hold every pattern of this list, not only the new ones, and removals hold the
     * patterns found only in other. Merging the result into other therefore leaves other with
     * exactly this list's patterns.
     */
    public synchronized DeltaList<String> buildDeltaList(IPatternList other) {
        DeltaList<String> ud = new DeltaList<String>();

        ud.getAdditions().addAll(this.getPatternStrings());

        for (String pattern : other.getPatternStrings()) {
            if (!contains(pattern)) {
                ud.getRemovals().add(pattern);
            }
        }
        return ud;
    }

    /**
     * Additions run before removals, so a string present in both lists ends up removed.
     */
    public synchronized void merge(DeltaList<String> deltas) {
        List<String> additions = deltas.getAdditions();
        List<String> removals = deltas.getRemovals();

        for (String addition : additions) {
            addPattern(addition);
        }
        for (String removal : removals) {
            removePattern(removal);
        }
    }

    public static String escape(String unescaped) {
        // A null or empty input is returned unchanged.
        if (!LangUtils.hasValue(unescaped)) return unescaped;
        return ESCAPE_PREFIX + "\\Q" + unescaped + "\\E" + ESCAPE_SUFFIX;
    }

    public static boolean isEscaped(String exclude) {
        if (!LangUtils.hasValue(exclude)) return false;
        // Checks only the prefix and suffix, not the \Q and \E markers.
        return exclude.startsWith(ESCAPE_PREFIX) && exclude.endsWith(ESCAPE_SUFFIX);
    }

    public static String unescape(String escaped) {
        // Inputs of 10 characters or fewer are returned as they are. For "(?i).*\Qtmp\E($|/.*)"
        // (20 characters), the substring is (8, 20 - 9), which gives "tmp". Without the suffix,
        // only the trailing two characters are cut.
        if (!LangUtils.hasValue(escaped) || escaped.length() <= ESCAPE_PREFIX.length() + 4) return escaped;
        boolean hasSuffix = escaped.endsWith(ESCAPE_SUFFIX);
        return escaped.substring(ESCAPE_PREFIX.length() + 2, escaped.length() - ((hasSuffix) ? ESCAPE_SUFFIX.length() + 2
            : 2));
    }

    public static String stripInvalidFilenameCharacters(String path, Os os) {
        if (!LangUtils.hasValue(path)) return path;
        String cleanPath = path;
        // Characters are filtered only for Windows; for any other Os the path is returned
        // unchanged.
        if (Os.Windows.equals(os)) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (FileUtility.isValidFilenameCharacter(c, os)) {
                    buf.append(c);
                }
            }
            cleanPath = buf.toString();
        }
        return cleanPath;
    }

    public String toString() {
        return "" + patterns.values();
    }

    public synchronized MD5Value getChecksum() {
        // Sorting makes the checksum independent of insertion order.
        Set<String> sorted = new TreeSet<String>(patterns.keySet());
        StringBuffer buffer = new StringBuffer();
        for (String s : sorted) {
            buffer.append(s);
        }

        return new MD5Value(MD5.generateChecksum(buffer.toString()));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Derived from the same checksum that equals compares, so equal lists hash alike.
        result = prime * result + getChecksum().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Any IPatternList whose checksum is equal counts as equal. The other side's own
        // getChecksum is used, so an OsPatternList's checksum includes its per-Os lists.
        if (obj instanceof IPatternList) {
            return getChecksum().equals(((IPatternList) obj).getChecksum());
        }
        return super.equals(obj);
    }
}
