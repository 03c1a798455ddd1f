/*
 * Holds the metadata and layered defaults of a typed configuration property and resolves its
 * current value from SystemProperties. PropertyPopulator fills the package-private setters from
 * field annotations; if the name is still unset, getValue triggers
 * SystemProperties.initializePropertyAnnotations first. Reading looks the name up as required or
 * optional, then parses a found string through the subclass's parseValue. Otherwise it falls back
 * to PropertyDefaults, which prefers an OS default, then a cluster default, then the plain
 * default.
 */
package com.renrilin.utils.properties;

import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.PropertyDefault.Cluster;
import com.renrilin.utils.properties.PropertyDefault.Os;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * All abstract property classes inherit from this class. Provides the base functionality that will always be the same,
 * regardless of property type.
 * 
 * @param <T> the value type of the property.
 */
abstract public class AbstractProperty<T> {

    private String propertyName;
    private String description;
    private boolean isRequired;
    private boolean isLocked;
    private boolean requiresRestart;
    private boolean exposed;
    private boolean webRequestable;
    /**
     * Created once per property and filled through setDefault, addOsDefault and addClusterDefault;
     * it is read only through getDefaultValue.
     */
    private final PropertyDefaults defaults = new PropertyDefaults();

    protected AbstractProperty() {
    }

    /** @deprecated */ 
    @Deprecated
    protected AbstractProperty(String propertyName, T defaultValue) {
        this.propertyName = propertyName;
        defaults.defaultValue = defaultValue;
    }

    public final String getPropertyName() {
        return propertyName;
    }

    final void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
    
    public final String getDescription() {
        return description;
    }

    final void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * @return the default value for the current OS and cluster.
     */
    final T getDefaultValue() {
        // Os.valueOf maps an OS with no enum counterpart to NONE, which matches no OS entry, so
        // only a cluster default or the plain default can apply then.
        return defaults.getDefault(Os.valueOf(SystemProperties.getOs()), SystemProperties.getCluster());
    }
    
    public final boolean getRequiresRestart() {
        return requiresRestart;
    }
    
    final void setRequiresRestart(boolean requiresRestart) {
        this.requiresRestart = requiresRestart;
    }
    
    public final boolean isExposed() {
        return exposed;
    }

    final void setExposed(boolean exposed) {
        this.exposed = exposed;
    }
    
    public final boolean isWebRequestable() {
        return webRequestable;
    }

    final void setWebRequestable(boolean webRequestable) {
        this.webRequestable = webRequestable;
    }

    public final boolean isLocked() {
        return isLocked;
    }

    final void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public final boolean isRequired() {
        return isRequired;
    }

    final void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }
    
    final void setDefaultFromString(String s) {
        // parseValue is skipped for null so the default stays null; otherwise
        // Boolean.valueOf(null) would give false and Integer.valueOf(null) would throw.
        setDefault(s == null ? null : parseValue(s));        
    }
    
    final void setDefault(T value) {
        defaults.defaultValue = value;
    }
    
    final void addOsDefault(Os os, String value) {
        // Each OS may hold only one default; a second entry for the same OS throws rather than
        // overwriting the first.
        if (defaults.osDefaults.containsKey(os)) {
            throw new UnsupportedOperationException("Can't re-add an OS default value.  OS = " + os + ", value = "
                + value + ", existingValue = " + defaults.osDefaults.get(os));
        }
        // Parsing at registration makes a malformed default string fail during population, not on
        // first read.
        defaults.osDefaults.put(os, parseValue(value));
    }
    
    final void addClusterDefault(Cluster[] clusters, String value) {
        for (Cluster cluster : clusters) {
            // The check runs per cluster, so clusters earlier in the array are already stored when
            // a later duplicate throws.
            if (defaults.clusterDefaults.containsKey(cluster)) {
                throw new UnsupportedOperationException("Can't re-add a cluster default value.  Cluster = " + cluster
                    + ", value = " + value + ", existingValue = " + defaults.clusterDefaults.get(cluster));
            }
            defaults.clusterDefaults.put(cluster, parseValue(value));
        }
    }

    private String getValueOptional() {
        return SystemProperties.getOptional(propertyName);
    }

    private String getValueRequired() {
        return SystemProperties.getRequired(propertyName);
    }

    public final T getValue() {
        // A null name means population has not run yet, so one initialization attempt is made
        // before giving up.
        if (propertyName == null) // init not called -- make sure it is with "lazy" evaluation
        {
            SystemProperties.initializePropertyAnnotations();
            // if init still didn't fix it, then it is a real problem
            if (propertyName == null)
                throw new IllegalStateException("Property has not been initialized.");
        }

        String value = null;

        if (isRequired)
            value = getValueRequired();
        else
            value = getValueOptional();

        // A found string is parsed on every call; nothing is cached. For a required property, the
        // defaults are reached only if getValueRequired returns null, and getDefault then throws.
        return value == null ? getDefaultValue() : parseValue(value);
    }

    abstract protected T parseValue(String value);

    protected String getDefaultValueAsString() {
        return String.valueOf(getDefaultValue());
    }

    public String valueToString(T value) {
        return value == null ? null : value.toString();
    }
    
    final protected void setValue(T value)
    { 
        // Final, so no subclass can turn this into a way of changing the value held by the
        // property object.
        throw new UnsupportedOperationException("This is not the method you are looking for (hand wave). Use PropertySetCmd instead.");
    }

    private class PropertyDefaults {
        private T defaultValue;
        private final Map<Os, T> osDefaults = Maps.newHashMap();
        private final Map<Cluster, T> clusterDefaults = Maps.newHashMap();

        public PropertyDefaults() {}

        public T getDefault(Os os, Cluster cluster) {
            // A required property has no defaults, so reaching this point is an error rather than
            // a case for returning null.
            if (isRequired)
                throw new UnsupportedOperationException("Defaults are not supported on a property that requires a value. name="
                    + getPropertyName());

            // containsKey lets a stored null count as a real entry. Precedence example: with LINUX
            // set to 5 and DEV to 7, a Linux DEV machine gets 5.
            if (osDefaults.containsKey(os)) {
                return osDefaults.get(os);
            }
            if (cluster != null && clusterDefaults.containsKey(cluster)) {
                return clusterDefaults.get(cluster);
            }
            // ie, "No OS/Cluster specific default found"
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return "AbstractProperty [propertyName=" + propertyName + ", description=" + description + ", isRequired="
            + isRequired + ", isLocked=" + isLocked + ", requiresRestart=" + requiresRestart + ", defaults=" + defaults
            + "]";
    }

}
