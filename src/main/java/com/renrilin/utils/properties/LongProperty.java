package com.renrilin.utils.properties;

/**
 * A long typed property.
 */
public class LongProperty extends AbstractProperty<Long> {
    
    /**
     * Create a new Long property.
     * 
     * @return the new Long property.
     */
    public static LongProperty create() {
        return new LongProperty();
    }

    /**
     * Constructs a property for {@link #create()}.
     */
    protected LongProperty() {}

    /** @deprecated */ 
    @Deprecated
    public LongProperty(String propertyName, Long defaultValue) {
        super(propertyName, defaultValue);
    }

    /**
     * @return the required value as a primitive long.
     * @see AbstractProperty#getValue() for more info.
     */
    public long getValueAsPrimitive() {
        // Auto-unboxing throws NullPointerException when the value and its default are both null.
        return getValue();
    }

    /* (non-Javadoc)
     * @see com.renrilin.utils.properties.AbstractProperty#parseValue(java.lang.String)
     */
    @Override
    protected Long parseValue(String value) {
        return Long.valueOf(value);
    }
}
