/*
 * Adds no state or behaviour; it only overrides clone so that copies keep this subclass's type.
 */
package com.renrilin.backup.retention;

public class LimitVersionOverTimeRetentionPolicy3 extends LimitVersionOverTimeRetentionPolicy2 {
    private static final long serialVersionUID = 790418836328812942L;

    @Override
    public Object clone() {
	LimitVersionOverTimeRetentionPolicy3 o = new LimitVersionOverTimeRetentionPolicy3();
	load(o);
	return o;
    }

}
