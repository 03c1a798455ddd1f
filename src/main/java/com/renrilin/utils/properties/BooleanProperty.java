package com.renrilin.utils.properties;

/**
 * A boolean typed property.
 */
public class BooleanProperty extends AbstractProperty<Boolean> {

    /**
     * Create a new boolean property.
     * 
     * @return the new boolean property.
     */
    public static BooleanProperty create() {
        return new BooleanProperty();
    }

    /**
     * Constructs a property for {@link #create()}.
     */
    private BooleanProperty() {}

    /** @deprecated */ 
    @Deprecated
    public BooleanProperty(String propertyName, Boolean defaultValue) {
        super(propertyName, defaultValue);
    }

    /**
     * @see AbstractProperty#getValue() for more info.
     * @return the required value as an primitive boolean.
     */
    public boolean getValueAsPrimitive() {
        // Auto-unboxing throws NullPointerException when the value and its default are both null.
        return getValue();
    }

    /* (non-Javadoc)
     * @see com.renrilin.utils.properties.AbstractProperty#parseValue(java.lang.String)
     */
    @Override
    protected Boolean parseValue(String value) {
        // Any text other than a case-insensitive "true" parses as false, with no error.
        return Boolean.valueOf(value);
    }
}
