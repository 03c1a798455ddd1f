package com.renrilin.utils.properties;

/**
 * A string typed property.
 */
public class StringProperty extends AbstractProperty<String> {

    /**
     * Create a new String property.
     * 
     * @return the new String property.
     */
    public static StringProperty create() {
        return new StringProperty();
    }

    /**
     * Constructs a property for {@link #create()}.
     */
    protected StringProperty() {}

    /** @deprecated */ 
    @Deprecated
    public StringProperty(String propertyName, String defaultValue) {
        super(propertyName, defaultValue);
    }

    /* (non-Javadoc)
     * @see com.renrilin.utils.properties.AbstractProperty#parseValue(java.lang.String)
     */
    @Override
    protected String parseValue(String value) {
        // Values pass through unchanged, and an empty string set externally counts as a value, not
        // as missing.
        return value;
    }

}
