/*
 * Abstract IDataFile base whose subclasses must report whether they are open.
 */
package com.renrilin.io;

public abstract class ADataFile implements IDataFile {

    protected abstract boolean isOpen();
}
