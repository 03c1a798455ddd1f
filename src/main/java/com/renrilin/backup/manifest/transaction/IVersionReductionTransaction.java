/*
 * Lets callers read the keep-block-state byte from any version-reduction transaction without
 * knowing its concrete class.
 */
package com.renrilin.backup.manifest.transaction;

public interface IVersionReductionTransaction extends ITransaction {

    public byte getKeepBlockState();
}
