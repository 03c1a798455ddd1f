/*
 * Adds no behavior of its own and only passes the manager to ClientManifest2.
 */
package com.renrilin.backup.manifest;

public class DestinationClientManifest extends ClientManifest2 {

  public DestinationClientManifest(ServerManifestManager manifestManager) {
    super(manifestManager);
  }
  
}
