package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Defines an implementation of a list of Patterns. A pattern list is basically a list of patterns.
 */

public interface IPatternList {

    /**
     * Overrides clone method of Object.
     * 
     * @return Pattern list.
     */
    Object clone();

    /**
     * Clears the list of patterns.
     */
    void clear();

    /**
     * Add patterns to the list, one pattern per line.
     * 
     * @param patterns
     */
    void setPatterns(String patterns);

    /**
     * Returns the patterns uncompiled in a list.
     * 
     * @return List of patterns uncompiled.
     */
    List<String> getPatternStrings();

    /**
     * @return Returns the patterns.
     */
    List<Pattern> getPatterns();

    /**
     * Add a pattern defined as a string to the list.
     * 
     * @param pattern
     */
    void addPattern(String pattern);

    /**
     * Add contents of one PatternList to this PatternList. This method takes care of duplicate entires. The
     * patternLists must be of the same type.
     * 
     * @param <code>patternList</code> The PatternList to include in this PatternList.
     */
    void addPatterns(IPatternList patternList);

    /**
     * Remove the pattern from the list.
     * 
     * @param pattern Pattern of escaped regular expressions, separated by a line break.
     */
    void removePattern(String pattern);

    /**
     * Does the PatternList contain the specified pattern?
     * 
     * @param pattern String representation of a regular expression.
     * @return True if the PatternList contains the specified pattern; false otherwise.
     */
    boolean contains(String pattern);

    /**
     * Number of Patterns in this PatternList.
     * 
     * @return Number of Patterns in this PatternList.
     */
    int size();

    /**
     * Match against the pattern list
     * 
     * @param str Compares the string against each pattern in the list.
     * @return True if any pattern in the list matches the given string.
     */
    boolean match(String str);

    /**
     * Match against the pattern list.
     * 
     * @param file Compares the <b>entire</b> absolute file path to determine whether it matches any of the patterns in
     *            this pattern list. If you need to match just the filename use
     *            <code>PatternList.match(file.getName())</code> instead.
     * @return True if any pattern in the list matches the specified file.
     */
    boolean match(File file);

    /**
     * Returns a checksum of this PatternList.
     * 
     * @return Returns a checksum of this PatternList. If this PatternList is emtpy returns an "emtpy" MD5Value.
     */
    MD5Value getChecksum();

    /**
     * Builds a list of changes that will transform the destination PatternList to this PatternList.
     * 
     * @param dest Destination PatternList.
     * @return DeltaList Delta list for pattern list.
     */
    DeltaList<String> buildDeltaList(IPatternList dest);

    /**
     * Apply changes specified in the specified DeltaList of Strings to this PatternList.
     * 
     * @param deltas List of changes.
     */
    void merge(DeltaList<String> deltas);

    /**
     * Repeated here so implementations are made to compare pattern lists by content.
     */
    @Override
    boolean equals(Object obj);

    /**
     * Repeated here so implementations supply their own text form.
     */
    @Override
    String toString();
}
