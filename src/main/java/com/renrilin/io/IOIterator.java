/*
 * Iterator contract whose hasNext, next and remove may throw IOException.
 */
package com.renrilin.io;

import java.io.IOException;

public interface IOIterator<E> {
	public boolean hasNext() throws IOException;

	public E next() throws IOException;

	public void remove() throws IOException;
}
