/*
 * An ILocation that also exposes a user id, a GUID and a boxed parent GUID.
 */
package com.renrilin.backup.identity;

import com.renrilin.messaging.ILocation;

public interface Identity extends ILocation {

    public int getUserId();

    public long getGuid();

    public Long getParentGuid();

    public boolean isChild();
}
