/*
 * Base for backup query messages that keep their payload in a positional object array. The
 * query-taking constructors put the BackupQueryData in slot 0, and subclasses add their own values
 * in later slots and read them back by index.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * A message that can be used to query for backup set
 */
public abstract class ABackupQueryMessage extends ObjectArrayMessage implements IBackupMessage, IPriorityMessage {

	private static final long serialVersionUID = 5405010506823638228L;

	/**
	 * Slot of the query in the array. Subclasses use slots 1 and 2 for their own values, so this
	 * must stay 0.
	 */
	private static final int QUERY_INDEX = 0;

	public ABackupQueryMessage() {
		super();
	}

	protected ABackupQueryMessage(final Object[] params) {
		super(params);
	}

	public ABackupQueryMessage(final BackupQueryData query) {
		super(new Object[] { query });
	}

	protected ABackupQueryMessage(final BackupQueryData query, final Object param) {
		super(new Object[] { query, param });
	}

	public BackupQueryData getBackupQueryData() {
		// Casts slot 0 to BackupQueryData, so a different object stored there throws
		// ClassCastException.
		return (BackupQueryData) get(QUERY_INDEX);
	}
}
