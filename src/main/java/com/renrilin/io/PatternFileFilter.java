package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files whose name or absolute path matches a regex; nameOnly() and filesOnly() narrow
 * that to the name and to plain files.
 */
public class PatternFileFilter implements FileFilter {

    private final Pattern pattern;
    private boolean nameOnly;
    private boolean filesOnly;

    public PatternFileFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public PatternFileFilter nameOnly() {
        this.nameOnly = true;
        return this;
    }

    public PatternFileFilter filesOnly() {
        this.filesOnly = true;
        return this;
    }

    @Override
    public boolean accept(File file) {
        if (filesOnly && !file.isFile()) {
            return false;
        }
        return pattern.matcher(file.getName()).matches()
                || (!nameOnly && pattern.matcher(file.getAbsolutePath()).matches());
    }
}
