/*
 * Groups backup events under the general IEvent type without adding methods.
 */
package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

public interface IBackupEvent extends IEvent {

}
