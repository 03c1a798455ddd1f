/*
 * Subtype of IBlockManifest that declares no methods beyond it.
 */
package com.renrilin.backup.manifest;

public interface IVerifiableBlockManifest extends IBlockManifest {
    
}
