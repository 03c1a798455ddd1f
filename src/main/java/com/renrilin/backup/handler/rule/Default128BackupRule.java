/*
 * Legacy rule identical to DefaultBackupRule except for its id.
 */
package com.renrilin.backup.handler.rule;

@Deprecated
public class Default128BackupRule extends DefaultBackupRule {

	@Override
	public short getRuleId() {
		return ID.DEFAULT_128_ID;
	}
}
