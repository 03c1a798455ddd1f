/*
 * Adds nothing to ClientManifest2 and only passes the manager on.
 */
package com.renrilin.backup.manifest;

public class SourceClientManifest extends ClientManifest2 
{

	public SourceClientManifest(ClientManifestManager mgr)
	{
		super(mgr);
	}

}
