package com.renrilin.backup.event;

import com.renrilin.event.Event;

/**
 * This is the base for backup events.
 */
public abstract class ABackupEvent extends Event implements IBackupEvent {

	private static final long serialVersionUID = 3469186282727433745L;

	public ABackupEvent(Object source) {
		super(source);
	}
}
