/*
 * Turns a delimited string into an immutable list by splitting on the delimiter, dropping empty
 * pieces, trimming each piece and converting it through the subclass's convertItem. valueToString
 * joins a list back with the same delimiter.
 */
package com.renrilin.utils.properties;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Base class for all List property types.
 * 
 * @param <I> the type of the list items.
 */
abstract public class ListProperty<I> extends AbstractProperty<List<I>> {

    protected final Splitter splitter;
    protected final Joiner joiner;
    
    protected ListProperty(String delimiter) {
        // Empty pieces are dropped before trimming, so "a,,b" gives two items, but a piece of only
        // spaces survives and reaches convertItem as an empty string.
        splitter = Splitter.on(delimiter).omitEmptyStrings();
        joiner = Joiner.on(delimiter);
    }

    @Override
    protected List<I> parseValue(String value) {
        Iterable<String> items = splitter.split(value);

        ImmutableList.Builder<I> listBuilder = ImmutableList.builder();
        for (String item : items) {
            // Remove leading and trailing whitespace.
            listBuilder.add(convertItem(item.trim()));
        }
        return listBuilder.build();
    }

    abstract protected I convertItem(String item);

    @Override
    public String valueToString(List<I> value) {
        return value == null ? null : joiner.join(value);
    }

}
