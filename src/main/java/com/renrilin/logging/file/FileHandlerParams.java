package com.renrilin.logging.file;

import java.io.Serializable;
import java.util.Objects;

import org.apache.logging.log4j.Level;

/**
 * Settings of a log file: its path pattern, size limit in bytes, number of files kept, whether it
 * is appended to, and its level.
 */
public class FileHandlerParams implements Serializable {

    private static final long serialVersionUID = -3046349713409426127L;

    private String pattern;
    private int limit;
    private int count;
    private boolean append;
    private Level level = Level.INFO;

    public String getPattern() {
        return this.pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getLimit() {
        return this.limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isAppend() {
        return this.append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public Level getLevel() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.pattern, this.limit, this.count, this.append, this.level);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileHandlerParams)) {
            return false;
        }
        FileHandlerParams o = (FileHandlerParams) obj;
        return Objects.equals(this.pattern, o.pattern) && this.limit == o.limit && this.count == o.count
                && this.append == o.append && Objects.equals(this.level, o.level);
    }
}
