/*
 * Supplies a list of maintenance queue jobs through its single method.
 */
package com.renrilin.backup.manifest.maintenance;

import java.util.List;

public interface IMaintJobLoader
{
	public List<MaintQueueJob> getMaintJobs();
}
