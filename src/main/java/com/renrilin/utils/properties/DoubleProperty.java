package com.renrilin.utils.properties;

/**
 * A Double typed property.
 */
public class DoubleProperty extends AbstractProperty<Double> {

    /**
     * Create a new Double property.
     * 
     * @return the new Double property.
     */
    public static DoubleProperty create() {
        return new DoubleProperty();
    }

    /**
     * Constructs a property for {@link #create()}.
     */
    private DoubleProperty() {}

    /** @deprecated */ 
    @Deprecated
    public DoubleProperty(String propertyName, Double defaultValue) {
        super(propertyName, defaultValue);
    }

    /**
     * @see AbstractProperty#getValue() for more info.
     * @return the required value as an primitive double.
     */
    public double getValueAsPrimitive() {
        // Auto-unboxing throws NullPointerException when the value and its default are both null.
        return getValue();
    }

    /* (non-Javadoc)
     * @see com.renrilin.utils.properties.AbstractProperty#parseValue(java.lang.String)
     */
    @Override
    protected Double parseValue(String value) {
        // Text that isn't a number throws NumberFormatException from getValue.
        return Double.valueOf(value);
    }

}
