package com.renrilin.utils.properties;

/**
 * An int typed property.
 */
public class IntProperty extends AbstractProperty<Integer> {

    /**
     * Create a new int property.
     * 
     * @return the new int property.
     */
    public static IntProperty create() {
        return new IntProperty();
    }

    /**
     * Constructs a property for {@link #create()}.
     */
    private IntProperty() {}

    /** @deprecated */ 
    @Deprecated
    public IntProperty(String propertyName, Integer defaultValue) {
        super(propertyName, defaultValue);
    }

    /**
     * @see AbstractProperty#getValue() for more info.
     * @return the required value as an primitive int.
     */
    public int getValueAsPrimitive() {
        // Auto-unboxing throws NullPointerException when the value and its default are both null.
        return getValue();
    }

    /* (non-Javadoc)
     * @see com.renrilin.utils.properties.AbstractProperty#parseValue(java.lang.String)
     */
    @Override
    protected Integer parseValue(String value) {
        // Text that isn't a whole number within int range throws NumberFormatException.
        return Integer.valueOf(value);
    }

}
