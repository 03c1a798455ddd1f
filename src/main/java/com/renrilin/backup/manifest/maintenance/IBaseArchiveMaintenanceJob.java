package com.renrilin.backup.manifest.maintenance;

import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;

public interface IBaseArchiveMaintenanceJob
{
	/**
	 * Each step has its own progress control type so a job can report progress separately per
	 * stage. check() is where pause and cancel are honoured.
	 */
	public interface IVerifyBlocksProgressControl extends ProgressControl
	{
		/**
		 * @throws ControlException if this job was paused or cancelled
		 */
		@Override
		public abstract void check() throws ControlException;
	}

	public interface IStep2ProgressControl extends ProgressControl
	{
		/**
		 * @throws ControlException if this job was paused or cancelled
		 */
		@Override
		public abstract void check() throws ControlException;
	}

	public interface IStep3ProgressControl extends ProgressControl
	{
		/**
		 * @throws ControlException if this job was paused or cancelled
		 */
		@Override
		public abstract void check() throws ControlException;
	}

	public interface IStep4ProgressControl extends ProgressControl
	{
		/**
		 * @throws ControlException if this job was paused or cancelled
		 */
		@Override
		public abstract void check() throws ControlException;

		/**
		 * Add additional work to the total. Use cautiously.
		 * @param numCompleted
		 */
		public abstract void adjustNumCompleted(long numCompleted);
	}
}
