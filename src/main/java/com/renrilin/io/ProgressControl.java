/*
 * Control extension adding increment(), which may throw ControlException.
 */
package com.renrilin.io;

public interface ProgressControl extends Control {
	void increment() throws ControlException;
}
