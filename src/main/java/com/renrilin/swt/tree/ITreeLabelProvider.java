package com.renrilin.swt.tree;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies an element's image and its text for a given column index.
 */
public interface ITreeLabelProvider<T> {
    Image getImage(T element);

    String getText(T element, int columnIndex);
}
