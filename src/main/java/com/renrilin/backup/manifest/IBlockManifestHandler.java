/*
 * Callback taking the number of a removed block, registered on a block manifest through
 * setModifiedHandler.
 */
package com.renrilin.backup.manifest;

public interface IBlockManifestHandler {

    void blockRemoved(long blockNumber);

}
