package com.renrilin.utils.properties;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.properties.PropertyDefault.Cluster;
import com.renrilin.utils.properties.PropertyDefault.Os;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manager for the Annotations that make up a property. Ensures all annotations are accounted for and are configured as
 * desired.
 */
public class PropertyPopulator {

    private static final Logger log = LoggerFactory.getLogger(PropertyPopulator.class);

    /** A list of annotations that the manager should ignore with no warning. */
    private static final Set<Class<?>> IGNORED_ANNOTATIONS;
    static {
        ImmutableSet.Builder<Class<?>> builder = ImmutableSet.builder();
        builder.add(Deprecated.class);
        IGNORED_ANNOTATIONS = builder.build();
    }

    /**
     * Populates the property from its annotations.
     * 
     * @param prop The property on which we will run.
     * @param annotations The annotations declared on the property field.
     */
    public static <T> void populate(AbstractProperty<T> prop, Annotation[] annotations) {
        if (prop == null) {
            throw new IllegalArgumentException("Property field not supplied.");
        }
        if (!LangUtils.hasElements(annotations)) {
            throw new IllegalArgumentException("No annotations supplied.");
        }

        // Gather up the annotations.
        Property property = null;
        PropertyDescription description = null;
        // Collects single PropertyDefault entries and those inside PropertyDefaults in declaration
        // order, so the order decides which duplicate is reported.
        List<PropertyDefault> defaults = Lists.newLinkedList();
        boolean isLocked = false;
        boolean isRequiredExternally = false;

        for (Annotation annotation : annotations) {
            if (annotation instanceof Property) {
                property = (Property)annotation;
            } else if (annotation instanceof PropertyDescription) {
                description = (PropertyDescription)annotation;
            } else if (annotation instanceof PropertyNoDefaultAllowed) {
                isRequiredExternally = true;
            } else if (annotation instanceof PropertyLocked) {
                isLocked = true;
            } else if (annotation instanceof PropertyDefault) {
                defaults.add((PropertyDefault)annotation);
            } else if (annotation instanceof PropertyDefaults) {
                PropertyDefaults defs = (PropertyDefaults)annotation;
                defaults.addAll(Lists.newArrayList(defs.value()));
            } else {
                boolean logUnknownAnnotation = true;
                for (Class<?> ignoredAnnotation : IGNORED_ANNOTATIONS) {
                    // Subclass check because annotation instances at runtime are proxies
                    // implementing the annotation interface.
                    if (ignoredAnnotation.isAssignableFrom(annotation.getClass())) {
                        logUnknownAnnotation = false;
                        break;
                    }
                }
                if (logUnknownAnnotation) {
                    // Unknown annotations only log a warning. The @Property annotation may still
                    // be null here if it comes later in the array.
                    log.warn("Unknown annotation on property. property = {}, annotation = {}", property, annotation);
                }
            }
        }

        // Check to make sure the annotations are all valid.

        // Has property annotation
        if (property == null) {
            throw new IllegalArgumentException("Properties require a @Property annotation.");
        }

        // Has description
        if (description == null) {
            throw new IllegalArgumentException("Properties require a @PropertyDescription annotation.");
        }

        // Has name
        if (!LangUtils.hasValue(property.name()))
            throw new IllegalArgumentException(
                "You must specify a valid name for all properties. property = " + property);

        // Has description
        if (!LangUtils.hasValue(description.value())) {
            throw new IllegalArgumentException("You must specify a valid description for all properties. property = "
                + property);
        }

        // Ensure that if we don't allow defaults, that we have no defaults.
        if (isRequiredExternally && (!defaults.isEmpty() || hasValue(property.defaultValue()) || property.defaultToNull())) {
            throw new IllegalArgumentException(
                "Property is required to be defined externally, you cannot define defaults. " + "property = "
                    + property);
        }

        // Apply all the base property attributes.
        prop.setPropertyName(property.name());
        // Set before any default is stored; the defaults themselves are only read when getValue
        // falls back to them.
        prop.setIsRequired(isRequiredExternally);
        prop.setIsLocked(isLocked);
        prop.setDescription(description.value());
        prop.setRequiresRestart(property.requiresRestart());
        prop.setExposed(property.exposed());
        prop.setWebRequestable(property.webRequestable());

        // if default are allowed, add that.
        if (!isRequiredExternally) {
            // Throws when neither defaultValue nor defaultToNull is given, so every optional
            // property ends up with a base default.
            String defaultStr = findDefault(property);
            prop.setDefaultFromString(defaultStr);
        }

        // add all the specific defaults.
        for (PropertyDefault def : defaults) {

            // NOT_PRD becomes DEV and TEST, so a NOT_PRD entry clashes with a separate DEV or TEST
            // entry on the same property.
            Cluster[] clusters = expandClusters(def.cluster());
            Os os = def.os();

            // OS and cluster must be exclusive: exactly one of the two has to be set.
            boolean hasCluster = hasValue(clusters);
            boolean hasOs = os != Os.NONE;

            if (hasCluster && hasOs) {
                throw new IllegalArgumentException(
                    "PropertyDefault cannot have both an OS and a Cluster type. property = " + property);
            } else if (!hasCluster && !hasOs) {
                throw new IllegalArgumentException(
                    "PropertyDefaults requires that you specify either a Cluster or an OS, with no NONE values. property = "
                        + property);
            } else if (hasCluster) {
                prop.addClusterDefault(clusters, def.defaultValue());
            } else if (hasOs) {
                prop.addOsDefault(os, def.defaultValue());
            }
        }
    }

    /**
     * A property is considered to have a value only if it does not have the placeholder default value set.
     */
    private static boolean hasValue(String prop) {
        // Compares against the sentinel text, so a default literally equal to
        // "ThisIsADefaultValue" counts as no default.
        return !Property.DEFAULT_VALUE.equals(prop);
    }

    private static Cluster[] expandClusters(Cluster[] clusters) {
        Set<Cluster> expanded = new HashSet<PropertyDefault.Cluster>();
        for (Cluster cluster : clusters) {
            if (cluster == Cluster.NONE) {
                // Any NONE makes the whole set NONE, for example {DEV, NONE} gives {NONE}, which
                // then reads as "no cluster".
                return new Cluster[] {Cluster.NONE};
            }
            expanded.addAll(cluster.getExpanded());
        }
        return expanded.toArray(new Cluster[0]);
    }

    private static boolean hasValue(Cluster[] clusters) {
        // An empty array, which the annotation allows, counts as no cluster given.
        if (clusters.length == 0) {
            return false;
        }
        for (Cluster cluster : clusters) {
            if (cluster == Cluster.NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the default value as defined by the property.
     */
    private static String findDefault(Property prop) {
        // Check if null is the allowed default.
        if (prop.defaultToNull()) {
            // defaultToNull takes precedence over any defaultValue that is also given.
            return null;
        }
        // If we get here, we can allow default values, so we need to specify one.
        else if (hasValue(prop.defaultValue())) {
            return prop.defaultValue();
        } else {
            throw new IllegalArgumentException(
                "No valid default value is specified for the property.  property = " + prop.name());
        }
    }
}
