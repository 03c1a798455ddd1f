package com.renrilin.utils.properties;

/**
 * A property that is a list of string values.
 */
public class StringListProperty extends ListProperty<String> {

    /**
     * Create a new String list property.
     * 
     * @param delimiter Delimiter used to create or parse the values.
     * @return the new String list property.
     */
    public static StringListProperty create(String delimiter) {
        return new StringListProperty(delimiter);
    }

    /**
     * Called by {@link #create(String)} to create the property.
     * 
     * @param delimiter The delimiter used to create or split the values.
     */
    private StringListProperty(String delimiter) {
        super(delimiter);
    }

    /* (non-Javadoc)
     * @see com.renrilin.utils.properties.ListProperty#convertItem(java.lang.String)
     */
    @Override
    protected String convertItem(String item) {
        // Items keep their text as-is apart from the trim in ListProperty; a whitespace-only piece
        // becomes an empty string.
        return item;
    }
}
