package com.renrilin.utils.properties;

/**
 * Property implementation that represents a list of longs.
 */
public class LongListProperty extends ListProperty<Long> {

    /**
     * Create a new Long list property.
     * 
     * @param delimiter Delimiter used to create or parse the values.
     * @return the new Long list property.
     */
    public static LongListProperty create(String delimiter) {
        return new LongListProperty(delimiter);
    }

    /**
     * Called by {@link #create(String)} to create the property.
     * 
     * @param delimiter The delimiter used to create or split the values.
     */
    private LongListProperty(String delimiter) {
        super(delimiter);
    }

    @Override
    protected Long convertItem(String item) {
        // A piece that isn't a valid long makes the whole list fail to parse with
        // NumberFormatException.
        return Long.parseLong(item);
    }
}
