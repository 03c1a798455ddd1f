/*
 * Holds one archive maintenance queue job, keyed by a source and target guid pair fixed at
 * construction, plus data key info, stats, completion time and user request date set later through
 * setters. Equality and hash code use only the two guids, so jobs for the same pair match in sets
 * and list lookups even when their other fields differ.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.DataKeyInfo;

import java.util.Date;

public final class MaintQueueJob
{
	protected final long sourceGuid;
	protected final long targetGuid;

	private DataKeyInfo dataKeyInfo;
	private ArchiveMaintenanceStats stats;
	/**
	 * Stays 0 until setCompletedTime is called.
	 */
	private long completedTime;
	private Date userRequestedDate;

	public MaintQueueJob(long sourceGuid, long targetGuid)
	{
		this.sourceGuid = sourceGuid;
		this.targetGuid = targetGuid;
	}

	public long getSourceGuid()
	{
		return sourceGuid;
	}

	public long getTargetGuid()
	{
		return targetGuid;
	}

	public ArchiveMaintenanceStats getStats()
	{
		return stats;
	}

	public void setStats(ArchiveMaintenanceStats stats)
	{
		this.stats = stats;
	}

	public long getCompletedTime()
	{
		return completedTime;
	}

	public void setCompletedTime(long completedTime)
	{
		this.completedTime = completedTime;
	}

	public Date getUserRequestedDate()
	{
		return userRequestedDate;
	}

	public void setUserRequestedDate(Date userRequestedDate)
	{
		this.userRequestedDate = userRequestedDate;
	}

	public DataKeyInfo getDataKeyInfo()
	{
		return dataKeyInfo;
	}

	public void setDataKeyInfo(DataKeyInfo dataKeyInfo)
	{
		this.dataKeyInfo = dataKeyInfo;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds each 64-bit guid to 32 bits by XOR of its high and low halves; for source 1,
		// target 2: 31*1+1=32, then 31*32+2=994.
		result = prime * result + (int) (sourceGuid ^ (sourceGuid >>> 32));
		result = prime * result + (int) (targetGuid ^ (targetGuid >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		MaintQueueJob other = (MaintQueueJob) obj;
		if (sourceGuid != other.sourceGuid)
		{
			return false;
		}
		if (targetGuid != other.targetGuid)
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// Appends the guid-based hashCode, so equal jobs print the same prefix.
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append("sourceGuid=").append(this.sourceGuid);
		buffer.append(", targetGuid=").append(this.targetGuid);
		buffer.append("]");
		return buffer.toString();
	}

}
