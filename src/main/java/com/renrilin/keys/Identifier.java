package com.renrilin.keys;

/**
 * A marker interface so we can specifically type Guids. It holds no behavior.
 */
public interface Identifier {
}
