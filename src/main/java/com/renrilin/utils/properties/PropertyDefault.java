package com.renrilin.utils.properties;

import com.google.common.collect.Sets;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

/**
 * The PropertyDefault is used to augment the default values for a property based on either the OS or the Cluster type.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyDefault {

    /**
     * NONE stands for "no cluster given"; PropertyPopulator rejects a default with neither a
     * cluster nor an OS.
     */
    Cluster[] cluster() default {Cluster.NONE};

    Os os() default Os.NONE;

    String defaultValue();

    /**
     * OS Types supported by the system. The enum has to exist independent of the current OS mapping.
     */
    public static enum Os {
        @Deprecated
        NONE(null),
        WINDOWS(com.renrilin.utils.Os.Windows),
        MACINTOSH(com.renrilin.utils.Os.Macintosh),
        LINUX(com.renrilin.utils.Os.Linux),
        SOLARIS(com.renrilin.utils.Os.Solaris);

        private final com.renrilin.utils.Os osMapping;

        Os(com.renrilin.utils.Os mapping) {
            osMapping = mapping;
        }

        public static Os valueOf(com.renrilin.utils.Os os) {
            for (Os o : values()) {
                // Compared by identity against the platform OS; NONE maps to null, so a null OS
                // also yields NONE.
                if (o.osMapping == os)
                    return o;
            }
            // An unmapped OS comes back as NONE, which can never select an OS-specific default.
            return NONE;
        }
    }

    /**
     * Cluster types used by the system.
     */
    public static enum Cluster {
        @Deprecated
        NONE,
        DEV,
        TEST,

        /**
         * equivalent to DEV and TEST, i.e. not production.
         */
        NOT_PRD(DEV, TEST);

        private final Set<Cluster> actualClusters;

        Cluster() {
            // A plain cluster expands to just itself.
            actualClusters = Sets.newHashSet(this);
        }

        Cluster(Cluster... clusters) {
            actualClusters = Sets.newHashSet(clusters);
        }

        public Set<Cluster> getExpanded() {
            return actualClusters;
        }

    }
}
