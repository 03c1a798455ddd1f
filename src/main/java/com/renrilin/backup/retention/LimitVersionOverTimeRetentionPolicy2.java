/*
 * Adds no state or behaviour; it only overrides clone so that copies keep this subclass's type.
 */
package com.renrilin.backup.retention;

public class LimitVersionOverTimeRetentionPolicy2 extends LimitVersionOverTimeRetentionPolicy {
    private static final long serialVersionUID = 2933222897831059997L;

    @Override
    public Object clone() {
	LimitVersionOverTimeRetentionPolicy2 o = new LimitVersionOverTimeRetentionPolicy2();
	load(o);
	return o;
    }

}
