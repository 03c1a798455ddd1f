/*
 * Holds one backup set's path selection: the path set to back up, user exclude patterns and a
 * lastModified timestamp, plus deprecated pattern lists kept only as config entries. Equality and
 * hashing use just lastModified, pathSet and userExcludes, so two instances differing only in the
 * deprecated lists compare equal and hash alike. clear and setLastModifiedToNow are separate
 * steps: emptying the selection does not touch the timestamp.
 */
package com.renrilin.backup.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.LockIndependently;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.path.PathSetXmlTransformer;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

public final class BackupPathsConfig implements IConfigComponent {

    private static final long serialVersionUID = 5277998237050161347L;

    /**
     * Compares the same three fields that hashCode mixes, keeping the equals/hashCode contract;
     * the deprecated lists are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BackupPathsConfig) {
            BackupPathsConfig other = (BackupPathsConfig) obj;
            return lastModified.equals(other.lastModified) && pathSet.equals(other.pathSet)
                    && userExcludes.equals(other.userExcludes);
        }
        // The class extends only Object, so this is an identity check, which yields false for null
        // and for any other type.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Standard 31-based combination: each field's hash, or 0 when the field is null, is folded
        // in as result = 31 * result + h, in the same field order as equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lastModified == null) ? 0 : lastModified.hashCode());
        result = prime * result + ((pathSet == null) ? 0 : pathSet.hashCode());
        result = prime * result + ((userExcludes == null) ? 0 : userExcludes.hashCode());
        return result;
    }

    public static interface Events {

        public static class PathSetModifiedEvent extends AConfigItemModifiedEvent {}

        public static class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {}

    }

    /**
     * Starts at 1 rather than the current time, so a fresh instance carries that value until
     * setLastModifiedToNow runs.
     */
    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem<Long>(new Long(1));

    /**
     * The pathset that this backup set is backing up.
     */
    @ConfigId("pathset")
    @XmlTransformer(PathSetXmlTransformer.class)
    @LockIndependently
    public PathSetConfigItem pathSet = new PathSetConfigItem();

    /**
     * UserSpecified excludes with RegEx support.
     */
    @ConfigId("excludeUser")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem userExcludes = new PatternListConfigItem();

    /**
     * Some system excludes are allowed to be backed up.
     */
    @ConfigId("visibleSystemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    @Deprecated
    public PatternListConfigItem visibleSystemExcludes = new PatternListConfigItem();

    /**
     * Assorted system default patterns that should be ignored, unless in visibleSystemExludes, to
     * make 'select All' easier.
     */
    @ConfigId("excludeSystem")
    @XmlTransformer(PatternListXmlTransformer.class)
    @Deprecated
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();

    @ConfigId("manualFileWatchPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    @Deprecated
    public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();

    /**
     * Empties only the user excludes and path set; lastModified and the deprecated lists keep
     * their values.
     */
    public void clear() {
        userExcludes.clear();
        pathSet.clear();
    }

    /**
     * Stores the wall-clock time in milliseconds, which also changes the result of equals and
     * hashCode.
     */
    public void setLastModifiedToNow() {
        lastModified.setValue(new Long(System.currentTimeMillis()));
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("BackupPathsConfig[");
        buffer.append("lastModified = ").append(lastModified);
        buffer.append(", pathset = ").append(pathSet);
        buffer.append(", userExcludes = ").append(userExcludes);
        buffer.append("]");
        return buffer.toString();
    }
}
