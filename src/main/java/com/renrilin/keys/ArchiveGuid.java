/*
 * Wraps a long identifier for an archive and builds it from a long or a decimal string; the base
 * AbstractGuid holds the value.
 */
package com.renrilin.keys;

import java.util.regex.Pattern;

/**
 * Uniquely identifies an archive.
 */
public class ArchiveGuid extends AbstractGuid<ArchiveGuid> {

    private static final long serialVersionUID = 144746750476678952L;

    /**
     * Matches only strings made wholly of ASCII digits, so "123" matches while "12a" and "" do
     * not.
     */
    private static final transient String FILENAME_REGEX = "^\\d+$";

    public static final transient Pattern FILENAME_PATTERN = Pattern.compile(FILENAME_REGEX);

    public static ArchiveGuid of(final long archiveGuid) {
        return new ArchiveGuid(archiveGuid);
    }

    private ArchiveGuid(final long archiveGuid) {
        super(archiveGuid);
    }

    public ArchiveGuid(final String archiveGuidStr) {
        // Long.parseLong throws NumberFormatException on non-numeric or out-of-range text such as
        // "abc".
        super(Long.parseLong(archiveGuidStr));
    }
}
