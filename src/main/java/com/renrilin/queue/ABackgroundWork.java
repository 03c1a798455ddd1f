/*
 * Base for units of work run by a background queue. Subclasses supply the work, a validity check,
 * a priority and an id. The queue stamps the enqueue time and the worker records how long the run
 * took.
 */
package com.renrilin.queue;

public abstract class ABackgroundWork {
	private final String workName;
	private long enqueueTimestamp;
	/**
	 * Stays 0 until a worker finishes performWork on this item.
	 */
	private long durationTime = 0;
	
	public ABackgroundWork() {
		this(null);
	}

	public ABackgroundWork(String workName) {
		// When the name is null, the runtime class's simple name is used, so a StopWork built with
		// the no-argument constructor is named StopWork.
		this.workName = (workName != null) ? workName : getClass().getSimpleName();
	}

	public String getWorkName() {
		return workName;
	}

	public long getEnqueueTimestamp() {
		return enqueueTimestamp;
	}

	public void setEnqueueTimestamp(long enqueueTimestamp) {
		this.enqueueTimestamp = enqueueTimestamp;
	}

	public long getDurationTime() {
		return durationTime;
	}

	public void setDurationTime(long duration) {
		this.durationTime = duration;
	}

	public abstract void performWork();

	public abstract boolean isValid();

	public abstract int getPriority();

	public abstract String getId();

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		
		// Prefixed with the identity hash so that items with the same name can be told apart in
		// logs.
		buffer.append(hashCode()).append("[ ");
		
		buffer.append("workName = ").append(getWorkName());
		buffer.append(", enqueueTimestamp = ").append(getEnqueueTimestamp());
		buffer.append(", priority = ").append(getPriority());
		
		buffer.append("]");
		
		return buffer.toString();
	}
}
