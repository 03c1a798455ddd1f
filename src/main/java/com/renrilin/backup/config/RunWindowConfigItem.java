/*
 * Holds a RunWindow as a configuration value. Its always-run flag, start and end times of day and
 * weekday set are exposed as accessors that forward to that value.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.config.ConfigItem;
import com.renrilin.utils.Weekday;

import java.util.EnumSet;

public class RunWindowConfigItem extends ConfigItem<RunWindow> {

	private static final long serialVersionUID = 6086798557998578843L;

	/**
	 * Starts from RunWindow's own default window.
	 */
	public RunWindowConfigItem() {
		super(new RunWindow());
	}

	public RunWindowConfigItem(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay, EnumSet<Weekday> days) {
		super(new RunWindow(alwaysRun, startTimeOfDay, endTimeOfDay, days));
	}
	
	public String getEndTimeOfDay() {
		return getValue().getEndTimeOfDay();
	}

	public String getStartTimeOfDay() {
		return getValue().getStartTimeOfDay();
	}

	public boolean isAlwaysRun() {
		return getValue().isAlwaysRun();
	}

	/**
	 * The setters change the held RunWindow in place through getValue() rather than replacing it
	 * with setValue.
	 */
	public void setAlwaysRun(boolean alwaysRun) {
		getValue().setAlwaysRun(alwaysRun);
	}

	public void setEndTimeOfDay(String endTimeOfDay) {
		getValue().setEndTimeOfDay(endTimeOfDay);
	}

	public void setStartTimeOfDay(String startTimeOfDay) {
		getValue().setStartTimeOfDay(startTimeOfDay);
	}

    public EnumSet<Weekday> getDays() {
        return getValue().getDays();
    }

    public void setDays(EnumSet<Weekday> days) {
    	getValue().setDays(days);
    }
}
